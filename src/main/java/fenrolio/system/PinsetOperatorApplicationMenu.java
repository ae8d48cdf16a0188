/*
 * A popup menu of actions on one registered application. setApplication picks the target and
 * relabels the items in the kernel's language. Each chosen item reaches actionPerformed, which
 * finds the application's index in the kernel's list and calls kernel methods to launch it, to
 * open a file picked in a dialog with it, to add it to or remove it from the desktop pallet or the
 * system, or to show its properties. Each desktop or system change is followed by a pallet reload
 * and a 3D repaint request.
 */
package fenrolio.system;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PinsetOperatorApplicationMenu extends JPopupMenu
implements ActionListener{

	public int x,y;
	public PinsetApplication application;
	
	public PinsetOperatorKernel kernel;
	public PinsetOperatorBrowsable browsable;
        private boolean japanese=false;
	/**
	 * Each item shows either English or Japanese text, and actionPerformed matches on that text,
	 * so both label sets must stay identical to the strings it compares.
	 */
	public JMenuItem launchItem,openItem,addToDesktopItem,removeFromDesktopItem,removeFromSystemItem,settingItem,propertyItem,cancelItem;
	
	public PinsetApplicationPropertyWindow applicationPropertyWindow;
	
	public void setEnglish(){
            launchItem.setText("Launch");
            openItem.setText("Open");
            addToDesktopItem.setText("Add to the Desktop");
            removeFromDesktopItem.setText("Remove from the Desktop");
            removeFromSystemItem.setText("Remove from the System");
            settingItem.setText("Setting");
            propertyItem.setText("Property");
            cancelItem.setText("Cancel");
        }
        public void setJapanese() {
            launchItem.setText("起動");
            openItem.setText("ファイルを開く");
            addToDesktopItem.setText("デスクトップに追加");
            removeFromDesktopItem.setText("デスクトップから削除");
            removeFromSystemItem.setText("システムから削除");
            settingItem.setText("設定");
            propertyItem.setText("プロパティ");
            cancelItem.setText("キャンセル");
        }

	public PinsetOperatorApplicationMenu(PinsetOperatorKernel k){
		super();
		kernel = k;
		componentInit();
		}
		
		public void componentInit(){
			launchItem           = new JMenuItem("Launch");
			openItem             = new JMenuItem("Open");
			addToDesktopItem     = new JMenuItem("Add to the Desktop");
			removeFromDesktopItem = new JMenuItem("Remove from the Desktop");
                        removeFromSystemItem = new JMenuItem("Remove from the System");
			settingItem          = new JMenuItem("Setting");
			propertyItem         = new JMenuItem("Property");
			// Cancel gets no listener, so selecting it closes the popup without reaching
			// actionPerformed.
			cancelItem            = new JMenuItem("Cancel");
			
			launchItem.addActionListener(this);			
			openItem.addActionListener(this);
			addToDesktopItem.addActionListener(this);
			removeFromDesktopItem.addActionListener(this);
                        removeFromSystemItem.addActionListener(this);
			settingItem.addActionListener(this);
			propertyItem.addActionListener(this);
			
			add(launchItem);
			add(openItem);
			add(addToDesktopItem);
			add(removeFromDesktopItem);
                        add(removeFromSystemItem);
			add(settingItem);
			add(propertyItem);
			addSeparator();
			add(cancelItem);
			
			 
			}
			
	
	/**
	 * Sets the target that actionPerformed looks up and reapplies the labels, since the kernel's
	 * language may change between uses; a language matching neither constant keeps the current
	 * labels.
	 */
	public void setApplication(PinsetApplication app){
		application = app;
                if(kernel.language == PinsetOperatorKernel.LANGUAGE_ENGLISH)setEnglish();
                if(kernel.language == PinsetOperatorKernel.LANGUAGE_JAPANESE)setJapanese();
                }
	
	public void actionPerformed(ActionEvent e){
		// With no explicit action command set, Swing reports the item's text, which is why each
		// branch accepts both the English and the Japanese label.
		String command = e.getActionCommand();
		
		// id becomes the position of application in the kernel's array, found by reference
		// comparison; it stays -1 when the application is absent, and with duplicates the last
		// match wins.
		int id = -1;
		File file = null;
                for(int i=0;i<kernel.getApplication().length;i++)
                if(kernel.getApplication()[i] == application)id = i;
		if(command.equals("Launch") || command.equals("起動")){
			kernel.generate(id);
			}
		if(command.equals("Open") || command.equals("ファイルを開く")){
                        file = kernel.getFileFromDialog();
			kernel.generate(file,id);
			}
		if(command.equals("Add to the Desktop") || command.equals("デスクトップに追加")){
			kernel.addPalletApplication(id);
			// Reloading the pallet and requesting a 3D repaint keep the desktop display in step
			// with the kernel's changed list.
			kernel.reloadPallet();
			kernel.getDisplayPanel().repaint3DRequest();
                        }
		if(command.equals("Remove from the Desktop") || command.equals("デスクトップから削除")){
			kernel.removePalletApplication(id);
			kernel.reloadPallet();
			kernel.getDisplayPanel().repaint3DRequest();
                        }
                if(command.equals("Remove from the System") || command.equals("システムから削除")){
                        kernel.removeApplication(id);
                        kernel.reloadPallet();
                        kernel.getDisplayPanel().repaint3DRequest();
                        }
		if(command.equals("Setting") || command.equals("設定")){
                    }
		if(command.equals("Property") || command.equals("プロパティ")){
			// The property window is created on first use and reused afterwards, and it is
			// retargeted each time.
			if(applicationPropertyWindow == null){
				applicationPropertyWindow = new PinsetApplicationPropertyWindow();
				}
			applicationPropertyWindow.setApplication(kernel.getApplication()[id]);
			applicationPropertyWindow.setVisible(true);
                        }
		}

}
