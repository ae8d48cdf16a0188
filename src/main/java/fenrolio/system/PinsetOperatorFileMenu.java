/*
 * A context menu for items in a file browser view. setFile, setLink or setBlank rebuild the item
 * list for a file, a desktop link or empty space, then relabel it in the kernel's language.
 * actionPerformed acts on targetFile: copy records the file in the kernel, paste writes copies
 * into the browser's current directory, and the other items rename, remove, unlink from the
 * desktop, or create files and directories. addBrowserListener has to come before any action,
 * since most branches read from or report to browsable.
 */
package fenrolio.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class PinsetOperatorFileMenu extends JPopupMenu
implements ActionListener{

	public int x,y;
	public File targetFile;
	public PinsetFileLink targetLink;
	
	public PinsetOperatorKernel kernel;
	public PinsetOperatorBrowsable browsable;
        private boolean japanese=false;
	/**
	 * removeFromDesktopItem is built once but is placed in the menu only by setLink.
	 */
	public JMenuItem copyItem,pasteItem,renameItem,removeItem,removeFromDesktopItem,makeDirectoryItem,makeFileItem,cancelItem;

	public void addBrowserListener(PinsetOperatorBrowsable ob){
		browsable = ob;
		}
		
	public PinsetOperatorFileMenu(PinsetOperatorKernel k){
		super();
		kernel = k;
		componentInit();
		}
		
	public void setEnglish(){
            copyItem.setText("Copy");
            pasteItem.setText("Paste");
            renameItem.setText("Rename");
            removeItem.setText("Remove from the Computer");
            removeFromDesktopItem.setText("Remove from the Desktop");
            makeFileItem.setText("Make a file");
            makeDirectoryItem.setText("Make a directory");
            cancelItem.setText("Cancel");
        }
        public void setJapanese() {
            copyItem.setText("コピー");
            pasteItem.setText("ペースト");
            renameItem.setText("名前の変更");
            removeItem.setText("コンピューターから削除");
            removeFromDesktopItem.setText("デスクトップから削除");
            makeFileItem.setText("ファイルの作成");
            makeDirectoryItem.setText("ディレクトリの作成");
            cancelItem.setText("キャンセル");
        }
	
	
		public void componentInit(){
			copyItem             = new JMenuItem("Copy");
			pasteItem            = new JMenuItem("Paste");
			renameItem           = new JMenuItem("Rename");
			removeItem           = new JMenuItem("Remove from the Computer");
			removeFromDesktopItem = new JMenuItem("Remove from the Desktop");
			makeFileItem          = new JMenuItem("Make a file");
			makeDirectoryItem     = new JMenuItem("Make a directory");
			cancelItem            = new JMenuItem("Cancel");
			
			copyItem.addActionListener(this);			
			pasteItem.addActionListener(this);
			renameItem.addActionListener(this);
			removeItem.addActionListener(this);
			removeFromDesktopItem.addActionListener(this);
			makeFileItem.addActionListener(this);
			makeDirectoryItem.addActionListener(this);
			
   			add(copyItem);
			add(pasteItem);
			add(renameItem);
			add(removeItem);
			add(removeFromDesktopItem);
			add(makeFileItem);
			add(makeDirectoryItem);
			addSeparator();
			add(cancelItem);
			
			 
			}
	
	public boolean isLinkTargetting=false;
	
	public void setFile(File f){
			// removeAll before re-adding lets the same items move between layouts; a plain file
			// gets no desktop-removal item.
			removeAll();
			add(copyItem);
			add(pasteItem);
			add(renameItem);
			add(removeItem);
			add(makeFileItem);
			add(makeDirectoryItem);
			addSeparator();
			add(cancelItem);
		
			targetFile = f;
                        if(kernel.language == kernel.LANGUAGE_ENGLISH)setEnglish();
                        if(kernel.language == kernel.LANGUAGE_JAPANESE)setJapanese();
			}
	/**
	 * Same layout as setFile plus the desktop-removal item; the link's file goes into targetFile,
	 * which that item later passes to removeFileLink.
	 */
	public void setLink(File f){
			removeAll();
			add(copyItem);
			add(pasteItem);
			add(renameItem);
			add(removeItem);
			add(removeFromDesktopItem);
			add(makeFileItem);
			add(makeDirectoryItem);
			addSeparator();
			add(cancelItem);
		
			targetFile = f;
                        if(kernel.language == kernel.LANGUAGE_ENGLISH)setEnglish();
                        if(kernel.language == kernel.LANGUAGE_JAPANESE)setJapanese();
			}		
			
	/**
	 * Only actions that need no target remain, so targetFile keeps whatever the previous call set.
	 */
	public void setBlank(){
		removeAll();
		add(pasteItem);
		add(makeFileItem);
		add(makeDirectoryItem);
	
		addSeparator();
		add(cancelItem);
		
                if(kernel.language == kernel.LANGUAGE_ENGLISH)setEnglish();
                if(kernel.language == kernel.LANGUAGE_JAPANESE)setJapanese();
		}
		
	
	
	
	public void actionPerformed(ActionEvent e){
		// Items are told apart by object identity, so the label language does not matter here.
		JMenuItem m = (JMenuItem)e.getSource();
		
		String separator = System.getProperty("file.separator");
		
		File file = targetFile;
		
		if(m == copyItem){
			
			// The copy list is replaced by this single file, not appended to.
			kernel.setCopyTargetFiles(new File[]{file});	
			browsable.fileCopied(file);
			} 
		else if(m == pasteItem){
			
			// Each pasted file keeps its source name in the current directory, then the kernel's
			// preferred naming is applied to avoid clashing names.
			File[] fs = new File[kernel.getCopyTargetFiles().length];
			for(int i=0; i<fs.length; i++){
				fs[i] = new File( browsable.getCurrentDirectory().getPath() + separator+  kernel.getCopyTargetFiles()[i].getName());
				fs[i] = kernel.getPreferedNamedFile( fs[i] );
				}
			
			// Each ID is the kernel's preferred application for a file of that name; only values
			// above zero count as found.
			int PROCESSRESERVEID = kernel.getPreferredApplicationID(new File("a.SYSTEM_DAEMON_PROCESSRESERVE"));
			int COPYPROCESSID = kernel.getPreferredApplicationID(new File("a.SYSTEM_DAEMON_COPYPROCESS"));
			
				// Hand each copy to the copy daemon through the process-reserve daemon when both are available
				if(COPYPROCESSID>0 && PROCESSRESERVEID>0){
					String applicationArgs[] = null;
					for(int i=0;i<fs.length;i++){
					// The arguments are, in order, the copy daemon's ID, the source path and the
					// destination path.
					applicationArgs = new String[3];
					applicationArgs[0] = Integer.toString(COPYPROCESSID);
					applicationArgs[1] = kernel.getCopyTargetFiles()[i].getPath();
					applicationArgs[2] = fs[i].getPath();
					kernel.generate_DIRECT(applicationArgs,PROCESSRESERVEID);
					}
					
					
				}else{
					// Without both daemons, the copies run through kernel.copy one after another,
					// in the order of the copy list.
					for(int i=0;i<fs.length;i++){
					kernel.copy(kernel.getCopyTargetFiles()[i],fs[i]);
					}
						
					}
			
			// Only the first destination is reported to the browser.
			browsable.filePasted(fs[0]);
			}
		else if(m == renameItem){
			String name = JOptionPane.showInputDialog(this,"名前を入力してください。/ Please input the name.");
			
			if(name != null){
			// The new name is resolved against the browser's current directory, not against the
			// file's own parent.
			File newfile = new File(browsable.getCurrentDirectory().getPath() + separator + name );
			if(newfile.exists()){
				JOptionPane.showMessageDialog(this,"その名前は既に存在します。/ The file already exists.",
								"その名前は既に存在します。/ The file already exists.",JOptionPane.INFORMATION_MESSAGE);
				}else{	
				file.renameTo(newfile);
				}
			}
			// Reached whether the user cancelled, hit a name clash or renamed, and it passes the
			// old File.
			browsable.fileRenamed(file);
			}
		else if(m == removeItem){
			
			// A file the kernel marks as trash-reserved is deleted for good after a warning; any
			// other file is offered a move to the trash instead.
			if(kernel.isTrashReserved(file)){
			int result = JOptionPane.showConfirmDialog(null,new String[]{""+file," ","このファイル（又はディレクトリ）をコンピュータから削除します。","削除すると、ゴミ箱などからも復元する事はできません。","本当に削除しますか?"  ,
"You will be unable to restor this file ( or directory ) anyway, if you delete it.",
"Are you sure you want to delete this file ( or directory ) from your computer?"  
},"！ CAUTION ",  JOptionPane.YES_NO_OPTION);
			if(result == JOptionPane.YES_OPTION){
				int REMOVEPROCESS = kernel.getPreferredApplicationID(new File("a.SYSTEM_DAEMON_REMOVEPROCESS"));
			
				// A removal daemon with an ID above zero takes the deletion; otherwise the kernel
				// deletes the file directly.
				if(REMOVEPROCESS>0){
					
					kernel.generate_DIRECT(file,REMOVEPROCESS);
					
				}else{
					kernel.deleteFile(file);
					}
				}
				
			}else{
				
				int result = JOptionPane.showConfirmDialog(null,new String[]{""+file," ","このファイル（又はディレクトリ）を削除保管場所に移動しますか?",
				"Do you want to move this file ( or directory ) to `TrashReserver\' directory?"
				},"！ CAUTION ",JOptionPane.YES_NO_OPTION);
				
				if(result == JOptionPane.YES_OPTION){
					kernel.trashFile(file);
					}
				
				}
			// The browser hears of the removal even when the user answered No.
			browsable.fileRemoved(file);
			}
		else if(m == removeFromDesktopItem){
			kernel.removeFileLink(file);
			browsable.linkRemoved(file);
			}
		else if(m == makeFileItem){
			String name = JOptionPane.showInputDialog(this,"名前を入力してください。/ Please input the name.");
			
			if(name != null){
			File newfile = new File(browsable.getCurrentDirectory().getPath() + separator + name );
			if(newfile.exists()){
				JOptionPane.showMessageDialog(this,"その名前は既に存在します。/ The file already exists.",
				"その名前は既に存在します。/ The file already exists.",JOptionPane.INFORMATION_MESSAGE);									}else{
					
				// An IOException is ignored and skips fileMade, so the browser is told only when
				// createNewFile returned without an exception.
				try{
					newfile.createNewFile();
					browsable.fileMade(newfile);
				}catch(IOException ex){}
				
				
				}
			}
			}
		else if(m == makeDirectoryItem){
				
				String name = JOptionPane.showInputDialog(this,"名前を入力してください。/ Please input the name.");
				
				if(name != null){
				File newfile = new File(browsable.getCurrentDirectory().getPath() + separator + name );
				// The existence check and mkdir use the same path, so only the last path component
				// is created; mkdir makes no missing parent directories.
				if(newfile.exists()){
					JOptionPane.showMessageDialog(this,"その名前は既に存在します。/ The directory already exists.",
					"その名前は既に存在します。/ The directory already exists.",JOptionPane.INFORMATION_MESSAGE);	
					}else{
					 // The browser is notified only when the directory was created.
					 if(newfile.mkdir()){

					browsable.directoryMade(newfile);
					 }
					}
				}
			}
		}

}
