/*
 * Builds the operator's top bar: three icon labels that step a browser back, forward and up,
 * followed by SYSTEM, FILE and APPLICATION menus. The constructor builds everything through
 * componentInit, and the language switches relabel the menus and pass the change on to the
 * application popup. Menu clicks arrive in actionPerformed, which routes them by the menu that
 * contains the item. FILE choices open a directory with the kernel's preferred directory
 * application, and APPLICATION choices show the popup for the chosen application. Mouse listeners
 * swap label icons on hover, fire browser callbacks on release, and record the last category
 * submenu entered so the popup can be placed beside it.
 */
package fenrolio.system;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class PinsetOperatorMenuBar extends JMenuBar implements ActionListener,MouseListener,MouseMotionListener{
	
	public JMenu systemMenu;
	public JMenu fileSelectMenu;
	public JMenu applicationSelectMenu;
	public JMenu[] applicationSelectCategory;
	
	public PinsetOperatorApplicationMenu applicationMenu;
	
	public PinsetOperatorKernel kernel;
	/**
	 * Receives the back, forward and up navigation from the icon labels; it stays null until
	 * addBrowserListener is called, and mouseReleased does nothing while it is null.
	 */
	public PinsetOperatorBrowsable browsable;
	
	public JMenuItem[] systemSelectItem;
	public JMenuItem[] fileSelectItem;
	public JMenuItem applicationSelectCancelItem;
	/**
	 * Checkbox whose state is the background mode that isBackgroundMode and setBackgroundMode read
	 * and write; no action listener is attached to it.
	 */
	public JCheckBoxMenuItem backScreenModeItem;
	
	/**
	 * Each label shows its off icon at rest and its on icon while the pointer is over it.
	 */
	public ImageIcon returnIconOff;
	public ImageIcon returnIconOn;
	public ImageIcon goIconOff;
	public ImageIcon goIconOn;
	public ImageIcon upIconOff;
	public ImageIcon upIconOn;

	public JLabel returnLabel;
	public JLabel goLabel;
	public JLabel upLabel;
	
	/**
	 * Last JMenu the pointer entered or that fired an action; applicationSelectMenuPerformed uses
	 * its bounds to place the popup.
	 */
	private JMenu mouseOnMenu;
	
	/**
	 * The kernel must be stored before componentInit runs, because componentInit reads the
	 * kernel's applications and language.
	 */
	public PinsetOperatorMenuBar(PinsetOperatorKernel kernel){
		this.kernel = kernel;
		
		componentInit();
	}
	
	public boolean isBackgroundMode(){
		return backScreenModeItem.getState();
	}
	public void setBackgroundMode(boolean backgroundMode){
		backScreenModeItem.setState(backgroundMode);
	}
	
	public void componentInit(){
		// Icons are resolved through the class loader, so they must be packaged on the classpath
		// under FileBrowser.
		ClassLoader loader = this.getClass().getClassLoader();
		
		URL returnIconOffURL = loader.getResource("FileBrowser/return.png");
		Image returnIconOffImage = Toolkit.getDefaultToolkit().getImage(returnIconOffURL);
		returnIconOff = new ImageIcon(returnIconOffImage);
		
		URL returnIconOnURL = loader.getResource("FileBrowser/return_on.png");
		Image returnIconOnImage = Toolkit.getDefaultToolkit().getImage(returnIconOnURL);
		returnIconOn = new ImageIcon(returnIconOnImage);
		
		URL goIconOffURL = loader.getResource("FileBrowser/go.png");
		Image goIconOffImage = Toolkit.getDefaultToolkit().getImage(goIconOffURL);
		goIconOff = new ImageIcon(goIconOffImage);
		
		URL goIconOnURL = loader.getResource("FileBrowser/go_on.png");
		Image goIconOnImage = Toolkit.getDefaultToolkit().getImage(goIconOnURL);
		goIconOn = new ImageIcon(goIconOnImage);
		
		URL upIconOffURL = loader.getResource("FileBrowser/up.png");
		Image upIconOffImage = Toolkit.getDefaultToolkit().getImage(upIconOffURL);
		upIconOff = new ImageIcon(upIconOffImage);
				
		URL upIconOnURL = loader.getResource("FileBrowser/up_on.png");
		Image upIconOnImage = Toolkit.getDefaultToolkit().getImage(upIconOnURL);
		upIconOn = new ImageIcon(upIconOnImage);

		// The labels are added before the menus, so they sit at the left of the bar.
		returnLabel = new JLabel();
		returnLabel.setIcon(returnIconOff);
		returnLabel.addMouseListener(this);
		add(returnLabel);
		
		goLabel = new JLabel();
		goLabel.setIcon(goIconOff);
		goLabel.addMouseListener(this);
		add(goLabel);
		
		upLabel = new JLabel();
		upLabel.setIcon(upIconOff);
		upLabel.addMouseListener(this);
		add(upLabel);
		
		systemMenu = new JMenu("SYSTEM");
		systemMenu.setFont(new Font("Dialog",Font.BOLD,14));
		add(systemMenu);
		
		// Index 3 is the background-mode checkbox and the last index is Cancel, which the language
		// methods find through length-1, so Cancel must stay last; only the first three items get
		// this listener.
		systemSelectItem = new JMenuItem[5];
		systemSelectItem[0] = new JMenuItem("Setting");
		systemSelectItem[1] = new JMenuItem("日本語表示");
		systemSelectItem[2] = new JMenuItem("Display in English");
		backScreenModeItem = new JCheckBoxMenuItem("Backscreen-Mode");
		systemSelectItem[3] = backScreenModeItem;
		systemSelectItem[4] = new JMenuItem("Cancel");
		
		systemSelectItem[0].addActionListener(this);
		systemSelectItem[1].addActionListener(this);
		systemSelectItem[2].addActionListener(this);

		systemMenu.add(systemSelectItem[0]);
		systemMenu.addSeparator();
		systemMenu.add(systemSelectItem[1]);
		systemMenu.add(systemSelectItem[2]);
		systemMenu.add(systemSelectItem[3]);
		systemMenu.addSeparator();
		systemMenu.add(systemSelectItem[4]);
		
		fileSelectMenu = new JMenu("FILE");
		fileSelectMenu.setFont(new Font("Dialog",Font.BOLD,14));
		add(fileSelectMenu);
				
		fileSelectItem = new JMenuItem[4];
		fileSelectItem[0] = new JMenuItem("Desktop");
		fileSelectItem[1] = new JMenuItem("Home");
		fileSelectItem[2] = new JMenuItem("Current");
		
		fileSelectItem[0].addActionListener(this);
		fileSelectItem[1].addActionListener(this);
		fileSelectItem[2].addActionListener(this);
		
		fileSelectMenu.add(fileSelectItem[0]);
		fileSelectMenu.add(fileSelectItem[1]);
		fileSelectMenu.add(fileSelectItem[2]);
		fileSelectMenu.addSeparator();
				
		// The last slot goes below the separator and becomes the Cancel entry once setEnglish or
		// setJapanese relabels it through length-1.
		fileSelectItem[fileSelectItem.length-1] = new JMenuItem("Current");
		fileSelectItem[fileSelectItem.length-1].addActionListener(this);
		fileSelectMenu.add(fileSelectItem[fileSelectItem.length-1]);
		
		applicationSelectMenu = new JMenu("APPLICATION");
		applicationSelectMenu.setFont(new Font("Dialog",Font.BOLD,14));
		add(applicationSelectMenu);

		// Created once and re-added at the bottom on every rebuild, so its language text survives
		// reloadApplicationMenu.
		applicationSelectCancelItem = new JMenuItem("Cancel");
		
		reloadApplicationMenu();
		
		applicationMenu = new PinsetOperatorApplicationMenu(kernel);
		
		// The language is applied last because setJapanese and setEnglish also relabel
		// applicationMenu, which must already exist; for any other language value the texts given
		// at construction remain.
		if(kernel.getLanguage()==PinsetOperatorKernel.LANGUAGE_ENGLISH){
			setEnglish();
		}
		if(kernel.getLanguage()==PinsetOperatorKernel.LANGUAGE_JAPANESE){
			setJapanese();
		}
	}

	// Adds the application to its category submenu, creating the submenu if it does not exist yet
	public void addApplicationMenuItem(PinsetApplication application){
		
		JMenuItem item = new JMenuItem(application.name);
		
		item.addActionListener(this);
		
		int existedCategory = 0;

		// Only JMenu children are matched by text; separators and plain items fail the cast and
		// are skipped. For example, an application with category System-Core joins the fixed
		// submenu built by reloadApplicationMenu instead of creating a second one.
		Component[] component = applicationSelectMenu.getMenuComponents();
		if(component.length>0){
			for(int i=0;i<component.length;i++){
				try{
					JMenu category = (JMenu)component[i];
					
					String categoryName = category.getText();
					
					if(application.category.equals(categoryName)){
						category.add(item);
						existedCategory = 1;
						break;
					}
				}catch(ClassCastException e){}
			}
		}

		// A new submenu is appended at the end of the menu and gets the mouse listeners, so
		// hovering it updates mouseOnMenu.
		if(existedCategory==0||component.length==0){
			JMenu category = new JMenu(application.category);
			
			category.addMouseListener(this);
			category.addMouseMotionListener(this);
			
			category.add(item);
			applicationSelectMenu.add(category);
		}
	}

	/**
	 * Rebuilds the APPLICATION menu from kernel.getApplication(): two fixed category submenus, a
	 * separator, each application under its category, then a separator and the shared Cancel item.
	 * New categories land after the first separator in the order their first application appears;
	 * System-Core gets a mouse listener but no motion listener.
	 */
	public void reloadApplicationMenu(){
		
		applicationSelectMenu.removeAll();
		
		JMenu systemInterfaceMenu= new JMenu("System-Interface");
		systemInterfaceMenu.addMouseListener(this);
		systemInterfaceMenu.addMouseMotionListener(this);
		applicationSelectMenu.add(systemInterfaceMenu);
		

		JMenu systemCoreMenu = new JMenu("System-Core");
		systemCoreMenu.addMouseListener(this);
		applicationSelectMenu.add(systemCoreMenu);
		
		applicationSelectMenu.addSeparator();
		
		for(int i=0;i<kernel.getApplication().length;i++){
			addApplicationMenuItem(kernel.getApplication()[i]);
		}
		
		applicationSelectMenu.addSeparator();
		applicationSelectMenu.add(applicationSelectCancelItem);
	}
	
	/**
	 * Stores the language in the kernel, then relabels. The two language-switch items keep their
	 * own-language text in both modes, and fileSelectMenuPerformed accepts either label set
	 * because it matches on item text.
	 */
	public void setJapanese(){
		kernel.setLanguage(PinsetOperatorKernel.LANGUAGE_JAPANESE);
		
		systemMenu.setText("システム");
		fileSelectMenu.setText("ファイル");
		applicationSelectMenu.setText("アプリケーション");
		systemSelectItem[0].setText("設定");
		fileSelectItem[0].setText("デスクトップ");
		fileSelectItem[1].setText("ホームディレクトリ");
		fileSelectItem[2].setText("カレントディレクトリ");
		applicationSelectCancelItem.setText("キャンセル");
		fileSelectItem[fileSelectItem.length-1].setText("キャンセル");
		systemSelectItem[systemSelectItem.length-1].setText("キャンセル");
		backScreenModeItem.setText("画面背景として描画");

		applicationMenu.setJapanese();
	}
	
	public void setEnglish(){
		kernel.setLanguage(PinsetOperatorKernel.LANGUAGE_ENGLISH);

		systemMenu.setText("SYSTEM");
		fileSelectMenu.setText("FILE");
		applicationSelectMenu.setText("APPLICATION");
		systemSelectItem[0].setText("Setting");
		fileSelectItem[0].setText("Desktop");
		fileSelectItem[1].setText("Home");
		fileSelectItem[2].setText("Current");
		backScreenModeItem.setText("Background-Mode");
		applicationSelectCancelItem.setText("Cancel");
		fileSelectItem[fileSelectItem.length-1].setText("Cancel");
		systemSelectItem[systemSelectItem.length-1].setText("Cancel");
		
		applicationMenu.setEnglish();
	}
	
	/**
	 * isMenuComponent searches submenus too, so an application item inside a category counts as
	 * part of applicationSelectMenu. At the end, a source that is itself a JMenu becomes
	 * mouseOnMenu, and ordinary items fail the cast and leave it unchanged.
	 */
	public void actionPerformed(ActionEvent event){
		
		JMenuItem menuItem = (JMenuItem)event.getSource();
		String menuItemName = event.getActionCommand();

		if(systemMenu.isMenuComponent(menuItem)){
			systemMenuPerformed(menuItem);
		}
		if(applicationSelectMenu.isMenuComponent(menuItem)){
			applicationSelectMenuPerformed(menuItem);
		}
		if(fileSelectMenu.isMenuComponent(menuItem)){
			fileSelectMenuPerformed(menuItemName);
		}
		try{
			mouseOnMenu = (JMenu)menuItem;
		}catch(ClassCastException e){}
	}
	
	/**
	 * The file name serves only as a type key for getPreferredApplicationID; the settings
	 * application is then generated by that ID.
	 */
	public void systemMenuPerformed(Object menuItem){

		if(menuItem==systemSelectItem[0]){
			File file = new File("a.SETTING");
			kernel.generate(kernel.getPreferredApplicationID(file));
			
		}
		if(menuItem==systemSelectItem[1]){
			
			setJapanese();
		}
		if(menuItem==systemSelectItem[2]){
			
			setEnglish();
		}
	}
	
	/**
	 * Starts from the kernel's current directory and keeps it when no label matches, as with
	 * Cancel. Desktop tries Desktop, DESKTOP, desktop and the Japanese name under the home
	 * directory, in that order, and keeps the default if none exists. Whatever the choice, the
	 * directory opens with the application preferred for a.DIRECTORY.
	 */
	public void fileSelectMenuPerformed(String menuItemName){
		
		String directoryPath = kernel.getCurrentDirectory().getPath();
		if(menuItemName.equals("Home")||menuItemName.equals("ホームディレクトリ")){
			directoryPath = System.getProperty("user.home");
		}
		if(menuItemName.equals("Current")||menuItemName.equals("カレントディレクトリ")){
			directoryPath = System.getProperty("user.dir");
		}
		if(menuItemName.equals("Desktop")||menuItemName.equals("デスクトップ")){
			
			File desktop = new File(System.getProperty("user.home"),"Desktop");
			if(desktop.exists()==false){
				desktop = new File(System.getProperty("user.home"),"DESKTOP");
			}
			if(desktop.exists()==false){
				desktop = new File(System.getProperty("user.home"),"desktop");
			}
			if(desktop.exists()==false){
				desktop = new File(System.getProperty("user.home"),"デスクトップ");
			}
			if(desktop.exists()){
				directoryPath = desktop.getPath();
			}
		}
		
		File directoryTypeFile = new File("a.DIRECTORY");
		int applicationID = kernel.getPreferredApplicationID(directoryTypeFile);

		File file = new File(directoryPath);
		kernel.generate(file,applicationID);
	}

	/**
	 * Finds the application by comparing the clicked item's text with each name. With duplicate
	 * names the last match wins, and with no match nothing is shown.
	 */
	public void applicationSelectMenuPerformed(Object menuItem){

		int selectedIndex = -1;
		
		String menuItemName = ((JMenuItem)menuItem).getText();
		
		for(int i=0;i<kernel.getApplication().length;i++){
			if(menuItemName.equals(kernel.getApplication()[i].name)){
				selectedIndex = i;
			}
		}

		if(0<=selectedIndex){
			applicationMenu.setApplication(kernel.getApplication()[selectedIndex]);

			// The popup x is the submenu width plus the menu x plus the item x. For example, 120 +
			// 200 + 0 gives 320. The y offset adds 30 to place the popup below the bar. Before the
			// pointer has entered a submenu (keyboard choice) the submenu counts as empty.
			Rectangle itemBounds = ((JComponent)menuItem).getBounds();
			Rectangle menuBounds = applicationSelectMenu.getBounds();
			Rectangle submenuBounds = mouseOnMenu == null ? new Rectangle() : mouseOnMenu.getBounds();
			
			applicationMenu.show(this,submenuBounds.width+menuBounds.x+itemBounds.x,submenuBounds.y+menuBounds.y+itemBounds.y+30);
		}
	}
	
	/**
	 * Replaces any earlier browsable, so only one receives navigation.
	 */
	public void addBrowserListener(PinsetOperatorBrowsable browsable){
		this.browsable = browsable;
	}
	
	/**
	 * Besides the hover icons, a JMenu source such as a category submenu becomes mouseOnMenu;
	 * mouseExited never clears it, so it keeps the last submenu entered.
	 */
	public void mouseEntered(MouseEvent mouseEvent){
		Object object = mouseEvent.getSource();
		if(object==returnLabel){
			returnLabel.setIcon(returnIconOn);
		}
		if(object==goLabel){
			goLabel.setIcon(goIconOn);
		}
		if(object==upLabel){
			upLabel.setIcon(upIconOn);
		}
		try{
			mouseOnMenu = (JMenu)object;
		}catch(ClassCastException e){}
	}
	
	public void mouseExited(MouseEvent mouseEvent){
		Object object = mouseEvent.getSource();
		if(object==returnLabel){
			returnLabel.setIcon(returnIconOff);
		}
		if(object==goLabel){
			goLabel.setIcon(goIconOff);
		}
		if(object==upLabel){
			upLabel.setIcon(upIconOff);
		}
	}
	
	public void mousePressed(MouseEvent mouseEvent){}
	public void mouseMoved(MouseEvent mouseEvent){}
	public void mouseClicked(MouseEvent mouseEvent){}
	public void mouseDragged(MouseEvent mouseEvent){}
	/**
	 * Navigation fires on release, and only when the release comes from one of the three labels.
	 */
	public void mouseReleased(MouseEvent mouseEvent){
		if(browsable!=null){
			Object object = mouseEvent.getSource();
			if(object==returnLabel){
				browsable.currentDirectoryChangedPrevious();
			}
			if(object==goLabel){
				browsable.currentDirectoryChangedNext();
			}
			if(object==upLabel){
				browsable.currentDirectoryChangedUpper();
			}
		}
	}
}
