/*
 * Runs a desktop shell in a maximised frame. The entries of the current directory sit on a 3D ring
 * that the user turns by dragging, scrolling or clicking, applications appear as a pallet of icons
 * along the right edge, and files can be pinned as desktop links at an adjustable depth. The
 * constructor builds the scene, reads dialoid_setting.txt (settings, applications, pallet order
 * and links) and then loads the ring; windowClosing writes the same file back. Ring state lives in
 * parallel arrays indexed by entry (ringFiles, ringStrings, ringFileTypes and the element arrays),
 * and link state lives in parallel arrays indexed by link. The ring angle lambda decides the front
 * entry cursorOnIndex, and transformVertexVectors must run again after each turn or resize so the
 * pixel hit boxes match the picture. File changes come in through the browsable callbacks, most of
 * which reload the ring, and each one is passed on to every registered listener.
 */
package fenrolio.system;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import fenrolio.io.TSVVertexWriter;
import fenrolio.system3d.geometry.CoordinateSystem3DEG;
import fenrolio.system3d.geometry.Vector3DEG;
import fenrolio.system3d.model.BoxModel3DEG;
import fenrolio.system3d.model.ConeModel3DEG;
import fenrolio.system3d.renderer.FixedSizeImageElement3DEG;
import fenrolio.system3d.renderer.FixedSizeStringElement3DEG;
import fenrolio.system3d.renderer.ImageElement3DEG;
import fenrolio.system3d.renderer.LineElement3DEG;
import fenrolio.system3d.renderer.PointLightElement3DEG;
import fenrolio.system3d.renderer.Realtime3DPanel;
import fenrolio.system3d.renderer.ScreenSystem3DEG;
import fenrolio.system3d.renderer.StringElement3DEG;

public class PinsetOperatorKernel extends JFrame implements WindowListener,KeyListener,MouseListener,MouseMotionListener,MouseWheelListener, ComponentListener,ActionListener,PinsetOperatorBrowsable{
	public static String VERSION = "2.0.BETA";

	public static String DEVELOPMENT_ID = "RVOEKERN_INT100208";

	public static String CODENAME = "INTEGRAL";

	/**
	 * File type codes are negative, so they cannot collide with application ids, which are array
	 * indices from 0 upward. ringFileTypes and linkTypes each hold either an application id or one
	 * of these codes.
	 */
	public static int JARFILE = -5;

	public static int CLASSFILE = -4;

	public static int NULLTYPE = -3;

	public static int UNKNOWN = -2;

	public static int DIRECTORY = -1;

	/**
	 * Import modes, saved as IMPORTMODE=CUSTOM or IMPORTMODE=FULL and read back by loadLogFile.
	 * Any other saved value leaves the current mode unchanged.
	 */
	public static int IMPORT_MODE_CUSTOM = -1000;

	public static int IMPORT_MODE_FULL = -1001;

	/**
	 * Language codes kept in language and saved as LANGUAGE=ENGLISH or LANGUAGE=JAPANESE. The
	 * constructor switches the menu bar to Japanese labels only when the loaded value is
	 * LANGUAGE_JAPANESE.
	 */
	public static int LANGUAGE_ENGLISH = -2000;

	public static int LANGUAGE_JAPANESE = -2001;

	/**
	 * Distance in pixels that a gripped ring icon must be pulled from the press point before it
	 * turns into a drag-and-drop. mouseDragged compares squared values, so with 140 a pull of
	 * (100, 100) gives 20000 > 19600 and starts the drag.
	 */
	public double springStrength = 140.0;

	/**
	 * These three spring rates and springFriction are only loaded from and saved to the setting
	 * file here. No method in this class reads them for its own work.
	 */
	public double springRate_level = 30.0;

	public double springRate_vertical = 30.0;

	public double springRate_center = 30.0;

	public double springFriction = 2.0;

	/**
	 * Frame rate handed to displayPanel. saveSettingFile writes the panel's own rate, not this
	 * field.
	 */
	public double frameRate = 30.0;

	public int importMode = IMPORT_MODE_CUSTOM;

	public ClassFileEngine classFileEngine;

	public JarFileEngine jarFileEngine;

	private String currentPath = System.getProperty("user.dir");

	/**
	 * Copy of directoryManager's current directory, refreshed by reloadRing. Between a directory
	 * change and the next reloadRing it still names the previous directory, and
	 * currentDirectoryChangedUpper passes it on in that state.
	 */
	private File currentDirectory;

	private File stockedDirectory;

	/**
	 * Size of the display panel in pixels. componentResized sets height to the frame height minus
	 * 50, and both the pallet layout and the scaled background are computed from these two values.
	 */
	private int width = 600;

	private int height = 500;

	private Dimension dim;

	public PinsetOperatorMenuBar mainMenuBar;

	private PinsetOperatorApplicationMenu applicationMenu;

	private PinsetOperatorFileMenu fileMenu;

	public int language = LANGUAGE_ENGLISH;

	public PinsetOperatorDirectoryManager directoryManager;

	/**
	 * True while something is carried with the mouse: a ring file, a desktop link, an area
	 * selection or a file dropped in from outside. mouseReleased acts on the drop and then clears
	 * the flag.
	 */
	private boolean dragAndDropFrag = false;

	/**
	 * Set once a drag starts away from any link and away from the front ring icon. From then until
	 * release, the drag turns the ring or draws a selection rectangle instead of moving files.
	 */
	private boolean dragAndDropLocker = false;

	/**
	 * Marks a drag of the desktop link at draggingLinkIndex. On each drag event that link is
	 * placed under the cursor again.
	 */
	private boolean linkDragging = false;

	private int draggingLinkIndex = 0;

	/**
	 * File that the popup actions work on. Clicks and Ctrl+C set it from the front ring entry or
	 * from a link under the cursor.
	 */
	private File rightClickTargetFile;

	/**
	 * Single file used by the popup Copy and Paste actions. Keyboard copy and paste use the
	 * copyTargetFiles array instead.
	 */
	public File copyTargetFile;

	private String fileSeparator = System.getProperty("file.separator");

	private String launchPath = System.getProperty("user.dir");

	/**
	 * Directory under the launch path that Delete moves files into. A file that already sits
	 * inside it is deleted for good instead.
	 */
	private String trashPath = launchPath + fileSeparator + "TrashReserver";

	private File trashDirectory;

	/**
	 * The log_* fields hold the values exchanged with the setting file. Paths come in absolute and
	 * relative pairs, the relative form produced by getRelativePath, and the absolute form is
	 * tried first on start-up.
	 */
	private String log_command = "null";

	private String log_homepage = "";

	private String log_shell = "";

	private String log_screen_absolute = "null";

	private String log_screen_relative = "null";

	private String log_browser = "null";

	private String log_lastdirectory_absolute = System.getProperty("user.dir");

	private String log_lastdirectory_relative = System.getProperty("user.dir");

	/**
	 * Colour channels and alpha of the central cone, each from 0 to 255 as the Color constructor
	 * requires. The constructor applies them when it builds the cone.
	 */
	private int log_crystal_alpha = 120;

	private int log_crystal_red = 30;

	private int log_crystal_green = 255;

	private int log_crystal_blue = 255;

	private double ringRadius = 14.0;

	/**
	 * Entries of the current directory and their labels, index for index. Entry i sits at an angle
	 * of i times 2π/n around the ring.
	 */
	private File[] ringFiles;

	private String[] ringStrings;

	/**
	 * Scratch values shared by the mouse handlers. cell_x and cell_y form a 1-based pallet cell,
	 * with the column counted from the right edge and the row from the top; id is the pallet slot
	 * under that cell, or -1.
	 */
	double valueX, valueY;
	int cell_x, cell_y;
	int id;
	double linkDragStartX, linkDragStartY, linkDragStartZ;
	int mouseDraggingStartX, mouseDraggingStartY;

	Color onCursorColor = Color.red;

	Color offCursorColor = Color.white;

	/**
	 * Registered applications. An application's id is its index in this array, and
	 * palletApplicationID, ringFileTypes and linkTypes all refer to applications by that index.
	 */
	private PinsetApplication[] application;

	/**
	 * One icon per pallet slot, rebuilt in slot order by reloadPallet.
	 */
	private FixedSizeImageElement3DEG[] applicationElement;

	/**
	 * Highlight drawn over the pallet slot under the cursor. Elements of this kind are hidden by
	 * setting their offset to 10000, 10000, far outside the screen.
	 */
	private FixedSizeImageElement3DEG iconButtonElement;

	private FixedSizeImageElement3DEG pointerElement;

	private Image unknownIconImage;
	private Image directoryIconImage;
	private Image classFileIconImage;
	private Image browserOpenImage;
	private Image browserStayImage;
	private Image browserCloseImage;

	/**
	 * Screen region handled by the last mouseMoved: 211 for the left toggle area, 2 for the
	 * pallet, 7 for the rest, and 0 just after the front entry changed. The left and middle
	 * regions skip their repaint while this value stays the same.
	 */
	int systemFragInt;
	private boolean realtimeFrag = false;

	/**
	 * Starts with one element so that setRing_NOREPAINT can read index 0 before the first ring is
	 * built.
	 */
	private int[] ringFileTypes = { DIRECTORY };

	private Image listIconImage;
	private Image returnIconImage;
	private Image returnOnImage;
	private Image sidebarImage;

	private Image backGroundImage;

	private boolean backGroundImageFrag = false;

	/**
	 * For each entry: the ring vertex in ring coordinates, its screen-space copy and its projected
	 * pixel position. transformVertexVectors fills the last three, and they serve as hit boxes for
	 * mouseOnRingFiles and for area selection.
	 */
	private Vector3DEG[] ringVertexVectors;

	private Vector3DEG[] ringVertexVectors_transformed;

	private int[] ringVertexProjectedX;

	private int[] ringVertexProjectedY;

	private StringElement3DEG[] ringStringElements;

	private StringElement3DEG[] ringStringShadowElements;

	private LineElement3DEG[] ringLineElements;

	public ImageElement3DEG[] ringImageElements;

	private StringElement3DEG[] hierarchyStringElements;
	private StringElement3DEG[] hierarchyStringShadowElements;
	private ImageElement3DEG[] hierarchyImageElements;
	private Font hierarchyFont = new Font("Dialog", Font.BOLD, 12);

	private Realtime3DPanel displayPanel;

	private Font offCursorFont = new Font("Dialog", Font.PLAIN, 9);

	/**
	 * theta and phi tilt the ring system and lambda turns it; after wrapping, lambda lies in (0,
	 * 2π]. d_angle is the angle between neighbouring entries, 2π/n.
	 */
	private double theta = 5.5415926535897935;
	private double phi = 0.00;
	private double lambda = 0.00;
	private double d_angle;

	private Font onCursorFont = new Font("Dialog", Font.BOLD, 12);

	ScreenSystem3DEG screen;
	CoordinateSystem3DEG world;
	CoordinateSystem3DEG ringSystem;
	private FixedSizeStringElement3DEG returnPathElement;
	private FixedSizeStringElement3DEG returnPathShadowElement;
	private FixedSizeStringElement3DEG zElement;
	private FixedSizeImageElement3DEG sidebarElement;

	private FixedSizeImageElement3DEG returnIconElement;

	private FixedSizeImageElement3DEG dragAndDropElement;

	/**
	 * cursorOnIndex is the front, highlighted ring entry. cursorOnIndexStock remembers the entry
	 * that mouseMoved last gave a lock-on animation.
	 */
	int cursorOnIndex = 0;
	int cursorOnIndexStock = 0;

	private ImageIcon returnIcon;

	/**
	 * Screen centre in pixels, passed to setScreenCenter. componentResized sets centerY to half
	 * the panel height.
	 */
	private int centerX = 0;
	private int centerY = 340;
	private Image iconButtonImage, pointerImage;

	/**
	 * Pallet layout. Each cell is iconDx by iconDy pixels, columns are counted leftwards from the
	 * right edge, and numberOfApplication_Y rows fill a column before the next column starts.
	 */
	int iconDy = 90;
	int iconOffsetY = -20;
	int iconDx = 90;
	int iconOffsetX = 10;
	int numberOfApplication_TOTAL = 6;
	int numberOfApplication_X = 1;
	int numberOfApplication_Y = 6;

	/**
	 * Shift added to every desktop link when it is shown. The arrow keys move the Z part in steps
	 * of 2, and that value appears on screen as DEPTH.
	 */
	private double desktopSphereOffsetX = 0.0;
	private double desktopSphereOffsetY = 0.0;
	private double desktopSphereOffsetZ = 0.0;

	/**
	 * X position of the world origin. The fixed labels subtract the same amount, so their net x
	 * stays small while the ring sits off to the side.
	 */
	private double worldOffsetX = 12.0;

	/**
	 * When false, every mouse handler except mouseEntered, mouseExited and mouseWheelMoved does
	 * nothing.
	 */
	public boolean mouseListenerEnabled = true;

	public double ringOffsetX = -100;

	public double ringOffsetY = 0;

	/**
	 * Maps each pallet slot to an application id. Slot s lies in column s / rows + 1 and row s %
	 * rows, as palletIndexToCell_x and palletIndexToCell_y compute.
	 */
	private int[] palletApplicationID = new int[0];

	private boolean backScreenModeState = false;

	/**
	 * Listeners told of file changes. The array is kept exactly sized, so adding and removing copy
	 * the whole array.
	 */
	public PinsetOperatorBrowsable[] browsable;

	private ConeModel3DEG centralBarModel;

	private BoxModel3DEG centralFlapModel1, centralFlapModel2, centralFlapModel3;

	private PointLightElement3DEG light1, light2, light3;

	private PointLightElement3DEG sun;


	/**
	 * Background scaled to the panel size. It is drawn through screenImageElement at depth
	 * -100000, behind every other element.
	 */
	private Image resizedBackGroundImage;

	private Graphics resizedBackGroundGraphics;

	private FixedSizeImageElement3DEG screenImageElement;

	/**
	 * mouse_sx and mouse_sy hold the last handled position, which during a drag is the previous
	 * event, so mouse_dx and mouse_dy are per-event moves. mouse_sx_first and mouse_sy_first keep
	 * the press point, and mouse_cursorX and mouse_cursorY are the drag position used to place
	 * carried items.
	 */
	int mouse_sx, mouse_sy;
	int mouse_ex, mouse_ey;
	int mouse_cursorX, mouse_cursorY;

	double mouse_dx, mouse_dy, mouse_iconDy;

	/**
	 * Desktop links with their label, shadow, icon and type, index for index.
	 */
	private PinsetFileLink[] links;

	private ImageElement3DEG[] linkImageElements;
	private StringElement3DEG[] linkStringElements;
	private StringElement3DEG[] linkStringShadowElements;
	private int[] linkTypes;
	private JPopupMenu fileRightClickMenu;
	private JPopupMenu blankRightClickMenu;
	private JPopupMenu applicationRightClickMenu;
	private JPopupMenu fileLinkRightClickMenu;

	double x1, x2, y1, y2, R1, d_r, d_theta;

	/**
	 * Ring radius per entry. 100 entries give a radius of 24, while fewer than 42 entries fall
	 * back to the minimum radius of 10.
	 */
	private double ringRadiusMagnification = 0.24;

	/**
	 * Radians the ring turns per pixel of vertical drag. setRing_NOREPAINT resets it from the
	 * entry count.
	 */
	double dragSpeed = 0.0047;
	/**
	 * Label scale of the front entry and of the other entries.
	 */
	private double onCursorSize = 2.0;
	private double offCursorSize = 1.7;
	int mouse_sx_first, mouse_sy_first;

	/**
	 * Appends by copying into an array one element longer. The same listener can be added twice,
	 * and is then notified twice.
	 */
	public void addBrowserListener(PinsetOperatorBrowsable browsable) {
		PinsetOperatorBrowsable[] browsableList = new PinsetOperatorBrowsable[this.browsable.length];
		for(int i = 0; i < this.browsable.length; i++) {
			browsableList[i] = this.browsable[i];
		}

		this.browsable = new PinsetOperatorBrowsable[this.browsable.length + 1];
		for(int i = 0; i < browsableList.length; i++) {
			this.browsable[i] = browsableList[i];
		}

		this.browsable[this.browsable.length - 1] = browsable;
	}

	/**
	 * Removes the last entry identical to the argument: later entries shift down one place, then
	 * everything is copied into an array one element shorter.
	 */
	public void removeBrowserListener(PinsetOperatorBrowsable browsable) {
		int index = -1;
		for(int i = 0; i < this.browsable.length; i++) {
			if(this.browsable[i] == browsable) {
				index = i;
			}
		}

		for(int i = index; i < this.browsable.length - 1; i++) {
			this.browsable[i] = this.browsable[i + 1];
		}

		PinsetOperatorBrowsable[] browsableList = new PinsetOperatorBrowsable[this.browsable.length - 1];
		for(int i = 0; i < this.browsable.length - 1; i++) {
			browsableList[i] = this.browsable[i];
		}

		this.browsable = new PinsetOperatorBrowsable[this.browsable.length - 1];
		for(int i = 0; i < browsableList.length; i++) {
			this.browsable[i] = browsableList[i];
		}
	}

	/**
	 * The shell is the setting saved and loaded as SHELL=.
	 */
	public void setNativeShell(String nativeShellPath) {
		log_shell = nativeShellPath;
	}

	public String getNativeShell() {
		return log_shell;
	}

	public PinsetOperatorFileReserveWindow getFileReserveWindow() {
		return fileReserveWindow;
	}

	public PinsetOperatorStatusDisplayWindow getStatusDisplayWindow() {
		return statusDisplayWindow;
	}

	/**
	 * Passes the removal on to the listeners as fileRemoved after a short repaint. Unlike
	 * fileRemoved, it does not reload the ring.
	 */
	public void linkRemoved(File file) {
		delayedRepaint(50);
		for(int i = 0; i < browsable.length; i++) {
			browsable[i].fileRemoved(file);
		}
	}

	public void fileCopied(File file) {
		for(int i = 0; i < browsable.length; i++) {
			browsable[i].fileCopied(file);
		}
	}

	/**
	 * reloadRing runs first so that the pasted file is in ringFiles. If it is there, the ring
	 * turns to it and highlights it before the listeners hear of it.
	 */
	public void filePasted(File file) {
		reloadRing();
		for(int i = 0; i < ringFiles.length; i++) {
			if(ringFiles[i].getPath().equals(file.getPath())) {
				rotRing(i);
				setTargetFileEffect(i);
			}
		}
		for(int i = 0; i < browsable.length; i++) {
			browsable[i].filePasted(file);
		}
		delayedRepaint(50);
	}

	/**
	 * Reloads the ring so the removed entry disappears, then repaints and notifies the listeners.
	 */
	public void fileRemoved(File file) {
		reloadRing();
		delayedRepaint(50);
		for(int i = 0; i < browsable.length; i++) {
			browsable[i].fileRemoved(file);
		}
	}

	/**
	 * Reloads the ring but, unlike fileMade, does not turn to the renamed entry.
	 */
	public void fileRenamed(File file) {
		reloadRing();
		for(int i = 0; i < browsable.length; i++) {
			browsable[i].fileRenamed(file);
		}
	}

	/**
	 * Follows the same order as filePasted: reload, turn to and highlight the new entry, repaint,
	 * then tell the listeners.
	 */
	public void fileMade(File file) {
		reloadRing();
		for(int i = 0; i < ringFiles.length; i++) {
			if(ringFiles[i].getPath().equals(file.getPath())) {
				rotRing(i);
				setTargetFileEffect(i);
			}
		}
		delayedRepaint(50);
		for(int i = 0; i < browsable.length; i++) {
			browsable[i].fileMade(file);
		}
	}

	/**
	 * Same steps as fileMade, for a new directory.
	 */
	public void directoryMade(File file) {
		reloadRing();
		for(int i = 0; i < ringFiles.length; i++) {
			if(ringFiles[i].getPath().equals(file.getPath())) {
				rotRing(i);
				setTargetFileEffect(i);
			}
		}
		delayedRepaint(50);
		for(int i = 0; i < browsable.length; i++) {
			browsable[i].directoryMade(file);
		}
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public int getLanguage() {
		return language;
	}

	/**
	 * With the ring closed, the new directory is set and the ring opens on it. With the ring open,
	 * the ring animates across to the new directory.
	 */
	public void currentDirectoryChanged(File file) {
		if(!withCrystalBrowserState) {
			directoryManager.setCurrentDirectory(file);
			subThread.browserOpenAnimation();
		} else {
			directoryManager.setCurrentDirectory(file);
			subThread.goDifferentRingAnimation(file);
		}
	}

	/**
	 * With the ring closed, the ring is rebuilt before the open animation so that the animation
	 * shows the new directory. With it open, the animation runs only when the path actually
	 * changed.
	 */
	public void currentDirectoryChangedPrevious() {
		if(!withCrystalBrowserState) {
			directoryManager.goPrevious();
			reloadRing();
			setRing();
			rotRing();
			subThread.browserOpenAnimation();
		} else {
			File oldDirectory = directoryManager.getCurrentDirectory();
			directoryManager.goPrevious();
			File newDirectory = directoryManager.getCurrentDirectory();
			if(!oldDirectory.getPath().equals(newDirectory.getPath())) {
				subThread.goNeighborRingAnimation(oldDirectory, newDirectory);
			}
		}
	}

	/**
	 * Mirror of currentDirectoryChangedPrevious, moving forward through the history.
	 */
	public void currentDirectoryChangedNext() {
		if(!withCrystalBrowserState) {
			directoryManager.goNext();
			reloadRing();
			setRing();
			rotRing();
			subThread.browserOpenAnimation();
		} else {
			File oldDirectory = directoryManager.getCurrentDirectory();
			directoryManager.goNext();
			File newDirectory = directoryManager.getCurrentDirectory();
			if(!oldDirectory.getPath().equals(newDirectory.getPath())) {
				subThread.goNeighborRingAnimation(oldDirectory, newDirectory);
			}
		}
	}

	/**
	 * goParent runs before the branch. The open-ring animation receives the currentDirectory
	 * field, which still names the directory being left because reloadRing has not run yet.
	 */
	public void currentDirectoryChangedUpper() {
		directoryManager.goParent();
		if(!withCrystalBrowserState) {
			reloadRing();
			rotRing();
			subThread.browserOpenAnimation();
		} else {
			subThread.goUpperRingAnimation(currentDirectory);
		}
	}

	public Realtime3DPanel getDisplayPanel() {
		return displayPanel;
	}

	public void setBackgroundMode(boolean flag) {
	}

	public boolean isBackgroundMode(boolean flag) {
		return mainMenuBar.isBackgroundMode();
	}

	/**
	 * The new application takes id length - 1 of the grown array, and is also appended to the
	 * pallet if its desktop flag is set. The menu and the link icons are refreshed because link
	 * types come from the application list.
	 */
	public void addApplication(PinsetApplication application) {
		PinsetApplication[] applicationList = new PinsetApplication[this.application.length];
		for(int i = 0; i < this.application.length; i++) {
			applicationList[i] = this.application[i];
		}

		this.application = new PinsetApplication[this.application.length + 1];
		for(int i = 0; i < applicationList.length; i++) {
			this.application[i] = applicationList[i];
		}

		this.application[this.application.length - 1] = application;

		if(this.application[this.application.length - 1].desktop == true) {
			addPalletApplication(this.application.length - 1);
		}

		mainMenuBar.reloadApplicationMenu();
		reloadFileLink();
	}

	/**
	 * Ids after the removed one shift down by one, and so do their entries in
	 * palletApplicationID. Out-of-range ids are ignored.
	 */
	public void removeApplication(int id) {
		if(0 <= id && id < application.length) {
			// The pallet is rebuilt while the application array still uses the old ids, which
			// reloadPallet needs because it looks icons up through palletApplicationID.
			removePalletApplication(id);
			reloadPallet();

			for(int i = id; i < application.length - 1; i++) {
				application[i] = application[i + 1];
			}

			PinsetApplication[] applicationList = new PinsetApplication[application.length - 1];
			for(int i = 0; i < application.length - 1; i++) {
				applicationList[i] = application[i];
			}

			application = new PinsetApplication[application.length - 1];
			for(int i = 0; i < applicationList.length; i++) {
				application[i] = applicationList[i];
			}
			// Example: a pallet of [3, 1] with id 1 removed is [3] before this loop and [2] after
			// it, since application 3 has moved down to 2.
			for(int i = 0; i < palletApplicationID.length; i++) {
				if(palletApplicationID[i] > id) {
					palletApplicationID[i]--;
				}
			}

			applicationList = null;
			mainMenuBar.reloadApplicationMenu();

			displayPanel.format();
			// The ring is rebuilt after format so that its elements and the pallet icons are
			// requested again.
			reloadRing();
			reloadFileLink();
		}

	}

	/**
	 * Replaces the pallet with every application in id order. Desktop flags are not changed.
	 */
	public void addPalletApplication() {
		palletApplicationID = new int[application.length];
		for(int i = 0; i < palletApplicationID.length; i++) {
			palletApplicationID[i] = i;
		}
	}

	/**
	 * Empties the pallet without clearing the applications' desktop flags. The icons change only
	 * when reloadPallet runs.
	 */
	public void formatPalletApplication() {
		palletApplicationID = new int[0];
	}

	/**
	 * Appends a slot without checking whether the id is already on the pallet, marks the
	 * application as desktop, and leaves the icons to reloadPallet.
	 */
	public void addPalletApplication(int id) {
		int[] pallet = new int[palletApplicationID.length];
		for(int i = 0; i < palletApplicationID.length; i++) {
			pallet[i] = palletApplicationID[i];
		}

		palletApplicationID = new int[palletApplicationID.length + 1];
		for(int i = 0; i < pallet.length; i++) {
			palletApplicationID[i] = pallet[i];
		}
		palletApplicationID[palletApplicationID.length - 1] = id;

		application[id].desktop = true;
	}

	/**
	 * Removes the last slot that holds id, if there is one, and clears the application's desktop
	 * flag in either case.
	 */
	public void removePalletApplication(int id) {
		int index = -1;
		for(int i = 0; i < palletApplicationID.length; i++) {
			if(palletApplicationID[i] == id) {
				index = i;
			}
		}

		if(index != -1) {
			for(int i = index; i < palletApplicationID.length - 1; i++) {
				palletApplicationID[i] = palletApplicationID[i + 1];
			}

			int[] palletList = new int[palletApplicationID.length - 1];
			for(int i = 0; i < palletApplicationID.length - 1; i++) {
				palletList[i] = palletApplicationID[i];
			}

			palletApplicationID = new int[palletApplicationID.length - 1];
			for(int i = 0; i < palletList.length; i++) {
				palletApplicationID[i] = palletList[i];
			}

			palletList = null;
		}

		application[id].desktop = false;
	}

	public void reloadPallet() {
		// After displayPanel.format(), each slot gets a fresh icon placed by its cell: x = -width
		// + iconOffsetX + iconDx × column, and y = height / 2 + iconOffsetY - iconDy × row.
		displayPanel.format();

		applicationElement = new FixedSizeImageElement3DEG[palletApplicationID.length];
		numberOfApplication_TOTAL = palletApplicationID.length;

		for(int i = 0; i < palletApplicationID.length; i++) {
			applicationElement[i] = new FixedSizeImageElement3DEG(0, 0, -10, application[palletApplicationID[i]].image);
			applicationElement[i].setOffset(-width + iconOffsetX + iconDx * palletIndexToCell_x(i), height / 2
					+ iconOffsetY - iconDy * palletIndexToCell_y(i));
			screen.add(applicationElement[i]);
			screen.request(applicationElement[i]);
		}

		// Rows per column come from height - 40: a height of 500 gives 460 / 90 = 5 rows. Exactly
		// one full column counts as 1 column, otherwise slots / rows + 1, so 7 slots give 2
		// columns and 5 slots give 1.
		numberOfApplication_Y = (height + iconOffsetY - iconOffsetY - 40) / iconDy;
		if(palletApplicationID.length == numberOfApplication_Y) {
			numberOfApplication_X = 1;
		} else {
			numberOfApplication_X = (palletApplicationID.length / numberOfApplication_Y + 1);
		}

		// reloadRing requests the ring again together with the pallet icons built above.
		reloadRing();
		displayPanel.repaint3DRequest();
	}

	public void setImportMode(int importMode) {
		this.importMode = importMode;
	}

	public int getImportMode() {
		return importMode;
	}

	public PinsetApplication[] getApplication() {
		return application;
	}

	public void setApplication(PinsetApplication[] application) {
		this.application = application;
	}

	public File getTrashReserverDirectory() {
		return trashDirectory;
	}

	public String getLaunchPath() {
		return launchPath;
	}

	public String getHomeURLValue() {
		return log_homepage;
	}

	public void setHomeURLValue(String url) {
		log_homepage = url;
	}

	public String getWebBrowserValue() {
		return log_browser;
	}

	public void setWebBrowserValue(String path) {
		log_browser = path;
	}

	public String getWallpaperValue() {
		return log_screen_absolute;
	}

	public void setWallpaperValue(String path) {
		// Stores the canonical path when it can be resolved, otherwise the path as given. The
		// relative form is derived from whichever value was stored.
		File f = new File(path);
		try {
			log_screen_absolute = f.getCanonicalPath();
		} catch(IOException e) {
			log_screen_absolute = path;
		}
		log_screen_relative = getRelativePath(log_screen_absolute);
	}

	public int getCrystalRedValue() {
		return log_crystal_red;
	}

	public void setCrystalRedValue(int crystalRed) {
		this.log_crystal_red = crystalRed;
	}

	public int getCrystalGreenValue() {
		return log_crystal_green;
	}

	public void setCrystalGreenValue(int crystalGreen) {
		this.log_crystal_green = crystalGreen;
	}

	public int getCrystalBlueValue() {
		return log_crystal_blue;
	}

	public void setCrystalBlueValue(int crystalBlue) {
		this.log_crystal_blue = crystalBlue;
	}

	public int getCrystalAlphaValue() {
		return log_crystal_alpha;
	}

	public void setCrystalAlphaValue(int crystalAlpha) {
		this.log_crystal_alpha = crystalAlpha;
	}

	public String getRelativePath(String absolutePath) {
		// Backslashes become slashes on both sides, then the first match of the launch path is cut
		// out; replaceFirst reads that path as a regular expression. With launch path /opt/app,
		// /opt/app/img/a.jpg becomes /img/a.jpg and then ./img/a.jpg, while a path outside the
		// launch path keeps its text behind the same prefix.
		String relativePath = absolutePath.replaceAll("\\\\", "/").replaceFirst(launchPath.replaceAll("\\\\", "/"), "");
		if(relativePath.startsWith("/")) {
			relativePath = "." + relativePath;
		} else {
			relativePath = "./" + relativePath;
		}
		return relativePath;
	}

	public void stop() {
	}

	public static void main(String[] arg) {
		new PinsetOperatorKernel();
	}

	public PinsetOperatorSecurityManager pinsetOperatorSecurityManager;
	public boolean securityManageFrag = true;

	public PinsetOperatorKernel() {
		// The security manager is created before anything else; the generate methods and
		// windowClosing switch its exit permission.
		if(securityManageFrag) {
			pinsetOperatorSecurityManager = new PinsetOperatorSecurityManager();
		}

		addWindowListener(this);
		addKeyListener(this);

		setTitle("DIALOID");

		try {
			// A SecurityException from setting the close operation is ignored, which leaves the
			// frame's default close operation.
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		} catch(SecurityException e) {
		}

		directoryManager = new PinsetOperatorDirectoryManager();

		// With a null layout every component is placed by setBounds, and componentResized does
		// this again on each resize.
		setLayout(null);
		setBounds(0, 0, width, height);
		setVisible(false);

		classFileEngine = new ClassFileEngine();
		classFileEngine.setKernel(this);

		jarFileEngine = new JarFileEngine();
		jarFileEngine.setKernel(this);

		application = new PinsetApplication[0];

		displayPanel = new Realtime3DPanel();
		displayPanel.setBounds(0, 0, width, height);
		displayPanel.reSize();
		getContentPane().add(displayPanel);
		displayPanel.setLayout(null);


		setVisible(true);

		screen = displayPanel.getScreenSystem();
		screen.setMagnification(1);
		// The second call is the one that takes effect, leaving the screen background blue.
		displayPanel.setScreenBackground(Color.black);
		displayPanel.setScreenBackground(Color.blue);

		// setRing_NOREPAINT sets the world origin again once the ring radius is known.
		world = displayPanel.getWorldSystem();
		world.setOrigin(30, 0, -30);

		// The ring system is a child of the world, and it holds the ring entries, the central
		// cone, the flaps and three coloured lights. A single setAngle on it therefore turns all
		// of them together.
		ringSystem = new CoordinateSystem3DEG();
		ringSystem.setAngle(theta, phi, lambda);
		world.add(ringSystem);

		displayPanel.setProcessMode(Realtime3DPanel.SEMI_REALTIME_MODE);

		screen.setNearClipping(-3);
		screen.setScreenCenter(centerX, centerY);

		ClassLoader classLoader = getClass().getClassLoader();

		// Icons are loaded from the class path and all registered under MediaTracker ID 0, so
		// waitForID blocks until every one is ready. If that wait is interrupted, the constructor
		// returns with the frame only partly built.
		URL url = classLoader.getResource("fenrolio/system/icon_directory.png");
		directoryIconImage = Toolkit.getDefaultToolkit().getImage(url);
		url = classLoader.getResource("fenrolio/system/icon_unknown.png");
		unknownIconImage = Toolkit.getDefaultToolkit().getImage(url);
		url = classLoader.getResource("fenrolio/system/icon_gear.png");
		classFileIconImage = Toolkit.getDefaultToolkit().getImage(url);
		url = classLoader.getResource("fenrolio/system/icon_list.png");
		listIconImage = Toolkit.getDefaultToolkit().getImage(url);
		url = classLoader.getResource("fenrolio/system/return.png");
		returnIconImage = Toolkit.getDefaultToolkit().getImage(url);
		url = classLoader.getResource("fenrolio/system/return_on.png");
		returnOnImage = Toolkit.getDefaultToolkit().getImage(url);
		url = classLoader.getResource("fenrolio/system/browser_stay.png");
		browserStayImage = Toolkit.getDefaultToolkit().getImage(url);
		url = classLoader.getResource("fenrolio/system/browser_open.png");
		browserOpenImage = Toolkit.getDefaultToolkit().getImage(url);
		url = classLoader.getResource("fenrolio/system/browser_close.png");
		browserCloseImage = Toolkit.getDefaultToolkit().getImage(url);

		url = classLoader.getResource("fenrolio/system/select.png");
		iconButtonImage = Toolkit.getDefaultToolkit().getImage(url);
		url = classLoader.getResource("fenrolio/system/pointer.png");
		pointerImage = Toolkit.getDefaultToolkit().getImage(url);

		url = classLoader.getResource("fenrolio/system/shaft.png");
		sidebarImage = Toolkit.getDefaultToolkit().getImage(url);
		MediaTracker mediatracker = new MediaTracker(this);
		mediatracker.addImage(directoryIconImage, 0);
		mediatracker.addImage(browserStayImage, 0);
		mediatracker.addImage(browserCloseImage, 0);
		mediatracker.addImage(browserOpenImage, 0);
		mediatracker.addImage(unknownIconImage, 0);
		mediatracker.addImage(classFileIconImage, 0);

		mediatracker.addImage(listIconImage, 0);
		mediatracker.addImage(returnIconImage, 0);
		mediatracker.addImage(returnOnImage, 0);
		mediatracker.addImage(sidebarImage, 0);

		mediatracker.addImage(iconButtonImage, 0);
		mediatracker.addImage(pointerImage, 0);

		try {
			mediatracker.waitForID(0);
		} catch(InterruptedException e) {
			return;
		}

		// The menu bar must exist before loadLogFile runs, because loadLogFile sets its background
		// mode.
		mainMenuBar = new PinsetOperatorMenuBar(this);
		loadLogFile();
		// The menu bar is labelled in the default language before LANGUAGE= is read.
		if(language == LANGUAGE_JAPANESE) {
			mainMenuBar.setJapanese();
		}
		setJMenuBar(mainMenuBar);

		mainMenuBar.addBrowserListener(this);

		// The start directory falls back from the saved absolute path to the saved relative path,
		// and then to the launch directory.
		currentDirectory = new File(log_lastdirectory_absolute);
		if(!currentDirectory.exists()) {
			currentDirectory = new File(log_lastdirectory_relative);
		}
		if(!currentDirectory.exists()) {
			currentDirectory = new File(launchPath);
		}
		directoryManager.setCurrentDirectory(currentDirectory);

		// The wallpaper falls back in the same way: absolute path, relative path, then
		// defaultScreen.jpg. loadScreenImage itself falls back further, to a class-path image and
		// finally to a gradient.
		File screenFile = new File(log_screen_absolute);

		try {
			loadScreenImage(log_screen_absolute);
		} catch(NullPointerException e) {
		}
		if(!screenFile.exists()) {
			screenFile = new File(log_screen_relative);
			try {
				loadScreenImage(log_screen_relative);
			} catch(NullPointerException e) {
			}
		}
		if(!screenFile.exists()) {
			try {
				loadScreenImage("defaultScreen.jpg");
			} catch(NullPointerException e) {
			}
		}


		// Cursor-bound elements start parked at offset 10000, 10000, off screen, until a hover or
		// drag moves them into view.
		iconButtonElement = new FixedSizeImageElement3DEG(0, 0, -5.1, iconButtonImage);
		iconButtonElement.setOffset(10000, 10000);
		screen.add(iconButtonElement);

		pointerElement = new FixedSizeImageElement3DEG(0, 0, -5.1, pointerImage);
		pointerElement.setOffset(10000, 10000);
		screen.add(pointerElement);

		dragAndDropElement = new FixedSizeImageElement3DEG(0, 0, -4.7, iconButtonImage);
		dragAndDropElement.setOffset(10000, 10000);
		screen.add(dragAndDropElement);

		// Once setRing_NOREPAINT has put the world origin's x at worldOffsetX, the -worldOffsetX
		// in these labels cancels it, so their net x is the small constant.
		returnIconElement = new FixedSizeImageElement3DEG(1 - worldOffsetX, 0, 0, returnIconImage);
		returnIconElement.setOffset(0, 120);

		returnPathElement = new FixedSizeStringElement3DEG(4 - worldOffsetX, 0.0, 0.0, "" + currentDirectory,
				new Font("DIALOG", Font.BOLD, 24), Color.lightGray);
		returnPathShadowElement = new FixedSizeStringElement3DEG(4 - 0.1 - worldOffsetX, -0.1, -0.1, "" + currentDirectory,
				new Font("DIALOG", Font.BOLD, 24), Color.black);
		zElement = new FixedSizeStringElement3DEG(4 - worldOffsetX, 0.0, 0.0, "DEPTH = 0 M", new Font("DIALOG", Font.PLAIN, 11),
				Color.white);
		zElement.setOffset(-5.0, -27.0);
		sidebarElement = new FixedSizeImageElement3DEG(0.5 - worldOffsetX, 0.0, -3.0, sidebarImage);
		sidebarElement.setOffset(0, 77);
		// Each time the ring is built, the cone's radius and height are reset to 0.9 of the ring
		// radius.
		centralBarModel = new ConeModel3DEG(7, 1);
		centralBarModel.setHeight(14);
		centralBarModel.setRadius(14);
		centralBarModel.setColor(new Color(log_crystal_red, log_crystal_green, log_crystal_blue, log_crystal_alpha));
		centralBarModel.rotX(Math.PI);

		// Three identical flaps, turned about Z by 0, 2π/3 and 4π/3, spread evenly 120° apart
		// around the centre.
		centralFlapModel1 = new BoxModel3DEG(5, 0.3, 4, 0.3, 2.5, Color.black);
		centralFlapModel1.rotY(Math.PI / 2);
		centralFlapModel1.move(8, 0, -14);
		ringSystem.add(centralFlapModel1);
		centralFlapModel2 = new BoxModel3DEG(5, 0.3, 4, 0.3, 2.5, Color.black);
		centralFlapModel2.rotY(Math.PI / 2);
		centralFlapModel2.move(8, 0, -14);
		centralFlapModel2.rotZ(2 * Math.PI / 3);
		ringSystem.add(centralFlapModel2);
		centralFlapModel3 = new BoxModel3DEG(5, 0.3, 4, 0.3, 2.5, Color.black);
		centralFlapModel3.rotY(Math.PI / 2);
		centralFlapModel3.move(8, 0, -14);
		centralFlapModel3.rotZ(Math.PI * 4 / 3);
		ringSystem.add(centralFlapModel3);

		// Lights 2 and 3 are placed at 120° and 240° from light 1, then all three turn a further
		// 0.8 rad. Because they sit in the ring system they turn with the ring, while the sun
		// stays fixed in the world.
		light1 = new PointLightElement3DEG(1000, 0, -1000, 0.4, Color.magenta);
		light2 = new PointLightElement3DEG(1000, 0, -1000, 0.4, Color.cyan);
		light3 = new PointLightElement3DEG(1000, 0, 1000, 0.2, Color.white);

		light2.rotZ(2 * Math.PI / 3);
		light3.rotZ(Math.PI * 4 / 3);
		light1.rotZ(0.8);
		light2.rotZ(0.8);
		light3.rotZ(0.8);
		sun = new PointLightElement3DEG(1000, 1000, 1000, 0.2, Color.white);

		ringSystem.add(centralBarModel);

		world.add(returnIconElement);
		world.add(returnPathElement);
		world.add(returnPathShadowElement);
		world.add(zElement);
		world.add(sidebarElement);

		ringSystem.add(light1);
		ringSystem.add(light2);
		ringSystem.add(light3);

		world.add(sun);


		// Links read from the setting file were stored without being placed; this call positions
		// them and writes the DEPTH label.
		setDesktopSphereOffset(desktopSphereOffsetX, desktopSphereOffsetY, desktopSphereOffsetZ);
		// The panel's own mouse handling is removed and replaced by this frame's handlers.
		displayPanel.removeMouseListener(displayPanel);
		displayPanel.removeMouseMotionListener(displayPanel);

		displayPanel.addMouseListener(this);
		displayPanel.addMouseMotionListener(this);
		displayPanel.addMouseWheelListener(this);
		addComponentListener(this);

		displayPanel.setFrameRate(frameRate);

		// Menu item labels double as the action commands that actionPerformed matches. The Cancel
		// items have no listener, so choosing one only closes the menu.
		applicationRightClickMenu = new JPopupMenu();
		JMenuItem item;
		item = new JMenuItem("Property and settings");
		item.addActionListener(this);
		applicationRightClickMenu.add(item);
		item = new JMenuItem("Uninstall");
		item.addActionListener(this);
		applicationRightClickMenu.add(item);
		applicationRightClickMenu.add(new JMenuItem("Cancel"));

		fileRightClickMenu = new JPopupMenu();
		item = new JMenuItem("Copy");
		item.addActionListener(this);
		fileRightClickMenu.add(item);
		item = new JMenuItem("Paste");
		item.addActionListener(this);
		fileRightClickMenu.add(item);
		item = new JMenuItem("Rename");
		item.addActionListener(this);
		fileRightClickMenu.add(item);
		item = new JMenuItem("Delete");
		item.addActionListener(this);
		fileRightClickMenu.add(item);
		item = new JMenuItem("Make File");
		item.addActionListener(this);
		fileRightClickMenu.add(item);
		item = new JMenuItem("Make Directory");
		item.addActionListener(this);
		fileRightClickMenu.add(item);
		fileRightClickMenu.add(new JMenuItem("Cancel"));

		fileLinkRightClickMenu = new JPopupMenu();
		item = new JMenuItem("Location");
		item.addActionListener(this);
		fileLinkRightClickMenu.add(item);
		item = new JMenuItem("Delete ( desktop link )");
		item.addActionListener(this);
		fileLinkRightClickMenu.add(item);
		fileLinkRightClickMenu.add(new JMenuItem("Cancel"));

		blankRightClickMenu = new JPopupMenu();
		item = new JMenuItem("Paste");
		item.addActionListener(this);
		blankRightClickMenu.add(item);
		item = new JMenuItem("Make File");
		item.addActionListener(this);
		blankRightClickMenu.add(item);
		item = new JMenuItem("Make Directory");
		item.addActionListener(this);
		blankRightClickMenu.add(item);
		blankRightClickMenu.add(new JMenuItem("Cancel"));

		// The trash directory is created under the launch path when it is missing.
		trashDirectory = new File(trashPath);

		if(!trashDirectory.exists()) {
			trashDirectory.mkdir();
		}
		// Maximising resizes the frame. componentResized wraps its steps that need objects built
		// further down in NullPointerException catches.
		setExtendedState(JFrame.MAXIMIZED_BOTH);

		applicationMenu = new PinsetOperatorApplicationMenu(this);

		fileMenu = new PinsetOperatorFileMenu(this);
		fileMenu.addBrowserListener(this);

		// The threads and windows used by the handlers and repaint helpers are created before the
		// first ring load.
		mainThread = new PinsetOperatorMainThread(this);
		subThread = new PinsetOperatorSubThread(this);
		statusDisplayWindow = new PinsetOperatorStatusDisplayWindow(this);
		fileReserveWindow = new PinsetOperatorFileReserveWindow(this);
		fileReserveWindow.addBrowserListener(this);
		copyTargetFiles = new File[0];

		// The listener list starts empty here, and addBrowserListener and removeBrowserListener
		// copy from it.
		browsable = new PinsetOperatorBrowsable[0];

		componentListenerEnabled = true;
		// The ring is loaded and projected once so that hit boxes exist before the first mouse
		// event.
		reloadRing();
		transformVertexVectors();

		displayPanel.wait(100);
		subThread.browserOpenAnimation();

	}

	/**
	 * Waits the given number of milliseconds, then polls every 10 ms until the screen is idle, and
	 * repaints only if no sub-thread animation is running. Before subThread exists, the
	 * NullPointerException path repaints without that check.
	 */
	public void delayedRepaint(int mode) {
		displayPanel.wait(mode);
		while(screen.isBusy() == true) {
			displayPanel.wait(10);
		}

		try {
			if(subThread.isAnimating() == false) {
				displayPanel.repaint3D();
			}
		} catch(NullPointerException e) {
			displayPanel.repaint3D();
		}
	}

	/**
	 * Waits for the screen to go idle, repaints, then pauses for mode ms. While an animation runs
	 * it neither repaints nor pauses.
	 */
	public void repaintAndDelay(int mode) {
		while(screen.isBusy() == true) {
			displayPanel.wait(5);
		}

		try {
			if(subThread.isAnimating() == false) {
				displayPanel.repaint3D();
				displayPanel.wait(mode);
			}
		} catch(NullPointerException e) {
			displayPanel.repaint3D();
			displayPanel.wait(mode);
		}
	}

	public void reloadMenuBar() {
	}

	/**
	 * Compares by object identity, not by path, so only the File instance held by a link matches.
	 */
	public boolean isFileLink(File file) {
		if(links == null) {
			return false;
		}
		if(links.length == 0) {
			return false;
		}

		for(int i = 0; i < links.length; i++) {
			if(links[i].getFile() == file) {
				return true;
			}
		}
		return false;
	}

	public void removeFileLink(File file) {
		int unnecessaryIndex = 0;

		// The link is found by identity. Everything after it shifts down one slot in all five
		// parallel arrays, which are then copied into arrays one element shorter.
		for(int i = 0; i < links.length; i++) {
			if(links[i].getFile() == file) {
				unnecessaryIndex = i;
				break;
			}
		}

		for(int i = unnecessaryIndex; i < links.length - 1; i++) {
			links[i] = links[i + 1];
			linkStringElements[i] = linkStringElements[i + 1];
			linkStringShadowElements[i] = linkStringShadowElements[i + 1];
			linkImageElements[i] = linkImageElements[i + 1];
			linkTypes[i] = linkTypes[i + 1];
		}

		PinsetFileLink[] oldLinks = new PinsetFileLink[links.length];
		StringElement3DEG[] oldStringElements = new StringElement3DEG[links.length];
		StringElement3DEG[] oldStringShadowElements = new StringElement3DEG[links.length];
		ImageElement3DEG[] oldImageElements = new ImageElement3DEG[links.length];
		int[] oldTypes = new int[links.length];

		for(int i = 0; i < links.length; i++) {
			oldLinks[i] = links[i];
			oldStringElements[i] = linkStringElements[i];
			oldStringShadowElements[i] = linkStringShadowElements[i];
			oldImageElements[i] = linkImageElements[i];
			oldTypes[i] = linkTypes[i];
		}

		int newLength = links.length - 1;
		links = new PinsetFileLink[newLength];
		linkStringElements = new StringElement3DEG[newLength];
		linkStringShadowElements = new StringElement3DEG[newLength];
		linkImageElements = new ImageElement3DEG[newLength];
		linkTypes = new int[newLength];

		for(int i = 0; i < newLength; i++) {
			links[i] = oldLinks[i];
			linkStringElements[i] = oldStringElements[i];
			linkStringShadowElements[i] = oldStringShadowElements[i];
			linkImageElements[i] = oldImageElements[i];
			linkTypes[i] = oldTypes[i];
		}

		oldLinks = null;
		oldStringElements = null;
		oldStringShadowElements = null;
		oldImageElements = null;
		oldTypes = null;

		// setRing rebuilds the draw requests, so the removed link's elements are no longer
		// requested; any link drag is ended as well.
		setRing();
		delayedRepaint(50);
		linkDragging = false;
		dragAndDropFrag = false;
	}

	public void reloadFileLink() {
		// Recomputes each link's type, icon and label from the current application list. A root
		// such as a drive has an empty name, so its path is shown instead. With no links, the
		// loop's NullPointerException is caught.
		try {
			for(int i = 0; i < links.length; i++) {
				linkTypes[i] = getPreferredType(links[i].getFile());
				linkImageElements[i].setImage(getPreferredImage(links[i].getFile()));
				linkStringElements[i].setString(links[i].getFile().getName());
				linkStringShadowElements[i].setString(links[i].getFile().getName());
				if(links[i].getFile().getName().equals("")) {
					linkStringElements[i].setString(links[i].getFile().getPath());
					linkStringShadowElements[i].setString(links[i].getFile().getPath());
				}
			}
		} catch(NullPointerException e) {
		}
	}

	private Font linkFont = new Font("DIALOG", Font.PLAIN, 11);

	public void addFileLink(File file, int newLinkX, int newLinkY) {
		// Adds a link dropped at a screen pixel. The pixel is cast back into the world at the
		// default link depth, and the stored Z is taken relative to the current desktop offset so
		// the link appears exactly where it was dropped.
		int preferredType = getPreferredType(file);
		Image preferredImage = getPreferredImage(file);
		PinsetFileLink[] oldLinks;
		StringElement3DEG[] oldStringElements;
		StringElement3DEG[] oldStringShadowElements;
		ImageElement3DEG[] oldImageElements;
		int[] oldTypes;

		if(links != null) {
			oldLinks = new PinsetFileLink[links.length];
			oldStringElements = new StringElement3DEG[links.length];
			oldStringShadowElements = new StringElement3DEG[links.length];
			oldImageElements = new ImageElement3DEG[links.length];
			oldTypes = new int[links.length];

			for(int i = 0; i < links.length; i++) {
				oldLinks[i] = links[i];
				oldStringElements[i] = linkStringElements[i];
				oldStringShadowElements[i] = linkStringShadowElements[i];
				oldImageElements[i] = linkImageElements[i];
				oldTypes[i] = linkTypes[i];
			}

			links = new PinsetFileLink[links.length + 1];
			linkStringElements = new StringElement3DEG[links.length + 1];
			linkStringShadowElements = new StringElement3DEG[links.length + 1];
			linkImageElements = new ImageElement3DEG[links.length + 1];
			linkTypes = new int[links.length + 1];
			for(int i = 0; i < links.length - 1; i++) {
				links[i] = oldLinks[i];
				linkStringElements[i] = oldStringElements[i];
				linkStringShadowElements[i] = oldStringShadowElements[i];
				linkImageElements[i] = oldImageElements[i];
				linkTypes[i] = oldTypes[i];
			}
		} else {
			links = new PinsetFileLink[1];
			linkStringElements = new StringElement3DEG[1];
			linkStringShadowElements = new StringElement3DEG[1];
			linkImageElements = new ImageElement3DEG[1];
			linkTypes = new int[1];
		}

		double newLinkZ = fileLinkDefaultZ;

		double rayedX = screen.getReverseProjectedX(newLinkX, newLinkZ);
		double rayedY = screen.getReverseProjectedY(newLinkY, newLinkZ);

		PinsetFileLink pinsetFileLink = new PinsetFileLink();
		pinsetFileLink.setFile(file);
		pinsetFileLink.setVertex(rayedX, rayedY, newLinkZ - desktopSphereOffsetZ);
		pinsetFileLink.setSize(fileLinkIconSize, fileLinkIconSize);
		links[links.length - 1] = pinsetFileLink;

		// The label sits slightly left of and below the icon. The black shadow copy is offset a
		// little further and placed 0.002 deeper, so it is drawn behind the white text.
		linkStringElements[links.length - 1] = new StringElement3DEG(rayedX - 0.07, rayedY - 0.08, newLinkZ, file.getName(),
				linkFont, Color.white);
		linkStringElements[links.length - 1].setSize(1.2);
		linkStringShadowElements[links.length - 1] = new StringElement3DEG(rayedX - 0.072, rayedY - 0.082, newLinkZ - 0.002,
				file.getName(), linkFont, Color.black);
		linkStringShadowElements[links.length - 1].setSize(1.2);
		if(links[links.length - 1].getFile().getName().equals("")) {
			linkStringElements[links.length - 1].setString(links[links.length - 1].getFile().getPath());
			linkStringShadowElements[links.length - 1].setString(links[links.length - 1].getFile().getPath());
		}
		linkImageElements[links.length - 1] = new ImageElement3DEG(rayedX, rayedY, newLinkZ, preferredImage, fileLinkIconSize,
				fileLinkIconSize);
		linkImageElements[links.length - 1].setOffset(fileLinkIconSize * 0.5, fileLinkIconSize * 0.5);
		linkTypes[links.length - 1] = preferredType;

		screen.add(linkStringElements[links.length - 1]);
		screen.add(linkStringShadowElements[links.length - 1]);
		screen.add(linkImageElements[links.length - 1]);


		oldLinks = null;
		oldStringElements = null;
		oldStringShadowElements = null;
		oldImageElements = null;
		oldTypes = null;

		// Repositions every link, the new one included, for the current offset.
		setDesktopSphereOffset(desktopSphereOffsetX, desktopSphereOffsetY, desktopSphereOffsetZ);
	}

	public void addFileLink(File file, double newLinkX, double newLinkY, double newLinkZ) {
		// Adds a link at stored coordinates, such as those read from the setting file. Nothing is
		// re-projected or repositioned here, so the caller has to run setDesktopSphereOffset
		// afterwards, as the constructor does.
		int preferredType = getPreferredType(file);
		Image preferredImage = getPreferredImage(file);
		PinsetFileLink[] oldLinks;
		StringElement3DEG[] oldStringElements;
		StringElement3DEG[] oldStringShadowElements;
		ImageElement3DEG[] oldImageElements;
		int[] oldTypes;

		if(links != null) {
			oldLinks = new PinsetFileLink[links.length];
			oldStringElements = new StringElement3DEG[links.length];
			oldStringShadowElements = new StringElement3DEG[links.length];
			oldImageElements = new ImageElement3DEG[links.length];
			oldTypes = new int[links.length];

			for(int i = 0; i < links.length; i++) {
				oldLinks[i] = links[i];
				oldStringElements[i] = linkStringElements[i];
				oldStringShadowElements[i] = linkStringShadowElements[i];
				oldImageElements[i] = linkImageElements[i];
				oldTypes[i] = linkTypes[i];
			}

			links = new PinsetFileLink[links.length + 1];
			linkStringElements = new StringElement3DEG[links.length + 1];
			linkStringShadowElements = new StringElement3DEG[links.length + 1];
			linkImageElements = new ImageElement3DEG[links.length + 1];
			linkTypes = new int[links.length + 1];
			for(int i = 0; i < links.length - 1; i++) {
				links[i] = oldLinks[i];
				linkStringElements[i] = oldStringElements[i];
				linkStringShadowElements[i] = oldStringShadowElements[i];
				linkImageElements[i] = oldImageElements[i];
				linkTypes[i] = oldTypes[i];
			}
		} else {
			links = new PinsetFileLink[1];
			linkStringElements = new StringElement3DEG[1];
			linkStringShadowElements = new StringElement3DEG[1];
			linkImageElements = new ImageElement3DEG[1];
			linkTypes = new int[1];
		}

		PinsetFileLink pinsetFileLink = new PinsetFileLink();
		pinsetFileLink.setFile(file);
		pinsetFileLink.setVertex(newLinkX, newLinkY, newLinkZ);
		pinsetFileLink.setSize(fileLinkIconSize, fileLinkIconSize);
		links[links.length - 1] = pinsetFileLink;

		linkStringElements[links.length - 1] = new StringElement3DEG(newLinkX - 0.07, newLinkY - 0.08, newLinkZ,
				file.getName(), linkFont, Color.white);
		linkStringElements[links.length - 1].setSize(1.2);
		linkStringShadowElements[links.length - 1] = new StringElement3DEG(newLinkX - 0.072, newLinkY - 0.082, newLinkZ
				- 0.002, file.getName(), linkFont, Color.black);
		linkStringShadowElements[links.length - 1].setSize(1.2);
		linkImageElements[links.length - 1] = new ImageElement3DEG(newLinkX, newLinkY, newLinkZ, preferredImage,
				fileLinkIconSize, fileLinkIconSize);
		linkImageElements[links.length - 1].setOffset(fileLinkIconSize * 0.5, fileLinkIconSize * 0.5);
		linkTypes[links.length - 1] = preferredType;

		screen.add(linkStringElements[links.length - 1]);
		screen.add(linkStringShadowElements[links.length - 1]);
		screen.add(linkImageElements[links.length - 1]);

		oldLinks = null;
		oldStringElements = null;
		oldStringShadowElements = null;
		oldImageElements = null;
		oldTypes = null;
	}

	public void setDesktopSphereOffset(double offsetX, double offsetY, double offsetZ) {
		// Each link is shown at its stored position plus the offset, with an extra x shift of
		// -0.47 × ((z + 37) + offsetZ). Example: a stored z of -37 with offset -10 is shown at -47
		// and shifted 4.7 in x. A link whose shown z falls outside (-300, -20) is parked at 10000
		// and cannot be hit.
		desktopSphereOffsetX = offsetX;
		desktopSphereOffsetY = offsetY;
		desktopSphereOffsetZ = offsetZ;

		if(links != null) {
			for(int i = 0; i < links.length; i++) {
				double x = links[i].getX();
				double y = links[i].getY();
				double z = links[i].getZ();
				double plusOffset = -0.47 * ((z - fileLinkDefaultZ) + desktopSphereOffsetZ);
				if(-300 < z + desktopSphereOffsetZ && z + desktopSphereOffsetZ < -20) {
					links[i].setJudgementVertex(x + desktopSphereOffsetX + plusOffset, y + desktopSphereOffsetY, z
							+ desktopSphereOffsetZ);
					linkStringElements[i].setVertex(x + desktopSphereOffsetX + plusOffset - 0.7, y + desktopSphereOffsetY - 1,
							z + desktopSphereOffsetZ);
					linkStringShadowElements[i].setVertex(x + desktopSphereOffsetX + plusOffset - 0.7, y + desktopSphereOffsetY
							- 1, z - 0.001 + desktopSphereOffsetZ);
					linkStringShadowElements[i].setOffset(-0.02, -0.03);
					linkImageElements[i].setVertex(x + desktopSphereOffsetX + plusOffset, y + desktopSphereOffsetY, z
							+ desktopSphereOffsetZ);
				} else {
					links[i].setJudgementVertex(10000, 10000, 10000);
					linkStringElements[i].setVertex(10000, 10000, 10000);
					linkStringShadowElements[i].setVertex(10000, 10000, 10000);
					linkStringShadowElements[i].setVertex(10000, 10000, 10000);
					linkImageElements[i].setVertex(10000, 10000, 10000);
				}
			}
		}

		// The depth label shows the offset truncated to an integer.
		zElement.setString("DEPTH = " + (int) desktopSphereOffsetZ + " M");
		displayPanel.repaint3DRequest();
	}

	public int getOnCursorFileLink(int mouseX, int mouseY) {
		// Among the links under the cursor, the one with the largest judgement Z wins, and the
		// first one on a tie. Returns -1 when no link is under the cursor or there are no links.
		boolean onCursorFlag = false;
		int onCursorLinkCursor = -1;
		double judgementZ = -10000;
		double z;

		if(links != null) {

			for(int i = 0; i < links.length; i++) {
				if(links[i].onCursor(mouseX, mouseY, screen) == true) {
					onCursorFlag = true;

					z = links[i].getJudgementZ();
					if(judgementZ < z) {
						judgementZ = z;
						onCursorLinkCursor = i;
					}
				}
			}

			if(onCursorFlag == true) {
				return onCursorLinkCursor;
			}
		}
		return -1;

	}

	public String getWebBrowser() {
		return log_browser;
	}

	public String getCommandInterface() {
		return log_command;
	}

	public String getHomePage() {
		return log_homepage;
	}

	public String getBackScreen() {
		return getWallpaperValue();
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
		displayPanel.setFrameRate(frameRate);
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
		displayPanel.setFrameRate(frameRate);
	}

	public void setWebBrowser(String path) {
		log_browser = path;
	}

	public void setCommandInterface(String path) {
		log_command = path;
	}

	public void setHomePage(String path) {
		log_homepage = path;
	}

	public void setBackScreen(String path) {
		setWallpaperValue(path);
	}

	/**
	 * Reads key=value lines. A line is split on every '=', so values that contain '=' lose
	 * everything after the second part. Unparsable numbers keep their defaults. The mainMenuBar
	 * must already exist when this runs. The applications read are loaded after the last line, then
	 * the pallet is put back in its saved order.
	 */
	public void loadLogFile() {
		if(new File("dialoid_setting.txt").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader("dialoid_setting.txt"));
				String line;
				String[] log;
				ArrayList<PinsetApplication> applications = new ArrayList<PinsetApplication>();
				// The new id of each saved application, or -1 for a skipped one, indexed by saved id.
				ArrayList<Integer> loadedID = new ArrayList<Integer>();
				ArrayList<Integer> pallet = new ArrayList<Integer>();

				while((line = br.readLine()) != null) {
					// split drops trailing empty strings, so a line such as KEY= yields one piece.
					// Every branch checks log.length != 1 before it reads the value.
					log = line.split("=");

					if(log[0].equals("FRAME_RATE")) {
						if(log.length != 1) {
							try {
								frameRate = Double.parseDouble(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}

					if(log[0].equals("LANGUAGE")) {
						if(log.length != 1) {
							if(log[1].equals("ENGLISH")) {
								language = LANGUAGE_ENGLISH;
							}
							if(log[1].equals("JAPANESE")) {
								language = LANGUAGE_JAPANESE;
							}
						}
					}

					if(log[0].equals("BACK_GROUND_MODE")) {
						if(log.length != 1) {
							if(log[1].equals("ON")) {
								mainMenuBar.setBackgroundMode(true);
							}
							if(log[1].equals("OFF")) {
								mainMenuBar.setBackgroundMode(false);
							}
						}
					}

					if(log[0].equals("SPRING_RATE_VERTICAL")) {
						if(log.length != 1) {
							try {
								springRate_vertical = Double.parseDouble(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}
					if(log[0].equals("SPRING_RATE_LEVEL")) {
						if(log.length != 1) {
							try {
								springRate_level = Double.parseDouble(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}
					if(log[0].equals("SPRING_RATE_CENTER")) {
						if(log.length != 1) {
							try {
								springRate_center = Double.parseDouble(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}
					if(log[0].equals("SPRING_FRICTION")) {
						if(log.length != 1) {
							try {
								springFriction = Double.parseDouble(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}
					if(log[0].equals("SPRING_STRENGTH")) {
						if(log.length != 1) {
							try {
								springStrength = Double.parseDouble(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}
					if(log[0].equals("CRYSTAL_RED")) {
						if(log.length != 1) {
							try {
								log_crystal_red = Integer.parseInt(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}
					if(log[0].equals("CRYSTAL_GREEN")) {
						if(log.length != 1) {
							try {
								log_crystal_green = Integer.parseInt(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}
					if(log[0].equals("CRYSTAL_BLUE")) {
						if(log.length != 1) {
							try {
								log_crystal_blue = Integer.parseInt(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}
					if(log[0].equals("CRYSTAL_ALPHA")) {
						if(log.length != 1) {
							try {
								log_crystal_alpha = Integer.parseInt(log[1]);
							} catch(NumberFormatException e) {
							}
						}
					}
					if(log[0].equals("BACKSCREEN")) {
						if(log.length != 1) {
							// BACKSCREEN holds absolute;relative. A value without ';' serves as
							// both.
							String[] backscreenLog = log[1].split(";");
							log_screen_absolute = backscreenLog[0];
							if(2 <= backscreenLog.length) {
								log_screen_relative = backscreenLog[1];
							} else {
								log_screen_relative = backscreenLog[0];
							}
						}
					}
					if(log[0].equals("SHELL")) {
						if(log.length != 1) {
							log_shell = log[1];
						}
					}
					if(log[0].equals("BROWSER")) {
						if(log.length != 1) {
							log_browser = log[1];
						}
					}
					if(log[0].equals("HOMEPAGE")) {
						if(log.length != 1) {
							log_homepage = log[1];
						}
					}
					if(log[0].equals("IMPORTMODE")) {
						if(log.length != 1) {
							if(log[1].equals("CUSTOM")) {
								importMode = IMPORT_MODE_CUSTOM;
							} else if(log[1].equals("FULL")) {
								importMode = IMPORT_MODE_FULL;
							}
						}
					}
					if(log[0].equals("LASTDIRECTORY")) {
						if(log.length != 1) {
							// LASTDIRECTORY is read as absolute;relative, the form that
							// saveSettingFile writes.
							String[] directoryLog = log[1].split(";");
							log_lastdirectory_absolute = directoryLog[0];
							log_lastdirectory_relative = directoryLog[1];
						}
					}
					// DESKTOPFILE holds absolute;relative;x;y;z. The numbers are parsed in order,
					// so a bad y keeps the parsed x and leaves y and z at 0. The link is added
					// only if one of the two paths exists, and the absolute path is tried first.
					if(log[0].equals("DESKTOPFILE")) {
						if(log.length != 1) {
							String[] desktopLinkLog = log[1].split(";");
							File absoluteFile = new File(desktopLinkLog[0]);
							File relativeFile = new File(desktopLinkLog[1]);
							double positionX = 0;
							double positionY = 0;
							double positionZ = 0;

							try {
								positionX = Double.parseDouble(desktopLinkLog[2]);
								positionY = Double.parseDouble(desktopLinkLog[3]);
								positionZ = Double.parseDouble(desktopLinkLog[4]);
							} catch(NumberFormatException e) {
							}

							if(absoluteFile.exists()) {
								addFileLink(absoluteFile, positionX, positionY, positionZ);
							} else if(relativeFile.exists()) {
								addFileLink(relativeFile, positionX, positionY, positionZ);
							}
						}
					}
					if(log[0].equals("APPLICATION")) {
						if(log.length != 1) {
							// The fields saveSettingFile writes: name, info, core, image and file image
							// paths (absolute then relative, the absolute one used when it exists),
							// extensions ending in '/', arguments ending in ' ', category, command and
							// the desktop flag. Entries blanked to NULLTYPE are skipped.
							String[] applicationLog = log[1].split(";", -1);
							// Every APPLICATION line adds a slot here, including a skipped one.
							// Example: saved entries NULLTYPE, A and B give [-1, 0, 1], so
							// PALLET=0>2 puts B, now id 1, into slot 0.
							loadedID.add(-1);
							// The -1 limit keeps trailing empty fields, so an empty command still
							// counts toward the 13 fields required.
							if(13 <= applicationLog.length && !applicationLog[0].equals("NULLTYPE")) {
								PinsetApplication pinsetApplication = new PinsetApplication();
								pinsetApplication.name = applicationLog[0];
								pinsetApplication.info = applicationLog[1];
								try {
									pinsetApplication.loadCore(new File(applicationLog[2]).exists() ? applicationLog[2]
											: applicationLog[3]);
								} catch(MalformedURLException e) {
								}
								pinsetApplication.loadApplicationImage(new File(applicationLog[4]).exists() ? applicationLog[4]
										: applicationLog[5]);
								pinsetApplication.loadFileImage(new File(applicationLog[6]).exists() ? applicationLog[6]
										: applicationLog[7]);
								// Because split drops trailing empty strings, the saved value
								// txt/log/ gives txt and log, and "a b " gives a and b.
								pinsetApplication.extention = applicationLog[8].split("/");
								pinsetApplication.args = applicationLog[9].split(" ");
								pinsetApplication.category = applicationLog[10];
								pinsetApplication.command = applicationLog[11];
								pinsetApplication.desktop = Boolean.parseBoolean(applicationLog[12]);
								loadedID.set(loadedID.size() - 1, applications.size());
								applications.add(pinsetApplication);
							}
						}
					}
					if(log[0].equals("PALLET")) {
						if(log.length != 1) {
							// slot>id; the lines come in slot order.
							try {
								// Only the id after '>' is kept, and the slot order is simply the
								// line order. Lines that do not parse are skipped.
								pallet.add(Integer.parseInt(log[1].split(">")[1]));
							} catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
							}
						}
					}
				}

				// Applications are added in load order, and those with the desktop flag are
				// appended to the pallet. When PALLET lines exist, the pallet is then cleared and
				// refilled in the saved order, skipping ids that map to no loaded application; the
				// empty loadApplication call rebuilds the icons.
				loadApplication(applications.toArray(new PinsetApplication[0]));
				if(!pallet.isEmpty()) {
					formatPalletApplication();
					for(int i = 0; i < pallet.size(); i++) {
						if(0 <= pallet.get(i) && pallet.get(i) < loadedID.size() && loadedID.get(pallet.get(i)) != -1) {
							addPalletApplication(loadedID.get(pallet.get(i)));
						}
					}
					loadApplication(new PinsetApplication[0]);
				}

			} catch(FileNotFoundException e) {
			} catch(IOException e) {
			}
		}
	}

	/**
	 * Writes the same keys that loadLogFile reads.
	 */
	public void saveSettingFile() {
		TSVVertexWriter tsvWriter = new TSVVertexWriter("dialoid_setting.txt");

		// Section marks and blank lines match no key, so loadLogFile passes over them.
		tsvWriter.write("- SYSTEM -");
		// LANGUAGE and IMPORTMODE are written only for their two known values, which are the
		// values loadLogFile accepts.
		if(language == LANGUAGE_ENGLISH) {
			tsvWriter.write("LANGUAGE=ENGLISH");
		} else if(language == LANGUAGE_JAPANESE) {
			tsvWriter.write("LANGUAGE=JAPANESE");
		}
		if(mainMenuBar.isBackgroundMode()) {
			tsvWriter.write("BACK_GROUND_MODE=ON");
		} else {
			tsvWriter.write("BACK_GROUND_MODE=OFF");
		}

		tsvWriter.write("- DESKTOP -");
		tsvWriter.write("BACKSCREEN=" + log_screen_absolute + ";" + log_screen_relative);
		tsvWriter.write("SPRING_RATE_VERTICAL=" + springRate_vertical);
		tsvWriter.write("SPRING_RATE_LEVEL=" + springRate_level);
		tsvWriter.write("SPRING_RATE_CENTER=" + springRate_center);
		tsvWriter.write("SPRING_FRICTION=" + springFriction);
		tsvWriter.write("SPRING_STRENGTH=" + springStrength);
		tsvWriter.write("CRYSTAL_RED=" + log_crystal_red);
		tsvWriter.write("CRYSTAL_GREEN=" + log_crystal_green);
		tsvWriter.write("CRYSTAL_BLUE=" + log_crystal_blue);
		tsvWriter.write("CRYSTAL_ALPHA=" + log_crystal_alpha);
		tsvWriter.write("");

		tsvWriter.write("- GRAPHICS -");
		tsvWriter.write("FRAME_RATE=" + displayPanel.getFrameRate());

		tsvWriter.write("- NATIVE INFORMATION -");
		tsvWriter.write("BROWSER=" + log_browser);

		tsvWriter.write("HOMEPAGE=" + log_homepage);

		tsvWriter.write("SHELL=" + log_shell);

		tsvWriter.write("");
		tsvWriter.write("- LOG -");
		tsvWriter.write("LASTDIRECTORY=" + log_lastdirectory_absolute + ";" + log_lastdirectory_relative);

		tsvWriter.write("");
		tsvWriter.write("- LAUNCH -");
		if(importMode == IMPORT_MODE_CUSTOM) {
			tsvWriter.write("IMPORTMODE=CUSTOM");
		} else if(importMode == IMPORT_MODE_FULL) {
			tsvWriter.write("IMPORTMODE=FULL");
		}

		tsvWriter.write("");
		tsvWriter.write("- APPLICATION -");
		for(int i = 0; i < application.length; i++) {
			// Relative paths are refreshed from the absolute ones before each entry is written.
			application[i].corePath_relative = getRelativePath(application[i].corePath_absolute);
			application[i].applicationImagePath_relative = getRelativePath(application[i].applicationImagePath_absolute);
			application[i].fileImagePath_relative = getRelativePath(application[i].fileImagePath_absolute);
			// Each list item ends with its separator, which splitting on load removes again: the
			// extensions txt and log become txt/log/.
			String extentionList = "";
			for(int j = 0; j < application[i].extention.length; j++) {
				extentionList += application[i].extention[j] + "/";
			}
			String argumentList = "";
			for(int j = 0; j < application[i].args.length; j++) {
				argumentList += application[i].args[j] + " ";
			}
			tsvWriter.write("APPLICATION=" + application[i].name + ";" + application[i].info
					+ ";" + application[i].corePath_absolute
					+ ";" + application[i].corePath_relative
					+ ";" + application[i].applicationImagePath_absolute
					+ ";" + application[i].applicationImagePath_relative
					+ ";" + application[i].fileImagePath_absolute
					+ ";" + application[i].fileImagePath_relative
					+ ";" + extentionList + ";" + argumentList + ";" + application[i].category + ";" + application[i].command
					+ ";" + application[i].desktop);
		}

		tsvWriter.write("");
		tsvWriter.write("- PALLET -");
		// One PALLET line per slot, written as slot>id in slot order.
		for(int i = 0; i < palletApplicationID.length; i++) {
			tsvWriter.write("PALLET=" + i + ">" + palletApplicationID[i]);
		}

		tsvWriter.write("");
		if(links != null) {
			tsvWriter.write("- DESKTOP FILE -");
			for(int i = 0; i < links.length; i++) {
				// Link paths are saved in canonical form when possible, together with the stored
				// x, y and z before any offset is added.
				File linkFile = links[i].getFile();
				String absolutePath;
				try {
					absolutePath = linkFile.getCanonicalPath();
				} catch(IOException e) {
					absolutePath = linkFile.getPath();
				}
				String relativePath = getRelativePath(absolutePath);
				tsvWriter.write("DESKTOPFILE=" + absolutePath + ";" + relativePath + ";" + links[i].getX() + ";"
						+ links[i].getY() + ";" + links[i].getZ());
			}
		}

		tsvWriter.write("");

		tsvWriter.close();
		tsvWriter = null;
	}

	public void repaintHierarchyDisplay(File directory) {
		File ancestor = directory;

		// The first loop walks upward while the current ancestor exists, and hierarchyCount ends
		// one below the number of ancestors. For /a/b it visits /a and / and ends at 1, so two
		// slots are made.
		int hierarchyCount = 0;
		int parentCount = 0;
		while(ancestor.exists()) {
			String parentPath = ancestor.getParent();
			if(parentPath == null) {
				break;
			}
			ancestor = new File(parentPath);
			hierarchyCount = parentCount;
			parentCount++;
		}

		hierarchyImageElements = new ImageElement3DEG[hierarchyCount + 1];
		hierarchyStringElements = new StringElement3DEG[hierarchyCount + 1];
		hierarchyStringShadowElements = new StringElement3DEG[hierarchyCount + 1];

		// Each ancestor is drawn one level higher by 0.9 and deeper by 3.2, as an icon with a
		// label and a shadow; a root with an empty name shows its path. A directory with no parent
		// leaves its single slot empty.
		ancestor = directory;
		for(int i = 0; i <= hierarchyCount; i++) {
			String parentPath = ancestor.getParent();

			if(parentPath == null) {
				break;
			}

			ancestor = new File(parentPath);
			String directoryName = ancestor.getName();
			if(directoryName.length() == 0) {
				directoryName = ancestor.getPath();
			}

			double dx = 2.0;

			hierarchyImageElements[i] = new ImageElement3DEG(dx, 3.7 + 0.9 * i, -37 - 3.2 * i, directoryIconImage, 1.2, 1.2);
			hierarchyImageElements[i].setOffset(1.2, 0.7);
			screen.add(hierarchyImageElements[i]);
			screen.request(hierarchyImageElements[i]);

			hierarchyStringElements[i] = new StringElement3DEG(dx, 3.7 + 0.9 * i, -37 - 3.2 * i, directoryName,
					hierarchyFont, Color.white);
			hierarchyStringElements[i].setSize(1.4);
			screen.add(hierarchyStringElements[i]);
			screen.request(hierarchyStringElements[i]);

			hierarchyStringShadowElements[i] = new StringElement3DEG(dx - 0.01, 3.67 + 0.9 * i, -37.1 - 3.2 * i,
					directoryName, hierarchyFont, Color.black);
			hierarchyStringShadowElements[i].setSize(1.4);
			screen.add(hierarchyStringShadowElements[i]);
			screen.request(hierarchyStringShadowElements[i]);
		}

	}

	public void returnRing() {
		reloadRing();
	}

	public void reloadRing() {
		// The currentDirectory field catches up with directoryManager here, after any directory
		// change.
		currentDirectory = directoryManager.getCurrentDirectory();

		realtimeFrag = false;
		displayPanel.setProcessMode(Realtime3DPanel.SEMI_REALTIME_MODE);

		// A root has an empty name, so it is shown as DRIVE followed by its path.
		if(currentDirectory.getName().equals("")) {
			returnPathElement.setString("DRIVE " + currentDirectory);
			returnPathShadowElement.setString("DRIVE " + currentDirectory);
		} else {
			returnPathElement.setString("" + currentDirectory.getName());
			returnPathShadowElement.setString("" + currentDirectory.getName());
		}

		ringFiles = directoryManager.listFiles();
		ringStrings = directoryManager.list();

		try {
			if(ringFiles != null) {
				// An empty directory shows a single placeholder entry, typed UNKNOWN, whose file
				// does not exist.
				if(ringFiles.length == 0) {
					ringStrings = new String[] { "None. " };
					ringFiles = new File[] { new File("None.nullType") };
					ringFileTypes = new int[] { UNKNOWN };
					setRing_NOREPAINT();
				} else {
					setRing_NOREPAINT();
				}
			} else {
				// A null listing moves to the parent, whose own reloadRing may climb further.
				goParentRing();
			}
		} catch(NullPointerException e) {
			goParentRing();
		}
	}

	public void setRing() {
		setRing_NOREPAINT();
		rotRing();
	}

	public void setRing_NOREPAINT() {
		realtimeFrag = false;
		displayPanel.setProcessMode(Realtime3DPanel.SEMI_REALTIME_MODE);

		if(ringFileTypes[0] != NULLTYPE) {
			ringFileTypes = new int[ringFiles.length];
			ringStringElements = new StringElement3DEG[ringFiles.length];
			ringStringShadowElements = new StringElement3DEG[ringFiles.length];
			ringLineElements = new LineElement3DEG[ringFiles.length];
			ringImageElements = new ImageElement3DEG[ringFiles.length];
			ringVertexVectors = new Vector3DEG[ringFiles.length];
			ringVertexVectors_transformed = new Vector3DEG[ringFiles.length];
			ringVertexProjectedX = new int[ringFiles.length];
			ringVertexProjectedY = new int[ringFiles.length];
		}
		screen.setMagnification(3);

		// The radius is 0.24 per entry with a minimum of 10, and 1 when the ring holds a single
		// entry, the placeholder included. 30 entries give 10 and 100 entries give 24.
		ringRadius = ringRadiusMagnification * ringFiles.length;
		theta = Math.PI * 1.5;
		if(ringRadius < 10) {
			ringRadius = 10;
		}
		if(ringFileTypes.length == 1 || ringFileTypes.length == 0) {
			ringRadius = 1;
		}


		centralBarModel.setRadius(ringRadius * 0.9);
		centralBarModel.setHeight(ringRadius * 0.9);
		centralBarModel.rotX(Math.PI);
		// The world moves back by radius + 50, so a larger ring sits farther away.
		world.setOrigin(worldOffsetX, 0, -ringRadius - 50);

		// After displayPanel.format(), every element that should still be drawn is requested again
		// below: ring parts, centre pieces, fixed labels, lights, pallet icons, cursor elements,
		// the background and the links.
		displayPanel.format();
		// Step between neighbouring entries; 8 entries give π/4.
		double angularDistance = Math.PI * 2 / ringFiles.length;
		d_angle = Math.PI * 2 / ringFiles.length;

		for(int i = 0; i < ringFiles.length; i++) {
			ringVertexVectors[i] = new Vector3DEG(ringRadius, 0, 0);
			ringVertexVectors_transformed[i] = new Vector3DEG(ringRadius, 0, 0);
			ringVertexVectors[i].rotZ(i * angularDistance);

			ringSystem.add(ringVertexVectors[i]);
			ringStringShadowElements[i] = new StringElement3DEG(ringRadius, 0, 0, ringStrings[i], offCursorFont, Color.black);
			ringStringShadowElements[i].rotZ(i * angularDistance);
			ringStringShadowElements[i].setDistanceOffset(-0.1);
			ringStringShadowElements[i].setOffset(-0.05, -0.05);
			ringSystem.add(ringStringShadowElements[i]);
			screen.request(ringStringShadowElements[i]);

			ringStringElements[i] = new StringElement3DEG(ringRadius, 0, 0, ringStrings[i], offCursorFont, offCursorColor);
			ringStringElements[i].rotZ(i * angularDistance);
			ringSystem.add(ringStringElements[i]);
			screen.request(ringStringElements[i]);

			// Each red segment runs from this entry's point at 0.97 of the radius toward the next
			// entry's point, so together the segments outline the ring.
			Vector3DEG temp = new Vector3DEG(ringRadius * 0.97, 0, 1.4);
			temp.rotZ(angularDistance);
			ringLineElements[i] = new LineElement3DEG(ringRadius * 0.97, 0, 1.4, temp.getX(), temp.getY(), temp.getZ(),
					Color.red);
			ringLineElements[i].rotZ(i * angularDistance);
			ringSystem.add(ringLineElements[i]);
			screen.request(ringLineElements[i]);

			boolean NOTYPE = true;
			// The type comes from the second piece of the name split on '.', so a.tar.gz is
			// matched as tar. Dotless names and directories are DIRECTORY. Otherwise the last
			// application that lists the extension wins, or UNKNOWN if none does.
			String[] checkString = ringStrings[i].split("\\.");

			if(checkString.length == 1 || ringFiles[i].isDirectory()) {
				ringFileTypes[i] = DIRECTORY;
				NOTYPE = false;
			} else {
				for(int n = 0; n < application.length; n++) {
					int q = application[n].extention.length;
					for(int h = 0; h < q; h++) {
						if(application[n].extention[h].equals(checkString[1])) {
							ringFileTypes[i] = n;
							NOTYPE = false;
						}
					}
				}
			}
			if(NOTYPE) {
				ringFileTypes[i] = UNKNOWN;
			}
			ringImageElements[i] = new ImageElement3DEG(ringRadius, 0, 0.5, getPreferredImage(ringFiles[i]), 1, 1);
			ringImageElements[i].setOffset(0.7, 0.7);
			ringImageElements[i].rotZ(i * angularDistance);

			ringSystem.add(ringImageElements[i]);
			screen.request(ringImageElements[i]);

		}

		screen.request(centralBarModel);
		screen.request(centralFlapModel1);
		screen.request(centralFlapModel2);
		screen.request(centralFlapModel3);

		screen.request(returnIconElement);
		screen.request(returnPathElement);
		screen.request(returnPathShadowElement);
		screen.request(zElement);
		screen.request(sidebarElement);

		screen.request(light1);
		screen.request(light2);
		screen.request(light3);

		// Pallet icons are requested again; after reloadPallet, applicationElement holds one icon
		// per slot.
		if(palletApplicationID != null) {
			int n = palletApplicationID.length;
			for(int i = 0; i < n; i++) {
				screen.request(applicationElement[i]);
			}
		}

		screen.request(iconButtonElement);
		screen.request(pointerElement);
		screen.request(dragAndDropElement);

		screen.request(sun);

		// The background is added again as well as requested.
		if(backGroundImageFrag) {
			screen.request(screenImageElement);
			screen.add(screenImageElement);
		}

		if(links != null) {
			for(int i = 0; i < links.length; i++) {
				screen.request(linkStringElements[i]);
				screen.request(linkStringShadowElements[i]);
				screen.request(linkImageElements[i]);
			}
		}

		realtimeFrag = false;

		displayPanel.setProcessMode(Realtime3DPanel.SEMI_REALTIME_MODE);

		// Larger rings turn more slowly per pixel: 100 entries give 0.005 rad per pixel, while 40
		// or fewer use 0.0125.
		if(ringFiles.length > 40) {
			dragSpeed = (0.5 / ringFiles.length);
		} else {
			dragSpeed = 0.0125;
		}

		repaintHierarchyDisplay(currentDirectory);

		// Applies the current lambda to the new ring, which also picks the front entry and
		// computes the hit boxes.
		rotRing_NOREPAINT();
	}

	public void componentRepaint() {
	}

	public void loadScreenImage(String path) {
		try {
			// An existing path is loaded and waited for; otherwise the class-path image
			// defaultScreen.jpg is tried. An interrupted wait returns at once, without building
			// the background element.
			if(new File(path).exists()) {

				MediaTracker mediatracker = new MediaTracker(this);
				backGroundImage = Toolkit.getDefaultToolkit().getImage(path);
				mediatracker.addImage(backGroundImage, 0);

				try {
					mediatracker.waitForID(0);
				} catch(InterruptedException e) {
					return;
				}
				backGroundImageFrag = true;

				repaint();
			} else {
				MediaTracker mediatracker = new MediaTracker(this);
				backGroundImage = Toolkit.getDefaultToolkit().getImage(
						getClass().getClassLoader().getResource("defaultScreen.jpg"));
				mediatracker.addImage(backGroundImage, 0);

				try {
					mediatracker.waitForID(0);
				} catch(InterruptedException e) {
					return;
				}
				backGroundImageFrag = true;

				repaint();
			}
		} catch(NullPointerException e) {
		}

		// If no image has been loaded so far, a blue-to-black vertical gradient the size of the
		// panel is drawn instead. backGroundImageFrag stays true afterwards, so the gradient
		// appears only while no background has ever been set.
		if(!backGroundImageFrag) {
			backGroundImage = createImage(width, height);
			Graphics2D g = (Graphics2D) backGroundImage.getGraphics();
			GradientPaint gp = new GradientPaint(0, 0, Color.blue, 0, height, Color.black);
			g.setPaint(gp);
			g.fillRect(0, 0, width, height);
			g = null;
			backGroundImageFrag = true;
		}

		// The chosen image is scaled to the panel and placed at depth -100000, behind all other
		// elements.
		if(backGroundImageFrag) {
			resizedBackGroundImage = createImage(width, height);
			resizedBackGroundGraphics = resizedBackGroundImage.getGraphics();
			resizedBackGroundGraphics.drawImage(backGroundImage, 0, 0, width, height, this);
			resizedBackGroundGraphics = null;
			screenImageElement = new FixedSizeImageElement3DEG(0, 0, -100000, resizedBackGroundImage);
			// The offset reduces to (centerX, centerY); with width 600, the x part is 300 - (300 -
			// 0) = 0.
			screenImageElement.setOffset(width / 2 - (width / 2 - centerX), height / 2 - (height / 2 - centerY));

			screen.add(screenImageElement);
			screen.request(screenImageElement);
			displayPanel.repaint3D();

			componentRepaint();
		}
	}

	private void transformVertexVectors() {

		// Projects each ring vertex to pixels for the current rotation and screen centre; callers
		// run it again after every turn or resize so the hit boxes match what is drawn. It throws
		// NullPointerException until a ring has been built.
		for(int i = 0; i < ringFiles.length; i++) {
			screen.see(ringVertexVectors[i], ringVertexVectors_transformed[i]);
			ringVertexProjectedX[i] = screen.getProjectedX(ringVertexVectors_transformed[i]);
			ringVertexProjectedY[i] = screen.getProjectedY(ringVertexVectors_transformed[i]);
		}
	}

	/**
	 * Resets every ring entry to the off-cursor look and then enlarges the chosen one. An index
	 * outside the ring leaves everything in the off-cursor state. The sub-thread calls it after
	 * rotRing(int) too.
	 */
	void setTargetFileEffect(int cursorOn) {
		this.cursorOnIndex = cursorOn;
		for(int i = 0; i < ringFiles.length; i++) {
			ringStringElements[i].setColor(offCursorColor);

			ringStringElements[i].setFont(offCursorFont);
			ringStringElements[i].setSize(offCursorSize);
			ringStringShadowElements[i].setFont(offCursorFont);
			ringStringShadowElements[i].setSize(offCursorSize);

			ringImageElements[i].setSize(0.8, 0.8);
			ringImageElements[i].setOffset(iconOffsetX_off, iconOffsetY_off);
		}

		try {
			ringStringElements[this.cursorOnIndex].setColor(Color.red);

			ringStringElements[this.cursorOnIndex].setFont(onCursorFont);
			ringStringElements[this.cursorOnIndex].setSize(onCursorSize);

			ringStringShadowElements[this.cursorOnIndex].setFont(onCursorFont);
			ringStringShadowElements[this.cursorOnIndex].setSize(onCursorSize);

			ringImageElements[this.cursorOnIndex].setSize(2.07, 2.07);
			ringImageElements[this.cursorOnIndex].setOffset(iconOffsetX_on, iconOffsetY_on);

		} catch(ArrayIndexOutOfBoundsException e) {
		}
	}

	private boolean mouseOnRingFiles(int ringFilesIndex, int x, int y) {
		try {
			// The hit box spans from 60 px left to 4 px right of the projected point and 14 px
			// above and below, all bounds exclusive. For a point at (400, 300), x must lie in
			// (340, 404) and y in (286, 314). Callers also test y + 20, which extends the box
			// upward to 34 px above the point. An index outside the arrays counts as a miss.
			if(ringVertexProjectedX[ringFilesIndex] - 10 - 50 < x
					&& x < ringVertexProjectedX[ringFilesIndex] - 10 + 14
					&& ringVertexProjectedY[ringFilesIndex] - 14 < y
					&& y < ringVertexProjectedY[ringFilesIndex] + 14) {
				return true;
			}
			return false;
		} catch(ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	public void keyPressed(KeyEvent e) {
		// Up and Down move the desktop 2 units nearer or farther. A link being dragged is first
		// pinned under the cursor at the default depth for the old offset, so the shift carries it
		// along, and the next drag event pins it again for the new offset.
		if(e.getKeyCode() == KeyEvent.VK_UP) {
			if(linkDragging && !dragAndDropLocker) {
				double newLinkZ = fileLinkDefaultZ;
				double rayedX = screen.getReverseProjectedX(mouse_cursorX, newLinkZ);
				double rayedY = screen.getReverseProjectedY(mouse_cursorY, newLinkZ);
				links[draggingLinkIndex].setVertex(rayedX, rayedY, newLinkZ - desktopSphereOffsetZ);
			}
			desktopSphereOffsetZ += 2.0;
			setDesktopSphereOffset(desktopSphereOffsetX, desktopSphereOffsetY, desktopSphereOffsetZ);
		} else if(e.getKeyCode() == KeyEvent.VK_DOWN) {
			if(linkDragging && !dragAndDropLocker) {
				double newLinkZ = fileLinkDefaultZ;
				double rayedX = screen.getReverseProjectedX(mouse_cursorX, newLinkZ);
				double rayedY = screen.getReverseProjectedY(mouse_cursorY, newLinkZ);
				links[draggingLinkIndex].setVertex(rayedX, rayedY, newLinkZ - desktopSphereOffsetZ);
			}
			desktopSphereOffsetZ -= 2.0;
			setDesktopSphereOffset(desktopSphereOffsetX, desktopSphereOffsetY, desktopSphereOffsetZ);
		} else if(e.getKeyCode() == KeyEvent.VK_CONTROL) {
			// Ctrl is tracked by a flag because each combination below arrives as a separate key
			// press. Releasing any key clears the flag.
			keyPressing_CTRL = true;
		} else if(e.getKeyCode() == KeyEvent.VK_A && keyPressing_CTRL) {
			// Ctrl+A puts every ring entry into the reserve window.
			keyPressing_CTRL = false;
			fileReserveWindow.format();
			fileReserveWindow.reserve(ringFiles);
		} else if(e.getKeyCode() == KeyEvent.VK_V && keyPressing_CTRL) {
			// Ctrl+V pastes copyTargetFiles into the current directory under free names. When
			// applications exist that claim the pseudo-extensions SYSTEM_DAEMON_PROCESSRESERVE and
			// SYSTEM_DAEMON_COPYPROCESS, both with ids above 0, each copy is handed to the first
			// of them as [copy id, source, target]; otherwise the files are copied here. The first
			// pasted file is then passed to filePasted.
			keyPressing_CTRL = false;
			File[] pastedFiles = new File[getCopyTargetFiles().length];
			for(int i = 0; i < pastedFiles.length; i++) {
				pastedFiles[i] = new File(getCurrentDirectory().getPath() + fileSeparator
						+ getCopyTargetFiles()[i].getName());
				pastedFiles[i] = getPreferedNamedFile(pastedFiles[i]);
			}
			int reserveProcessID = getPreferredApplicationID(new File("a.SYSTEM_DAEMON_PROCESSRESERVE"));
			int copyProcessID = getPreferredApplicationID(new File("a.SYSTEM_DAEMON_COPYPROCESS"));
			if(0 < copyProcessID && 0 < reserveProcessID) {
				for(int i = 0; i < pastedFiles.length; i++) {
					String[] applicationArgs = new String[3];
					applicationArgs[0] = Integer.toString(copyProcessID);
					applicationArgs[1] = getCopyTargetFiles()[i].getPath();
					applicationArgs[2] = pastedFiles[i].getPath();
					generate_DIRECT(applicationArgs, reserveProcessID);
				}
			} else {
				for(int i = 0; i < pastedFiles.length; i++) {
					copy(getCopyTargetFiles()[i], pastedFiles[i]);
				}
			}
			if(pastedFiles.length > 0) {
				filePasted(pastedFiles[0]);
			}

		} else if(e.getKeyCode() == KeyEvent.VK_C && keyPressing_CTRL) {
			// Ctrl+C copies a finished area selection and clears it. Otherwise it copies the front
			// ring entry under the cursor, when the ring is open, or a link under the cursor; the
			// link wins when both match.
			if(areaSelected && !areaSelecting) {
				copyTargetFiles = selectingFiles;

				areaSelected = false;
				areaSelecting = false;
				fileReserveWindow.format();
				fileReserveWindow.setVisible(false);
				displayPanel.repaint3D();
			} else {
				boolean ringFileFlag = false;
				boolean linkFileFlag = false;
				int fileLinkIndex = 0;
				int ringFileIndex = 0;
				if(withCrystalBrowserState && cursorOnIndex < ringFiles.length
						&& (mouseOnRingFiles(cursorOnIndex, mouse_sx, mouse_sy) || mouseOnRingFiles(cursorOnIndex, mouse_sx,
								mouse_sy + 20))) {
					rightClickTargetFile = ringFiles[getTargetFileIndex()];
					ringFileFlag = true;
					ringFileIndex = getTargetFileIndex();
				}
				if(links != null) {
					fileLinkIndex = getOnCursorFileLink(mouse_sx, mouse_sy);
					if(fileLinkIndex != -1) {
						rightClickTargetFile = links[fileLinkIndex].file;
						linkFileFlag = true;
					}
				}
				if(ringFileFlag) {
					copyTargetFiles = new File[] { this.ringFiles[ringFileIndex] };
				}
				if(linkFileFlag) {
					copyTargetFiles = new File[] { links[fileLinkIndex].getFile() };
				}

			}
		}
	}

	public boolean keyPressing_CTRL = false;

	public void keyReleased(KeyEvent e) {
		keyPressing_CTRL = false;
	}

	public void keyTyped(KeyEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		// Exit permission is granted first, so the System.exit below is allowed by the security
		// manager.
		pinsetOperatorSecurityManager.setExitPermission(true);

		try {
			// The last directory is saved in canonical form when possible, otherwise as the text
			// null.
			log_lastdirectory_absolute = currentDirectory.getCanonicalPath();
		} catch(IOException error) {
			log_lastdirectory_absolute = "null";
		}
		log_lastdirectory_relative = getRelativePath(log_lastdirectory_absolute);

		// Settings are written before the exit.
		saveSettingFile();
		stop();
		System.exit(0);
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public boolean componentListenerEnabled = true;

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	/**
	 * 50 px of the frame height are left for the menu bar. The vertical centre follows the new
	 * height, while centerX stays 0. The background, the pallet positions and the ring's hit boxes
	 * are rebuilt for the new size.
	 */
	public void componentResized(ComponentEvent e) {
		if(componentListenerEnabled) {
			Dimension size = getSize();
			width = (int) size.getWidth();
			height = (int) size.getHeight() - 50;
			centerY = height / 2;

			// Same row and column count as reloadPallet; a height of 700 gives 660 / 90 = 7 rows.
			numberOfApplication_Y = (height + iconOffsetY - iconOffsetY - 40) / iconDy;
			if(palletApplicationID.length == numberOfApplication_Y) {
				numberOfApplication_X = 1;
			} else {
				numberOfApplication_X = (palletApplicationID.length / numberOfApplication_Y + 1);
			}

			// Before any background exists, the NullPointerException is caught and the rest of the
			// resize still runs.
			try {
				resizedBackGroundImage = createImage(width, height);
				resizedBackGroundGraphics = resizedBackGroundImage.getGraphics();
				resizedBackGroundGraphics.drawImage(backGroundImage, 0, 0, width, height, this);
				resizedBackGroundGraphics = null;
				screenImageElement.setImage(resizedBackGroundImage);
				screenImageElement.setOffset(width / 2 - (width / 2 - centerX), height / 2 - (height / 2 - centerY));
			} catch(NullPointerException ex) {
			}

			displayPanel.setBounds(0, 0, width, height);
			displayPanel.reSize();

			screen.setScreenCenter(centerX, centerY);
			// The ring's hit boxes follow the new centre; before the first ring load there are none.
			try {
				transformVertexVectors();
			} catch(NullPointerException ex) {
			}

			displayPanel.repaint3D();

			// Pallet icons move with the new width and height. Before reloadPallet has built them,
			// the exception is caught.
			try {
				int n = palletApplicationID.length;
				for(int i = 0; i < n; i++) {
					applicationElement[i].setOffset(-width + iconOffsetX + iconDx * palletIndexToCell_x(i),
							height / 2 + iconOffsetY - iconDy * palletIndexToCell_y(i));
				}
			} catch(NullPointerException ex) {
			}

			displayPanel.repaint3D();
			componentRepaint();
		}
	}

	/**
	 * 1-based column of a slot; with 5 rows, slot 7 is in column 7 / 5 + 1 = 2.
	 */
	public int palletIndexToCell_x(int id) {
		if(palletApplicationID.length == numberOfApplication_Y) {
			return 1;
		} else {
			return id / numberOfApplication_Y + 1;
		}
	}

	/**
	 * 0-based row inside the column; slot 7 with 5 rows is row 7 - 5 = 2.
	 */
	public int palletIndexToCell_y(int id) {
		return id - (palletIndexToCell_x(id) - 1) * numberOfApplication_Y;
	}

	/**
	 * Inverse mapping for a 1-based cell taken from the mouse; column 2, row 3 with 5 rows gives
	 * slot 5 + 3 - 1 = 7.
	 */
	public int getPalletIndex(int x, int y) {
		return (x - 1) * numberOfApplication_Y + y - 1;
	}

	public PinsetApplication getFileBrowserApplication() {
		// The file browser is the first application whose extension list contains the
		// pseudo-extension DIRECTORY, or null when none does.
		for(int i = 0; i < application.length; i++) {
			for(int j = 0; j < application[i].extention.length; j++) {
				if(application[i].extention[j].equals("DIRECTORY")) {
					return application[i];
				}
			}
		}
		return null;
	}

	public int getFileBrowserApplicationID() {
		for(int i = 0; i < application.length; i++) {
			for(int j = 0; j < application[i].extention.length; j++) {
				if(application[i].extention[j].equals("DIRECTORY")) {
					return i;
				}
			}
		}
		return -1;
	}

	public void fileDropping(File file) {
		// Starts a drag-and-drop for a file arriving from outside. The carried icon takes the
		// file's image and the file becomes the target, so mouseReleased either launches it from a
		// pallet slot or pins it as a link.
		if(mainMenuBar.isBackgroundMode()) {
			toBack();
		}

		dragAndDropElement.setImage(getPreferredImage(file));

		setTargetFile(file);

		linkDragging = false;
		dragAndDropFrag = true;
		linkDragging = false;

		cursorOnIndex = 0;
	}

	public boolean fileGripping = false;

	public int grippingTargetFileIndex;

	private boolean areaSelecting = false;
	private boolean areaSelected = false;
	private int areaSelectingSx = 0;
	private int areaSelectingSy = 0;
	private int areaSelectingEx = 0;
	private int areaSelectingEy = 0;

	public void mousePressed(MouseEvent e) {
		if(mouseListenerEnabled) {
			if(mainMenuBar.isBackgroundMode()) {
				toBack();
			}

			// A press resets the sub-thread's wave animation and hides the pointer and the pallet
			// highlight.
			subThread.fileWaveAnimation_INIT();
			dragAndDropFrag = false;
			pointerElement.setOffset(10000, 10000);
			iconButtonElement.setOffset(10000, 10000);

			// mouse_sx and mouse_sy move forward with each drag event, while mouse_sx_first and
			// mouse_sy_first stay at the press point to measure the grip pull.
			mouse_sx = e.getX();
			mouse_sy = e.getY();
			mouse_sx_first = e.getX();
			mouse_sy_first = e.getY();

			mouseDraggingStartX = e.getX();
			mouseDraggingStartY = e.getY();

			// With a finished selection shown, a press strictly inside its rectangle picks the
			// whole selection up as a drag with the list icon; a press outside cancels the
			// selection.
			if(areaSelected && !areaSelecting) {
				if(areaSelectingSx < e.getX() && e.getX() < areaSelectingEx) {
					if(areaSelectingSy < e.getY() && e.getY() < areaSelectingEy) {
						dragAndDropElement.setImage(listIconImage);
						dragAndDropFrag = true;
						areaSelected = true;
						areaSelecting = false;
					} else {
						fileReserveWindow.format();
						fileReserveWindow.setVisible(false);

						areaSelected = false;
						areaSelecting = false;

						displayPanel.repaint3DRequest();
					}
				} else {
					fileReserveWindow.format();
					fileReserveWindow.setVisible(false);

					areaSelected = false;
					areaSelecting = false;

					displayPanel.repaint3DRequest();
				}
			}
		}
	}

	public void mouseDragged(MouseEvent e) {
		if(mouseListenerEnabled) {
			if(mainMenuBar.isBackgroundMode()) {
				toBack();
			}
			// While carrying, a link follows the cursor at the default depth relative to the
			// current offset. Anything else moves the carried icon, whose offset is (25 - x,
			// height / 2 - y + 25).
			if(dragAndDropFrag) {
				mouse_cursorX = e.getX();
				mouse_cursorY = e.getY();

				if(linkDragging && !dragAndDropLocker) {
					double newLinkZ = fileLinkDefaultZ;

					double rayedX = screen.getReverseProjectedX(mouse_cursorX, newLinkZ);
					double rayedY = screen.getReverseProjectedY(mouse_cursorY, newLinkZ);

					links[draggingLinkIndex].setVertex(rayedX, rayedY, newLinkZ - desktopSphereOffsetZ);
					setDesktopSphereOffset(desktopSphereOffsetX, desktopSphereOffsetY, desktopSphereOffsetZ);
				} else {
					dragAndDropElement.setOffset(-mouse_cursorX + 25, height / 2 - mouse_cursorY + 25);
				}

				// Over the pallet columns, the slot under the cursor is highlighted when it holds
				// an application.
				if(mouse_cursorX > width - iconDx * numberOfApplication_X) {
					cell_x = (width - mouse_cursorX) / iconDx + 1;
					cell_y = mouse_cursorY / iconDy + 1;
					id = getPalletIndex(cell_x, cell_y);

					if(0 <= id && id < palletApplicationID.length) {
						id = getPalletIndex(cell_x, cell_y);
					} else {
						id = -1;
					}

					if(0 <= id && id <= palletApplicationID.length - 1 && cell_y <= numberOfApplication_Y) {
						iconButtonElement.setOffset(-width + iconOffsetX + iconDx * cell_x, height / 2 + iconOffsetY - iconDy
								* (cell_y - 1));
					} else {
						iconButtonElement.setOffset(10000, 10000);
					}
				} else {
					iconButtonElement.setOffset(10000, 10000);
				}

				displayPanel.repaint3DRequest();
			} else {
				mouse_ex = e.getX();
				mouse_ey = e.getY();

				mouse_dx = mouse_sx - mouse_ex;
				mouse_dy = mouse_sy - mouse_ey;

				// Not yet carrying: the start point decides what the drag does. A link there
				// starts a link drag, the front ring icon there starts a grip, and anything else
				// locks the drag into turning or selecting until release.
				boolean onCursorFlag = false;
				int fileLinkIndex = -1;
				if(links != null) {
					fileLinkIndex = getOnCursorFileLink(mouse_sx, mouse_sy);
					if(fileLinkIndex != -1) {
						onCursorFlag = true;
					}
				}

				if(onCursorFlag == true && !dragAndDropLocker) {
					linkDragStartX = links[fileLinkIndex].getX();
					linkDragStartY = links[fileLinkIndex].getY();
					linkDragStartZ = links[fileLinkIndex].getZ();

					linkDragging = true;
					draggingLinkIndex = fileLinkIndex;

					dragAndDropFrag = true;
				} else {
					if(!dragAndDropLocker) {
						if(fileGripping) {

							// While gripped, the icon follows the pull from the press point at
							// 0.045 units per pixel. The pull distance is compared with
							// springStrength to release the icon as a drag.
							double plusX = -mouse_ex + mouse_sx_first;
							double plusY = -mouse_ey + mouse_sy_first;

							ringImageElements[cursorOnIndex].setOffset(iconOffsetX_on + plusX * 0.045, iconOffsetY_on + plusY
									* 0.045);
							subThread.fileWaveAnimation();

							if(plusX * plusX + plusY * plusY > springStrength * springStrength) {
								fileGripping = false;

								dragAndDropElement.setImage(ringImageElements[cursorOnIndex].image);
								dragAndDropFrag = true;
							}
						} else {
							if(mouseOnRingFiles(cursorOnIndex, mouse_ex, mouse_ey)
									|| mouseOnRingFiles(cursorOnIndex, mouse_ex, mouse_ey + 20)) {
								fileGripping = true;
								grippingTargetFileIndex = cursorOnIndex;
							} else {
								dragAndDropLocker = true;
							}
						}
					} else {
						dragAndDropLocker = true;
					}
				}

				if(dragAndDropLocker) {
					// A left drag with the ring open turns it by the vertical move times
					// dragSpeed: 10 px upward at 0.0125 adds 0.125 rad to lambda. Other drags mark
					// a selection rectangle; the first event marks the start with a red cross, and
					// later events move the end.
					if(SwingUtilities.isLeftMouseButton(e) && withCrystalBrowserState) {

						if(subThread.isAnimating()) {
							subThread.stopFileWaveAnimation();
						}
						mouse_iconDy = (mouse_sy - mouse_ey) * dragSpeed;
						lambda += mouse_iconDy;
						rotRing();
					} else {

						if(areaSelecting) {
							areaSelectingEx = e.getX();
							areaSelectingEy = e.getY();
						} else {
							screen.canvasGraphics.setColor(Color.red);
							screen.canvasGraphics.drawLine(e.getX() - 10, e.getY(), e.getX() + 10, e.getY());
							screen.canvasGraphics.drawLine(e.getX(), e.getY() - 10, e.getX(), e.getY() + 10);
							displayPanel.repaint();

							areaSelectingSx = e.getX();
							areaSelectingSy = e.getY();

							areaSelecting = true;
							areaSelected = false;
							fileReserveWindow.format();
						}
					}
				}
				// The current position becomes the reference for the next drag event.
				mouse_sx = e.getX();
				mouse_sy = e.getY();
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		if(mouseListenerEnabled) {
			if(mainMenuBar.isBackgroundMode()) {
				toBack();
			}

			// A grip ends when the button is released.
			if(fileGripping) {
				fileGripping = false;
			}
			mouse_sx = e.getX();
			mouse_sy = e.getY();
			// Hit boxes are refreshed for the ring's final angle before the code below uses them.
			transformVertexVectors();

			if(dragAndDropFrag) {
				// A link dropped on a pallet slot goes back to where its drag started, and its
				// file is launched with that slot's application. A link dropped anywhere else
				// keeps its new place.
				if(linkDragging) {

					cell_x = (width - mouse_sx) / iconDx + 1;
					cell_y = mouse_sy / iconDy + 1;
					id = getPalletIndex(cell_x, cell_y);

					if(0 <= id && id < palletApplicationID.length) {
						id = getPalletIndex(cell_x, cell_y);
					} else {
						id = -1;
					}

					if(0 <= id && id <= numberOfApplication_TOTAL - 1 && cell_y <= numberOfApplication_Y) {
						links[draggingLinkIndex].setVertex(linkDragStartX, linkDragStartY, linkDragStartZ);
						setDesktopSphereOffset(desktopSphereOffsetX, desktopSphereOffsetY, desktopSphereOffsetZ);
						generate(links[draggingLinkIndex].getFile(), palletApplicationID[id]);
					}
					linkDragging = false;

					if(!subThread.isAnimating()) {
						delayedRepaint(50);
					}
				} else if(mouse_sx > width - iconDx * numberOfApplication_X) {
					// A ring file, external file or picked-up selection dropped on a pallet slot
					// is launched with that slot's application, and the selection is then cleared.
					cell_x = (width - mouse_sx) / iconDx + 1;
					cell_y = mouse_sy / iconDy + 1;
					id = getPalletIndex(cell_x, cell_y);

					if(0 <= id && id < palletApplicationID.length) {
						id = getPalletIndex(cell_x, cell_y);
					} else {
						id = -1;
					}

					if(0 <= id && id <= palletApplicationID.length - 1 && cell_y <= numberOfApplication_Y) {
						if(areaSelected && !areaSelecting) {
							generate(selectingFiles, palletApplicationID[id]);
							areaSelected = false;
							areaSelecting = false;
							fileReserveWindow.format();
							fileReserveWindow.setVisible(false);
						} else {
							generate(getTargetFile(), palletApplicationID[id]);
						}
					}
					if(subThread.isAnimating()) {
						subThread.stopFileWaveAnimation();
					}
					setTargetFileEffect(cursorOnIndex);
				} else {
					// Dropped outside the pallet, a selection is cancelled, while a single file
					// becomes a desktop link at the release point.
					if(areaSelected && !areaSelecting) {
						areaSelected = false;
						areaSelecting = false;
						fileReserveWindow.format();
						fileReserveWindow.setVisible(false);
					} else {
						addFileLink(getTargetFile(), mouse_sx, mouse_sy);
						reloadRing();
						setTargetFileEffect(cursorOnIndex);
					}
				}
			}

			// Finishing a selection: the rectangle is normalised and shaded on the canvas, and
			// every link and ring entry whose projected point lies strictly inside it is
			// collected, links first. The first pass counts so the array can be sized, and the
			// second fills it and starts a lock-on animation per file.
			if(areaSelecting) {
				rotRing_NOREPAINT();

				int maxX, minX, maxY, minY;
				maxX = Math.max(areaSelectingSx, areaSelectingEx);
				minX = Math.min(areaSelectingSx, areaSelectingEx);
				maxY = Math.max(areaSelectingSy, areaSelectingEy);
				minY = Math.min(areaSelectingSy, areaSelectingEy);

				areaSelectingSx = minX;
				areaSelectingEx = maxX;
				areaSelectingSy = minY;
				areaSelectingEy = maxY;

				areaSelecting = false;
				areaSelected = true;

				screen.canvasGraphics.setColor(new Color(200, 255, 255, 120));
				screen.canvasGraphics.fillRect(minX, minY, maxX - minX, maxY - minY);

				screen.canvasGraphics.setColor(Color.red);

				screen.canvasGraphics.drawRect(minX, minY, maxX - minX, maxY - minY);
				displayPanel.repaint();

				int count = 0, searcher = 0;

				if(links != null) {
					for(int i = 0; i < links.length; i++) {
						int targetX, targetY;
						targetX = links[i].getProjectedX(screen);
						targetY = links[i].getProjectedY(screen);
						if(minX < targetX && targetX < maxX && minY < targetY && targetY < maxY) {
							count++;
						}
					}
				}

				for(int i = 0; i < ringFiles.length; i++) {
					int targetX, targetY;
					targetX = ringVertexProjectedX[i];
					targetY = ringVertexProjectedY[i];
					if(minX < targetX && targetX < maxX && minY < targetY && targetY < maxY) {
						count++;
					}
				}

				File[] searchedFiles = new File[count];
				if(links != null) {
					for(int i = 0; i < links.length; i++) {
						int targetX, targetY;
						targetX = links[i].getProjectedX(screen);
						targetY = links[i].getProjectedY(screen);
						if(minX < targetX && targetX < maxX && minY < targetY && targetY < maxY) {
							searchedFiles[searcher] = links[i].getFile();
							subThread.lockOnAnimation(targetX, targetY, searchedFiles[searcher]);
							searcher++;
						}
					}
				}

				int que = 0;
				for(int i = 0; i < ringFiles.length; i++) {
					int targetX, targetY;
					targetX = ringVertexProjectedX[i];
					targetY = ringVertexProjectedY[i];
					if(minX < targetX && targetX < maxX && minY < targetY && targetY < maxY) {
						// Ring entries come after the links, so their index is offset by the
						// number of links found.
						searchedFiles[que + searcher] = ringFiles[i];
						subThread.lockOnAnimation(targetX - 20, targetY, searchedFiles[que + searcher]);
						que++;
					}
				}

				selectingFiles = searchedFiles;
				fileReserveWindow.format();
				fileReserveWindow.reserve(searchedFiles);

			}
			// Every release clears the drag lock and any carried icon.
			dragAndDropLocker = false;

			if(dragAndDropFrag) {
				dragAndDropElement.setOffset(10000, 10000);
				delayedRepaint(30);
				dragAndDropFrag = false;
			}
			realtimeFrag = false;
			displayPanel.setProcessMode(Realtime3DPanel.SEMI_REALTIME_MODE);

		}
	}

	public void mouseMoved(MouseEvent e) {

		if(mouseListenerEnabled) {
			// While a finished selection is shown, hovering changes nothing.
			if(!areaSelected) {
				mouse_sx = e.getX();
				mouse_sy = e.getY();
				pointerElement.setOffset(10000, 10000);

				// Three regions: the browser toggle at the left (x < 170, y within 100 px above
				// the middle), the pallet columns at the right, and the rest of the screen.
				if(mouse_sx < 170 && mouse_sy < height / 2 && mouse_sy > height / 2 - 100) {
					iconButtonElement.setOffset(10000, 10000);

					if(withCrystalBrowserState) {
						returnIconElement.setOffset(-12, 128);
						returnIconElement.setImage(browserCloseImage);
					} else {
						returnIconElement.setImage(browserOpenImage);
						returnIconElement.setOffset(10, 110);
					}

					// Repaints only on entering this region.
					if(systemFragInt != 211) {
						repaintAndDelay(10);
					}
					systemFragInt = 211;
				} else if(mouse_sx > width - iconDx * numberOfApplication_X) {
					returnIconElement.setOffset(-20, 110);
					if(withCrystalBrowserState) {
						returnIconElement.setImage(returnIconImage);
					} else {
						returnIconElement.setImage(browserStayImage);
					}

					// The highlight covers the hovered slot only when that slot holds an
					// application. This region repaints on every move.
					cell_x = (width - mouse_sx) / iconDx + 1;
					cell_y = mouse_sy / iconDy + 1;

					if(palletApplicationID != null && palletApplicationID.length > 0) {
						id = getPalletIndex(cell_x, cell_y);
						if(0 <= id && id < palletApplicationID.length) {
							id = getPalletIndex(cell_x, cell_y);
						} else {
							id = -1;
						}
					}

					if(0 <= id && id <= palletApplicationID.length - 1 && cell_y <= numberOfApplication_Y) {
						iconButtonElement.setOffset(-width + iconOffsetX + iconDx * cell_x, height / 2 + iconOffsetY - iconDy
								* (cell_y - 1));
						repaintAndDelay(33);
					} else {
						iconButtonElement.setOffset(10000, 10000);
						repaintAndDelay(33);
					}
					systemFragInt = 2;
				} else {

					returnIconElement.setOffset(-20, 110);
					iconButtonElement.setOffset(10000, 10000);
					if(withCrystalBrowserState) {
						returnIconElement.setOffset(-20, 110);
						returnIconElement.setImage(returnIconImage);
					} else {
						returnIconElement.setOffset(-20, 110);
						returnIconElement.setImage(browserStayImage);
					}
					boolean onCursorFlag = false;
					boolean ringFileCursorNormal = false;
					int ringFileIndex = 0;

					// With the ring open, the front entry under the cursor gets a lock-on
					// animation whenever the hovered entry differs from the one last animated.
					if(withCrystalBrowserState) {
						if(cursorOnIndex < ringFiles.length
								&& (mouseOnRingFiles(cursorOnIndex, mouse_sx, mouse_sy) || mouseOnRingFiles(cursorOnIndex,
										mouse_sx, mouse_sy + 20))) {
							ringFileCursorNormal = true;
							ringFileIndex = getTargetFileIndex();
						}
						if(ringFileCursorNormal && ringFileIndex != this.cursorOnIndexStock) {
							if(subThread.isAnimating()) {
								subThread.stopFileWaveAnimation();
							}
							if(subThread.isAnimating() == false) {
								subThread.lockOnAnimation(ringVertexProjectedX[ringFileIndex] - 25,
										ringVertexProjectedY[ringFileIndex] - 10, ringFiles[ringFileIndex]);
							}
							this.cursorOnIndexStock = cursorOnIndex;
						}
					}
					int fileLinkIndex = 0;

					if(links != null) {
						fileLinkIndex = getOnCursorFileLink(e.getX(), e.getY());

						if(fileLinkIndex != -1) {
							onCursorFlag = true;
						}
					}

					if(onCursorFlag == true) {
						// A link gets its lock-on animation only when the hovered link changes,
						// which targetedLinkIndex tracks.
						if(fileLinkIndex != this.targetedLinkIndex) {
							if(subThread.isAnimating() == false) {
								displayPanel.repaint3D();
								subThread.lockOnAnimation(links[fileLinkIndex].getProjectedX(screen),
										links[fileLinkIndex].getProjectedY(screen), links[fileLinkIndex].getFile());
							}
						}
						this.targetedLinkIndex = fileLinkIndex;
					} else {
						this.targetedLinkIndex = -1;
					}

					if(withCrystalBrowserState) {
						if(withCrystalBrowserState) {
							returnIconElement.setImage(returnIconImage);
						} else {
							returnIconElement.setImage(browserStayImage);
						}
						// Any ring entry under the cursor becomes the target file and the front
						// index and is highlighted, even while an animation runs.
						for(int i = 0; i < ringFiles.length; i++) {
							if(mouseOnRingFiles(i, mouse_sx, mouse_sy)) {
								setTargetFile(ringFiles[i]);
								if(i != cursorOnIndex) {
									cursorOnIndex = i;
									if(!subThread.isAnimating()) {
										setTargetFileEffect(i);
									} else {
										setTargetFileEffect(i);
										subThread.fileWaveAnimation_INIT();
									}
									systemFragInt = 0;
								}
							}
						}
					}
					// Repaints when this region was not the last one handled or the front entry
					// has just changed, unless an animation is running.
					try {
						if(systemFragInt != 7) {
							if(subThread.isAnimating() == false) {
								repaintAndDelay(10);
							}
						}
					} catch(NullPointerException ex) {
						repaintAndDelay(10);
					}
					systemFragInt = 7;
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
		if(mainMenuBar.isBackgroundMode()) {
			toBack();
		}

	}

	public void mouseExited(MouseEvent e) {
		if(mainMenuBar.isBackgroundMode()) {
			toBack();
		}

	}

	public void mouseClicked(MouseEvent e) {
		if(mouseListenerEnabled) {
			if(mainMenuBar.isBackgroundMode()) {
				toBack();
			}

			realtimeFrag = false;

			displayPanel.setProcessMode(Realtime3DPanel.SEMI_REALTIME_MODE);

			pointerElement.setOffset(10000, 10000);
			mouse_sx = e.getX();
			mouse_sy = e.getY();

			// A click in the left area toggles the ring, closing it when open and opening it when
			// closed; this click area is 180 px wide.
			if(mouse_sx < 180 && mouse_sy < height / 2 && mouse_sy > height / 2 - 100) {
				if(withCrystalBrowserState) {
					returnIconElement.setOffset(-10, 128);
					returnIconElement.setImage(browserCloseImage);
				} else {
					returnIconElement.setImage(browserOpenImage);
					returnIconElement.setOffset(10, 110);
				}

				if(withCrystalBrowserState) {
					subThread.browserCloseAnimation();
				} else {
					subThread.browserOpenAnimation();
				}

			} else if(mouse_sx > width - iconDx * numberOfApplication_X) {
				// On the pallet, a right click opens the application menu for the slot and
				// remembers its application id for the menu actions. A left click launches the
				// application without a file.
				cell_x = (width - mouse_sx) / iconDx + 1;
				cell_y = mouse_sy / iconDy + 1;
				id = getPalletIndex(cell_x, cell_y);

				if(0 <= id && id < palletApplicationID.length) {
					id = getPalletIndex(cell_x, cell_y);
				} else {
					id = -1;
				}

				if(SwingUtilities.isRightMouseButton(e)) {
					if(0 <= id) {
						rightClickedApplicationID = palletApplicationID[id];
						applicationMenu.setApplication(application[palletApplicationID[id]]);
						applicationMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				} else if(0 <= id && id <= palletApplicationID.length - 1 && cell_y <= numberOfApplication_Y) {
					generate(palletApplicationID[id]);
				}
			} else {

				// Elsewhere, the target is the front ring entry under the cursor (with the ring
				// open only) or a link under the cursor; the link wins when both match.
				boolean onCursorFlag = false;
				int fileLinkIndex = 0;
				boolean ringFileCursorNormal = false;
				int ringFileIndex = 0;

				if(withCrystalBrowserState) {
					if(cursorOnIndex < ringFiles.length
							&& (mouseOnRingFiles(cursorOnIndex, mouse_sx, mouse_sy) || mouseOnRingFiles(cursorOnIndex, mouse_sx,
									mouse_sy + 20))) {
						rightClickTargetFile = ringFiles[getTargetFileIndex()];
						ringFileCursorNormal = true;
						ringFileIndex = getTargetFileIndex();
					}
				}
				if(links != null) {
					fileLinkIndex = getOnCursorFileLink(mouse_sx, mouse_sy);
					if(fileLinkIndex != -1) {
						rightClickTargetFile = links[fileLinkIndex].file;
						onCursorFlag = true;
					}
				}


				// A right click opens the file menu, set up for a ring file, a link or blank
				// space.
				if(SwingUtilities.isRightMouseButton(e)) {
					if(ringFileCursorNormal && withCrystalBrowserState) {
						pointerElement.setOffset(-e.getX() + 25, height / 2 - e.getY() + 25);
						delayedRepaint(30);
						fileMenu.setFile(this.rightClickTargetFile);
						fileMenu.show(e.getComponent(), e.getX(), e.getY());
					} else if(onCursorFlag) {
						pointerElement.setOffset(-e.getX() + 25, height / 2 - e.getY() + 25);
						delayedRepaint(30);
						fileMenu.setLink(rightClickTargetFile);
						fileMenu.show(e.getComponent(), e.getX(), e.getY());
					} else {
						fileMenu.setBlank();
						fileMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				} else {
					// A Ctrl-click adds the link, or otherwise the front ring entry, to the
					// reserve window.
					if(this.keyPressing_CTRL) {
						if(onCursorFlag) {
							fileReserveWindow.reserve(this.links[fileLinkIndex].getFile());
						} else {
							fileReserveWindow.reserve(this.ringFiles[cursorOnIndex]);
						}
					} else {
						if(onCursorFlag) {
							// Double-clicking a link to a directory moves the ring there when it
							// is open, or hands the directory to the file browser application when
							// it is closed. A link to a file opens with the application stored in
							// linkTypes.
							if(e.getClickCount() == 2) {
								if(links[fileLinkIndex].getFile().isDirectory()) {
									if(withCrystalBrowserState) {
										directoryManager.setCurrentDirectory(links[fileLinkIndex].getFile());
										subThread.goDifferentRingAnimation(links[fileLinkIndex].getFile());
									} else {
										int browseApplicationID = getFileBrowserApplicationID();
										if(browseApplicationID != -1) {
											generate(links[fileLinkIndex].getFile(), browseApplicationID);
										}
									}
								} else {
									generate(links[fileLinkIndex].getFile(), linkTypes[fileLinkIndex]);
								}
							} else if(e.getClickCount() == 1) {
								pointerElement.setOffset(-e.getX() + 25, height / 2 - e.getY() + 25);
								delayedRepaint(30);
							}

						} else {
							// A double-click on the ring acts only while the ring is open:
							// directories are entered, and files open with their typed
							// application.
							if(e.getClickCount() == 2) {
								if(withCrystalBrowserState) {
									if(ringFiles[cursorOnIndex].isDirectory()) {

										directoryManager.setCurrentDirectory(ringFiles[cursorOnIndex]);

										subThread.goLowerRingAnimation(ringFiles[cursorOnIndex]);
									} else if(0 <= ringFileTypes[cursorOnIndex]) {
										// A file no application claims (UNKNOWN, or DIRECTORY for a dotless
										// name) opens nothing.
										generate(ringFiles[cursorOnIndex], ringFileTypes[cursorOnIndex]);
									}
								}
							} else if(e.getClickCount() == 1) {
								// A single click moves the pointer marker only when the cursor is
								// over the front entry, then repaints.
								if(ringFileCursorNormal) {
									pointerElement.setOffset(-e.getX() + 25, height / 2 - e.getY() + 25);
								}
								delayedRepaint(30);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each wheel notch turns the ring by 0.037 rad times the scroll amount. The result is wrapped
	 * into the range (0, 2π]; at 0 the front index would be one past the last entry.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		double scrollX = e.getScrollAmount();

		// A negative wheel rotation turns the ring one way and a positive one the other way; with
		// a scroll amount of 3, each event moves lambda by 0.111 rad.
		if(e.getWheelRotation() < 0) {
			lambda += scrollX * 0.037;
		} else {
			lambda -= scrollX * 0.037;
		}
		if(lambda > 2 * Math.PI) {
			lambda -= 2 * Math.PI;
		} else if(lambda <= 0) {
			lambda += 2 * Math.PI;
		}
		rotRing();
	}

	/**
	 * Target of drops and launches, set by hovering, clicks and external drops.
	 */
	private File targetFile = new File(".");
	public String nativeShellPath = "null";
	/**
	 * Icon offsets for entries off and on the cursor, applied by setTargetFileEffect.
	 */
	public double iconOffsetX_off = 0.7;
	public double iconOffsetY_off = 0.7;
	public double iconOffsetX_on = 1.4;
	public double iconOffsetY_on = 1.4;
	public PinsetOperatorFileReserveWindow fileReserveWindow;
	/**
	 * True while the ring is open; many handlers switch between ring and no-ring behaviour on this
	 * flag.
	 */
	public boolean withCrystalBrowserState = false;
	public PinsetOperatorMainThread mainThread;
	public PinsetOperatorSubThread subThread;
	private PinsetApplicationPropertyWindow applicationPropertyWindow;

	public void actionPerformed(ActionEvent e) {

		if(e.getActionCommand().equals("Make Directory")) {
			String directoryName = JOptionPane.showInputDialog(this,
					"名前を入力してください。/ Please input the name.");
			// The new name is joined to the current directory. A cancelled dialog gives a null
			// name, and nothing is made.
			File directory = new File(currentDirectory.getPath() + fileSeparator + directoryName);
			if(directoryName == null) {
				// A cancelled dialog makes nothing.
			} else if(directory.exists()) {
				JOptionPane.showMessageDialog(this, "その名前は既に存在します。/ The directory already exists.",
						"その名前は既に存在します。/ The directory already exists.", JOptionPane.INFORMATION_MESSAGE);
			} else {
				// After mkdir the ring is reloaded, so the new entry can be found, turned to and
				// highlighted.
				directory.mkdir();
				reloadRing();
				for(int i = 0; i < ringFiles.length; i++) {
					if(ringFiles[i].getPath().equals(directory.getPath())) {
						rotRing(i);
						setTargetFileEffect(i);
					}
				}
				delayedRepaint(50);
			}
		} else if(e.getActionCommand().equals("Make File")) {
			// Make File follows the same steps as Make Directory, using createNewFile. An
			// IOException leaves the ring as it was.
			String fileName = JOptionPane.showInputDialog(this, "名前を入力してください。/ Please input the name.");
			File file = new File(currentDirectory.getPath() + fileSeparator + fileName);
			if(fileName == null) {
				// A cancelled dialog makes nothing.
			} else if(file.exists()) {
				JOptionPane.showMessageDialog(this, "その名前は既に存在します。/ The file already exists.",
						"その名前は既に存在します。/ The file already exists.", JOptionPane.INFORMATION_MESSAGE);
			} else {
				try {
					file.createNewFile();
					reloadRing();
					for(int i = 0; i < ringFiles.length; i++) {
						if(ringFiles[i].getPath().equals(file.getPath())) {
							rotRing(i);
							setTargetFileEffect(i);
						}
					}
					delayedRepaint(50);
				} catch(IOException ex) {
				}
			}
		} else if(e.getActionCommand().equals("Rename")) {
			// The new name is placed in the current directory, and the rename happens only when
			// nothing exists there yet.
			String rename = JOptionPane.showInputDialog(this, "名前を入力してください。/ Please input the name.");
			File file = new File(currentDirectory.getPath() + fileSeparator + rename);
			if(rename == null) {
				// A cancelled dialog leaves the file alone.
			} else if(file.exists()) {
				JOptionPane.showMessageDialog(this, "その名前は既に存在します。/ The file already exists.",
						"その名前は既に存在します。/ The file already exists.", JOptionPane.INFORMATION_MESSAGE);
			} else {
				rightClickTargetFile.renameTo(file);
				reloadRing();
			}
		} else if(e.getActionCommand().equals("Copy")) {
			// Copy only records the file; Paste does the copying.
			copyTargetFile = rightClickTargetFile;
		} else if(e.getActionCommand().equals("Paste")) {
			// Paste picks a free name in the current directory and copies. copy_DIRECT reloads the
			// ring itself, so the new entry can be found and turned to.
			File targetFile = getPreferedNamedFile(new File(currentDirectory.getPath() + fileSeparator
					+ copyTargetFile.getName()));
			copy(copyTargetFile, targetFile);
			for(int i = 0; i < ringFiles.length; i++) {
				if(ringFiles[i].getPath().equals(targetFile.getPath())) {
					rotRing(i);
					setTargetFileEffect(i);
				}
			}
			delayedRepaint(50);
		} else if(e.getActionCommand().equals("Delete")) {
			// A file already in the trash directory is deleted for good, recursively, after a
			// confirmation. Any other file is moved into the trash after a confirmation.
			if(isTrashReserved(rightClickTargetFile)) {
				if(JOptionPane.showConfirmDialog(
						null,
						new String[] {
								"" + rightClickTargetFile,
								" ",
								"このファイル（又はディレクトリ）をコンピュータから削除します。",
								"削除すると、ゴミ箱などからも復元する事はできません。",
								"本当に削除しますか?",
								"You will be unable to restor this file ( or directory ) anyway, if you delete it.",
								"Are you sure you want to delete this file ( or directory ) from your computer?" },
						"！ CAUTION ", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					deleteFile(rightClickTargetFile);
				}
			} else {
				if(JOptionPane.showConfirmDialog(
						null,
						new String[] {
								"" + rightClickTargetFile,
								" ",
								"このファイル（又はディレクトリ）を削除保管場所に移動しますか?",
								"Do you want to move this file ( or directory ) to `TrashReserver' directory?" },
						"！ CAUTION ", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					trashFile(rightClickTargetFile);
					reloadRing();
					delayedRepaint(50);
				}
			}
		} else if(e.getActionCommand().equals("Delete ( desktop link )")) {
			removeFileLink(rightClickTargetFile);
			delayedRepaint(50);
		} else if(e.getActionCommand().equals("Location")) {
			// Location moves the ring to the folder that holds the link's file.
			directoryManager.setCurrentDirectory(new File(rightClickTargetFile.getParent()));
			reloadRing();
		} else if(e.getActionCommand().equals("Property and settings")) {
			// The property window is created on first use and reused afterwards.
			if(applicationPropertyWindow == null) {
				applicationPropertyWindow = new PinsetApplicationPropertyWindow();
			}
			applicationPropertyWindow.setApplication(application[rightClickedApplicationID]);
			applicationPropertyWindow.setVisible(true);
		} else if(e.getActionCommand().equals("Uninstall")) {
			if(JOptionPane.showConfirmDialog(
					this,
					new String[] { "このアプリケーションを登録解除しますか?",
							"Are you sure you want to uninstall this application?" }, "！", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Uninstall blanks the application's fields to NULLTYPE, so the next
				// saveSettingFile writes it that way and loadLogFile skips it on the next start.
				// Until then, the entry stays in the arrays.
				String type = "NULLTYPE";
				application[rightClickedApplicationID].name = type;
				application[rightClickedApplicationID].info = type;
				application[rightClickedApplicationID].name = type;
				application[rightClickedApplicationID].corePath_absolute = type;
				application[rightClickedApplicationID].corePath_relative = type;
				application[rightClickedApplicationID].applicationImagePath_absolute = type;
				application[rightClickedApplicationID].applicationImagePath_relative = type;
				application[rightClickedApplicationID].fileImagePath_absolute = type;
				application[rightClickedApplicationID].fileImagePath_relative = type;
				application[rightClickedApplicationID].extention = new String[] { "" };

				JOptionPane.showMessageDialog(
						null,
						new String[] { "このアプリケーションを登録解除しました。変更を反映させるには、このソフトウェアを再起動してください。",
								"You must restart this software for the configuration changes." },
						"ApplicationImporter", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * Links are created and dragged at depth -37, which setDesktopSphereOffset also uses as the
	 * reference for its x shift.
	 */
	private double fileLinkIconSize = 1.54;
	private double fileLinkStringSize = 1.54;
	private double fileLinkDefaultZ = -37.0;

	/**
	 * Index of the last hovered link, or -1 when no link is hovered.
	 */
	public int targetedLinkIndex;

	/**
	 * Application id chosen by the last pallet right click, used by the property and uninstall
	 * actions.
	 */
	private int rightClickedApplicationID = -1;

	/**
	 * Files gathered by the last area selection.
	 */
	public File[] selectingFiles;



	public int getTargetApplicationID() {
		// Maps the last drag position to a pallet cell and looks up its application.
		int targetCellX = (width - mouse_cursorX) / iconDx + 1;
		int targetCellY = mouse_cursorY / iconDy + 1;
		int targetID = -1;

		if(palletApplicationID != null && palletApplicationID.length > 0) {
			targetID = getPalletIndex(targetCellX, targetCellY);
			if(0 <= id && id < palletApplicationID.length) {
				targetID = palletApplicationID[id];
			}
		}

		if(targetID <= palletApplicationID.length - 1 && targetCellY <= numberOfApplication_Y) {
			return targetID;
		} else {
			return -1;
		}

	}

	public PinsetOperatorStatusDisplayWindow statusDisplayWindow;

	public int getTargetFileIndex() {
		return this.cursorOnIndex;
	}

	public File getTargetFile() {
		return this.targetFile;
	}

	public void setTargetFile(File file) {
		this.targetFile = file;
	}

	/**
	 * Rotates the ring so entry targetIndex comes to the front, centred. For 8 entries, index 2
	 * shows an angle of 2π - π/2; lambda is kept half a step less, as rotRing_NOREPAINT shows it.
	 */
	public void rotRing(int targetIndex) {
		double angle = 2 * Math.PI - targetIndex * ((2 * Math.PI) / ringFiles.length);
		lambda = angle - d_angle * 0.5;

		ringSystem.setAngle(theta, phi, angle);

		displayPanel.repaint3DRequest();
		transformVertexVectors();

	}

	public void rotRing() {
		rotRing_NOREPAINT();
		displayPanel.repaint3DRequest();
	}

	/**
	 * Wraps lambda into the range (0, 2π], where the front index below stays inside the ring, and
	 * turns the ring by an extra half step so the front entry sits centred. The front index is then
	 * (2π - lambda) / step. For example, with 8 entries and lambda = 2π - π/2 the index is 2.
	 */
	public void rotRing_NOREPAINT() {
		try {
			if(lambda > 2 * Math.PI) {
				lambda -= 2 * Math.PI;
			} else if(lambda <= 0) {
				lambda += 2 * Math.PI;
			}
			// The ring is shown half a step further than lambda, so the front entry sits centred
			// in the front position rather than at its edge.
			ringSystem.setAngle(theta, phi, this.lambda + d_angle * 0.5);

			double angle = (2 * Math.PI) / ringFiles.length;
			// The cast floors the quotient; with 8 entries, any lambda in (5π/4, 3π/2] selects
			// index 2.
			cursorOnIndex = (int) ((2 * Math.PI - lambda) / angle);

			// Every entry is reset to the off-cursor look before the front entry is enlarged.
			for(int i = 0; i < ringFiles.length; i++) {
				ringStringElements[i].setColor(offCursorColor);

				ringStringElements[i].setFont(offCursorFont);
				ringStringElements[i].setSize(offCursorSize);
				ringStringShadowElements[i].setFont(offCursorFont);
				ringStringShadowElements[i].setSize(offCursorSize);

				ringImageElements[i].setSize(0.8, 0.8);
				ringImageElements[i].setOffset(iconOffsetX_off, iconOffsetX_off);
			}

			try {
				ringStringElements[this.cursorOnIndex].setColor(Color.red);
				ringStringElements[this.cursorOnIndex].setFont(onCursorFont);
				ringStringElements[this.cursorOnIndex].setSize(onCursorSize);

				ringStringShadowElements[this.cursorOnIndex].setFont(onCursorFont);
				ringStringShadowElements[this.cursorOnIndex].setSize(onCursorSize);

				ringImageElements[this.cursorOnIndex].setSize(2.07, 2.07);
				ringImageElements[this.cursorOnIndex].setOffset(iconOffsetX_on, iconOffsetX_on);

			} catch(ArrayIndexOutOfBoundsException e) {
			}

			// Hit boxes follow the new angle. Until the ring exists, the NullPointerException is
			// caught.
			transformVertexVectors();

		} catch(NullPointerException e) {
		}

	}

	public void goParentRing_NOREPAINT() {
		// Moves up one level and rebuilds the ring without turning it.
		directoryManager.goParent();

		reloadRing();
	}

	public void goParentRing() {
		goParentRing_NOREPAINT();

		rotRing();
	}


	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	public File[] getCurrentList() {
		return null;
	}

	public File getCurrentDirectory() {
		return currentDirectory;
	}

	public Image getPreferredImage(File file) {
		// The extension is the second piece of the name split on '.'. Class files get the gear
		// icon, and other files get the file image of the last application that lists the
		// extension, or the unknown icon. Directories and dotless names get the directory icon.
		String path = file.getName();
		String[] extentionList = path.split("\\.");
		Image preferredImage = unknownIconImage;
		if(extentionList.length != 1 && !file.isDirectory()) {
			if(extentionList[1].equals("class") || extentionList[1].equals("CLASS")) {
				preferredImage = classFileIconImage;
			} else {
				for(int i = 0; i < application.length; i++) {
					int q = application[i].extention.length;
					for(int h = 0; h < q; h++) {
						if(application[i].extention[h].equals(extentionList[1])) {
							preferredImage = application[i].image_file;
						}
					}
				}
			}
		} else {
			preferredImage = directoryIconImage;
		}
		return preferredImage;
	}

	public int getPreferredApplicationID(File file) {
		// Returns -1 for directories, dotless names and class files, otherwise the id of the last
		// application that lists the extension. The file need not exist, which lets Ctrl+V look up
		// applications by names such as a.SYSTEM_DAEMON_COPYPROCESS.
		String path = file.getName();
		String[] extentionList = path.split("\\.");
		int applicationID = -1;

		if(extentionList.length != 1 && !file.isDirectory() && !extentionList[1].equals("class")
				&& !extentionList[1].equals("CLASS")) {
			for(int i = 0; i < application.length; i++) {
				int q = application[i].extention.length;
				for(int h = 0; h < q; h++) {
					if(application[i].extention[h].equals(extentionList[1])) {
						applicationID = i;
					}
				}
			}
		}
		return applicationID;
	}

	public int getPreferredType(File file) {
		// Works like getPreferredApplicationID, but gives UNKNOWN when nothing matches and
		// DIRECTORY for directories and dotless names. Class files are matched like any other
		// extension.
		String path = file.getName();
		String[] extentionList = path.split("\\.");
		int applicationID = UNKNOWN;

		if(extentionList.length != 1 && !file.isDirectory()) {
			for(int i = 0; i < application.length; i++) {
				int q = application[i].extention.length;
				for(int h = 0; h < q; h++) {
					if(application[i].extention[h].equals(extentionList[1])) {
						applicationID = i;
					}
				}
			}
		} else {
			applicationID = DIRECTORY;
		}
		return applicationID;
	}

	public File copyTargetFiles[];

	public void setCopyTargetFile(File file) {
		// Keyboard copy buffer, which Ctrl+V reads.
		copyTargetFiles = new File[] { file };
	}

	public void setCopyTargetFiles(File[] files) {
		this.copyTargetFiles = files;
	}

	public File[] getCopyTargetFiles() {
		return this.copyTargetFiles;
	}


	public boolean copy(File source, File target) {
		return copy_DIRECT(source, target);

	}

	public boolean copy_DIRECT(File source, File target) {
		// Copies a file with copyFile. A directory tree is copied by making the target, under a
		// free name if the name is taken, and then copying each child. Empty subdirectories are
		// only made, and the first failure hides the status window and returns false. The ring is
		// reloaded after each file or directory copied.
		boolean booleanFrag = false;
		File targetFile;
		File sourceFile;

		String[] fileList = source.list();
		if(source.exists()) {
			if(!source.isDirectory()) {
				booleanFrag = copyFile(source, target);
				reloadRing();
			} else {
				if(target.exists()) {
					target = getPreferedNamedFile(target);
				}
				target.mkdir();
				for(int i = 0; i < fileList.length; i++) {
					sourceFile = new File(source.getPath() + fileSeparator + fileList[i]);
					targetFile = new File(target.getPath() + fileSeparator + fileList[i]);
					if(sourceFile.isDirectory()) {
						if(sourceFile.list().length == 0) {
							booleanFrag = targetFile.mkdir();
						} else {
							booleanFrag = copy(sourceFile, targetFile);
						}
					} else {
						booleanFrag = copyFile(sourceFile, targetFile);
					}


					if(booleanFrag == false) {
						statusDisplayWindow.setVisible(false);
						return false;
					}
				}
				reloadRing();
			}
		} else {
			return false;
		}
		return booleanFrag;
	}

	public File getPreferedNamedFile(File file) {
		// Adds the prefix (2), (3) and so on until the name is free: a.txt becomes (2)a.txt, then
		// (3)a.txt. With the prefix at the front, the extension stays where the type lookups find
		// it.
		String name = file.getName();
		String parentPath = file.getParent();
		file = new File(file.getPath());

		int copyNumber = 2;
		if(file.exists()) {
			for(; file.exists(); copyNumber++) {
				file = new File(parentPath + fileSeparator + "(" + copyNumber + ")" + name);
			}
		}

		return file;
	}

	public boolean copyFile(File sourceFile, File targetFile) {
		// Moves the whole source through a FileChannel into the target, which first gets a free
		// name if it already exists. An IOException gives false.
		boolean booleanFrag = true;
		if(targetFile.exists()) {
			targetFile = getPreferedNamedFile(targetFile);
		}

		try {
			FileChannel sourceChannel;
			FileChannel targetChannel;
			sourceChannel = new FileInputStream(sourceFile.getPath()).getChannel();
			targetChannel = new FileOutputStream(targetFile.getPath()).getChannel();
			sourceChannel.transferTo(0, sourceChannel.size(), targetChannel);
			sourceChannel.close();
			targetChannel.close();
			sourceChannel = null;
			targetChannel = null;

		} catch(FileNotFoundException ex) {
		} catch(IOException exe) {
			booleanFrag = false;
		}

		return booleanFrag;
	}

	public boolean trashFile(File fromFile) {
		// Moves the file by renaming it into the trash directory, numbered when the name is taken,
		// and returns renameTo's result. The trash directory itself is refused, compared by
		// identity.
		if(fromFile != trashDirectory) {
			if(!trashDirectory.exists()) {
				trashDirectory.mkdir();
			}

			String name = fromFile.getName();

			File toFile = new File(trashPath + fileSeparator + name);
			if(toFile.exists()) {
				toFile = getPreferedNamedFile(toFile);
			}

			return fromFile.renameTo(toFile);
		} else {
			return false;
		}
	}

	public boolean isTrashReserved(File file) {
		// True only when the file's parent path equals trashPath as text.
		if(file.getParent().equals(trashPath)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean deleteFile(File delFile) {
		// Deletes files directly and directories depth-first, children before the directory
		// itself, and returns false at the first failure, leaving the rest in place. The ring is
		// reloaded after each deletion step.
		boolean booleanFrag = false;
		int i = 0;
		File sourceFile;

		String[] fileList = delFile.list();
		if(delFile.exists()) {
			if(!delFile.isDirectory()) {
				booleanFrag = delFile.delete();
				reloadRing();
			} else {

				for(i = 0; i < fileList.length; i++) {
					sourceFile = new File(delFile.getPath() + fileSeparator + fileList[i]);

					if(sourceFile.isDirectory()) {
						if(sourceFile.list().length == 0) {
							booleanFrag = sourceFile.delete();
						} else {
							booleanFrag = deleteFile(sourceFile);
						}
					} else {
						booleanFrag = sourceFile.delete();
					}
					if(booleanFrag == false) {
						return false;
					}
				}
				booleanFrag = delFile.delete();
				reloadRing();

			}
		} else {
			return false;
		}
		return booleanFrag;
	}

	/**
	 * Adds the applications in order, each taking the next id, and rebuilds the pallet (with none
	 * given, it only rebuilds). While the constructor reads the setting file the ring does not
	 * exist yet: the pallet's icons are built, the ring reload that ends reloadPallet fails, and
	 * the constructor loads the ring itself later.
	 */
	public void loadApplication(PinsetApplication[] applications) {
		for(int i = 0; i < applications.length; i++) {
			addApplication(applications[i]);
		}
		try {
			reloadPallet();
		} catch(NullPointerException e) {
		}
	}

	public File getFileFromDialog() {
		// Returns null when the dialog is cancelled or gives an empty directory or name.
		File file = null;

		FileDialog fileDialog = new FileDialog(this);
		fileDialog.setMode(FileDialog.LOAD);
		fileDialog.setTitle("ファイルを選択してください。 Choose the file to open.");
		fileDialog.setVisible(true);

		String directory = fileDialog.getDirectory();
		String fileName = fileDialog.getFile();
		if((directory != null) && (directory.length() != 0) && (fileName != null) && (fileName.length() != 0)) {
			file = new File(directory + fileName);
			if(file != null) {
				return file;
			} else {
				return null;
			}
		} else {
			return null;
		}

	}

	public boolean isFileList(File file) {
		// True when the second piece of the name split on '.' is filelist.
		String[] extentionList = file.getName().split("\\.");
		if(extentionList.length >= 2) {
			if(extentionList[1].equals("filelist")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the file twice: the first pass counts the non-blank lines so the array can be sized,
	 * and the second fills it. Each line is "path(alternative)", or a path that exists as a whole,
	 * such as a numbered copy "(2)name". The alternative is used when the first path does not
	 * exist, and a file that is still missing gets a dialog but keeps its slot.
	 */
	public File[] decodeFileList(File file) {
		File[] properFiles;

		try {
			FileReader fileReader = new FileReader(file.getPath());
			BufferedReader reader = new BufferedReader(fileReader);

			int regularLines = 0;
			String line;

			while((line = reader.readLine()) != null) {
				if(!line.equals("") && !line.equals(" ") && !line.equals("\t")) {
					regularLines++;
				}
			}

			properFiles = new File[regularLines];
			fileReader = new FileReader(file.getPath());
			reader = new BufferedReader(fileReader);

			int index = 0;
			String[] pieces;
			while((line = reader.readLine()) != null) {
				if(!line.equals("") && !line.equals(" ") && !line.equals("\t")) {
					// A line whose whole text exists as a path is used as is, which keeps names
					// such as (2)a.txt intact. Any other line is split at '(': a.txt(b.txt) gives
					// a.txt and b.txt), and the ')' is then stripped from the second piece.
					pieces = new File(line).exists() ? new String[] { line } : line.split("\\(");
					properFiles[index] = new File(pieces[0]);
					if(!properFiles[index].exists() && 2 <= pieces.length) {
						pieces[1] = pieces[1].replaceAll("\\)", "");
						properFiles[index] = new File(pieces[1]);
					}
					if(!properFiles[index].exists()) {
						if(2 <= pieces.length) {
							JOptionPane.showMessageDialog(this, "File not found: " + pieces[0] + " or " + pieces[1],
									"!", JOptionPane.INFORMATION_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(this, "File not found: " + pieces[0], "!",
									JOptionPane.INFORMATION_MESSAGE);
						}
					}
					index++;
				}
			}
		} catch(FileNotFoundException ex) {
			return null;
		} catch(IOException ex) {
			return null;
		}
		return properFiles;
	}

	/**
	 * History of up to 50 directories, newest at index 0.
	 */
	private int directoriesHistoryRegistered_N = 0;
	private int directoriesHistoryCapacity = 50;
	private File[] directoriesHistory = new File[directoriesHistoryCapacity];
	private File[] directoriesHistory_cache = new File[directoriesHistoryCapacity];

	public void registerDirectoriesHistory(File file) {
		// A File object other than the newest one is pushed, moving older entries down and
		// dropping the oldest when the history is full; the count is capped at the capacity.
		// Identity is compared, so the same path arriving as a new object is pushed again.
		if(file != directoriesHistory[0]) {
			for(int i = directoriesHistoryCapacity - 2; i >= 0; i--) {
				directoriesHistory[i + 1] = directoriesHistory[i];
			}
			directoriesHistory[0] = file;
			directoriesHistoryRegistered_N++;
			if(directoriesHistoryRegistered_N > directoriesHistoryCapacity) {
				directoriesHistoryRegistered_N = directoriesHistoryCapacity;
			}
		}
	}

	public File loadPreviousDirectory() {
		// Pops the newest entry; with an empty history, the current directory is returned.
		if(directoriesHistoryRegistered_N >= 1) {
			File pastFile = directoriesHistory[0];

			directoriesHistoryRegistered_N--;
			for(int i = 0; i < directoriesHistoryCapacity - 1; i++) {
				directoriesHistory[i] = directoriesHistory[i + 1];
			}
			return pastFile;
		}
		return currentDirectory;
	}


	/**
	 * Exit is allowed only while the application runs, so that an application can call System.exit
	 * only during its own call. When the application throws, PinsetApplication.generate resets
	 * exit permission itself.
	 */
	public void generate(int applicationID) {
		try {
			if(application[applicationID] != null) {
				pinsetOperatorSecurityManager.setExitPermission(true);
				application[applicationID].generate(this);
				pinsetOperatorSecurityManager.setExitPermission(false);
			}
		} catch(SecurityException e) {
		}
	}

	public void generate(File file, int applicationID) {
		// File lists are decoded into their files for most applications, but the applications
		// named FileListMaker and TrashBin receive the list file itself. Exit is permitted only
		// around the call, and a SecurityException is swallowed.
		try {
			if(isFileList(file)) {
				if(application[applicationID].name.equals("FileListMaker")) {
					pinsetOperatorSecurityManager.setExitPermission(true);
					application[applicationID].generate(file, this);
					pinsetOperatorSecurityManager.setExitPermission(false);
				} else if(application[applicationID].name.equals("TrashBin")) {
					pinsetOperatorSecurityManager.setExitPermission(true);
					application[applicationID].generate(file, this);
					pinsetOperatorSecurityManager.setExitPermission(false);
				} else {
					pinsetOperatorSecurityManager.setExitPermission(true);
					application[applicationID].generate(decodeFileList(file), this);
					pinsetOperatorSecurityManager.setExitPermission(false);
				}
			} else {
				pinsetOperatorSecurityManager.setExitPermission(true);
				application[applicationID].generate(file, this);
				pinsetOperatorSecurityManager.setExitPermission(false);
			}
		} catch(SecurityException e) {
		}
	}

	public void generate_DIRECT(File file, int applicationID) {

		// Unlike generate, this lets a SecurityException propagate to the caller.
		pinsetOperatorSecurityManager.setExitPermission(true);
		application[applicationID].generate(file, this);
		pinsetOperatorSecurityManager.setExitPermission(false);
	}

	public void generate_DIRECT(String string, int applicationID) {

		pinsetOperatorSecurityManager.setExitPermission(true);
		application[applicationID].generate(string, this);
		pinsetOperatorSecurityManager.setExitPermission(false);
	}

	public void generate(File[] orignalFiles, int applicationID) {
		// Launches the application with several files, with exit permitted only around the call.
		try {

			pinsetOperatorSecurityManager.setExitPermission(true);
			application[applicationID].generate(orignalFiles, this);
			pinsetOperatorSecurityManager.setExitPermission(false);
		} catch(SecurityException e) {
		}

	}

	public void generate_DIRECT(File[] orignalFiles, int applicationID) {
		try {
			pinsetOperatorSecurityManager.setExitPermission(true);
			application[applicationID].generate(orignalFiles, this);
			pinsetOperatorSecurityManager.setExitPermission(false);
		} catch(SecurityException e) {
		}
	}

	public void generate(String[] orignalFiles, int applicationID) {
		try {
			pinsetOperatorSecurityManager.setExitPermission(true);
			application[applicationID].generate(orignalFiles, this);
			pinsetOperatorSecurityManager.setExitPermission(false);
		} catch(SecurityException e) {
		}
	}

	public void generate_DIRECT(String[] orignalFiles, int applicationID) {
		try {
			pinsetOperatorSecurityManager.setExitPermission(true);
			application[applicationID].generate(orignalFiles, this);
			pinsetOperatorSecurityManager.setExitPermission(false);
		} catch(SecurityException e) {
		}
	}

}
