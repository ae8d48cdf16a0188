package fenrolio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop's jobs, driven through its own mouse handlers and menus in a real window (run under
 * Xvfb). The kernel keeps dialoid_setting.txt and TrashReserver in the working directory.
 */
public class PinsetOperatorKernelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final File SETTINGS = new File("dialoid_setting.txt");

	PinsetOperatorKernel kernel;

	File home;

	@Before
	public void makeHome() throws Exception {
		SETTINGS.delete();
		home = tmp.newFolder("home");
		new File(home, "docs").mkdir();
		new File(home, "docs/inner.txt").createNewFile();
		for(String name : new String[] { "alpha.txt", "beta.txt", "gamma.txt" }) {
			new File(home, name).createNewFile();
		}
	}

	@After
	public void close() throws Exception {
		if(kernel != null) {
			SwingUtilities.invokeAndWait(() -> kernel.dispose());
		}
		SETTINGS.delete();
	}

	/** Starts the desktop the way its main does, after writing the given setting lines. */
	PinsetOperatorKernel open(String... settings) throws Exception {
		if(settings.length > 0) {
			Files.write(SETTINGS.toPath(), Arrays.asList(settings));
		}
		kernel = new PinsetOperatorKernel();
		idle();
		return kernel;
	}

	PinsetOperatorKernel openAt(File directory) throws Exception {
		return open("LASTDIRECTORY=" + directory + ";" + directory);
	}

	void idle() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while((kernel.subThread.isAnimating() || !kernel.mouseListenerEnabled) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	void mouse(int id, Point p, int clicks, int button) throws Exception {
		Component panel = kernel.getDisplayPanel();
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		boolean down = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED;
		MouseEvent e = new MouseEvent(panel, id, System.currentTimeMillis(), down ? mask : 0, p.x, p.y, clicks, false,
				id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : button);
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(e));
		idle();
	}

	void wheel(int rotation) throws Exception {
		Component panel = kernel.getDisplayPanel();
		MouseWheelEvent e = new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 300, 300, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation);
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(e));
	}

	int index(String name) {
		return Arrays.asList(kernel.directoryManager.list()).indexOf(name);
	}

	/** The pixel of a ring entry's icon, inside its hit box. */
	Point entry(String name) {
		int i = index(name);
		return new Point(kernel.screen.getProjectedX(kernel.ringImageElements[i]), kernel.screen
				.getProjectedY(kernel.ringImageElements[i]));
	}

	void hover(String name) throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, entry(name), 0, MouseEvent.NOBUTTON);
	}

	/** Right-clicks at p and clicks the popup item with the given label. */
	void popup(Point p, String item) throws Exception {
		mouse(MouseEvent.MOUSE_CLICKED, p, 1, MouseEvent.BUTTON3);
		SwingUtilities.invokeAndWait(() -> {
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			for(Component c : ((JPopupMenu) path[0]).getComponents()) {
				if(c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)) {
					MenuSelectionManager.defaultManager().clearSelectedPath();
					((JMenuItem) c).doClick(0);
					return;
				}
			}
			throw new AssertionError("no item " + item);
		});
		idle();
	}

	/** Answers the next option pane with the text typed, or with the option chosen. */
	static void answer(Object value) {
		new Thread(() -> {
			JDialog shown = null;
			for(int n = 0; n < 200 && (shown == null || shown.isShowing()); n++) {
				for(Window w : Window.getWindows()) {
					if(shown == null && w.isShowing() && w instanceof JDialog
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						shown = (JDialog) w;
					}
				}
				if(shown != null) {
					JOptionPane pane = (JOptionPane) shown.getContentPane().getComponent(0);
					SwingUtilities.invokeLater(() -> {
						if(value instanceof String) {
							pane.setInputValue(value);
						}
						pane.setValue(value instanceof String ? (Object) JOptionPane.OK_OPTION : value);
					});
				}
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
				}
			}
		}).start();
	}

	@Test
	public void opensTheWorkingDirectoryAsARing() throws Exception {
		open();
		File workingDirectory = new File(System.getProperty("user.dir"));
		assertEquals(workingDirectory, kernel.getCurrentDirectory());
		assertTrue(kernel.withCrystalBrowserState);
		assertEquals(workingDirectory.list().length, kernel.ringImageElements.length);
	}

	@Test
	public void hoverHighlightsTheEntryUnderTheCursor() throws Exception {
		openAt(home);
		for(String name : new String[] { "beta.txt", "gamma.txt" }) {
			hover(name);
			assertEquals(index(name), kernel.getTargetFileIndex());
			assertEquals(new File(home, name), kernel.getTargetFile());
		}
	}

	@Test
	public void wheelAndVerticalDragTurnTheRing() throws Exception {
		openAt(home);
		int front = kernel.cursorOnIndex;
		for(int n = 0; n < 40 && kernel.cursorOnIndex == front; n++) {
			wheel(-1);
		}
		assertEquals((front + 3) % 4, kernel.cursorOnIndex % 4);
		front = kernel.cursorOnIndex;
		mouse(MouseEvent.MOUSE_PRESSED, new Point(450, 300), 1, MouseEvent.BUTTON1);
		for(int y = 295; y >= 50; y -= 5) {
			mouse(MouseEvent.MOUSE_DRAGGED, new Point(450, y), 0, MouseEvent.BUTTON1);
		}
		mouse(MouseEvent.MOUSE_RELEASED, new Point(450, 50), 1, MouseEvent.BUTTON1);
		assertNotEquals(front, kernel.cursorOnIndex);
	}

	@Test
	public void doubleClickEntersADirectoryAndTheLabelsWalkTheHistory() throws Exception {
		openAt(home);
		File docs = new File(home, "docs");
		hover("docs");
		mouse(MouseEvent.MOUSE_CLICKED, entry("docs"), 2, MouseEvent.BUTTON1);
		assertEquals(docs, kernel.getCurrentDirectory());
		assertEquals(1, kernel.ringImageElements.length);

		PinsetOperatorMenuBar bar = kernel.mainMenuBar;
		release(bar.returnLabel);
		assertEquals(home, kernel.getCurrentDirectory());
		release(bar.goLabel);
		assertEquals(docs, kernel.getCurrentDirectory());
		release(bar.upLabel);
		assertEquals(home, kernel.getCurrentDirectory());
		assertEquals(4, kernel.ringImageElements.length);
		hover("beta.txt");
		assertEquals(new File(home, "beta.txt"), kernel.getTargetFile());
	}

	void release(Component label) throws Exception {
		MouseEvent e = new MouseEvent(label, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false,
				MouseEvent.BUTTON1);
		SwingUtilities.invokeAndWait(() -> label.dispatchEvent(e));
		idle();
	}

	@Test
	public void rightClickMenuCopiesPastesRenamesMakesAndRemovesToTheTrash() throws Exception {
		openAt(home);
		hover("alpha.txt");
		popup(entry("alpha.txt"), "Copy");
		hover("docs");
		mouse(MouseEvent.MOUSE_CLICKED, entry("docs"), 2, MouseEvent.BUTTON1);
		popup(new Point(450, 100), "Paste");
		assertTrue(new File(home, "docs/alpha.txt").exists());
		assertEquals(2, kernel.ringImageElements.length);

		hover("inner.txt");
		answer("renamed.txt");
		popup(entry("inner.txt"), "Rename");
		assertTrue(new File(home, "docs/renamed.txt").exists());
		assertTrue(Arrays.asList(kernel.directoryManager.list()).contains("renamed.txt"));

		answer("made.txt");
		popup(new Point(450, 100), "Make a file");
		answer("madeDir");
		popup(new Point(450, 100), "Make a directory");
		assertTrue(new File(home, "docs/made.txt").isFile());
		assertTrue(new File(home, "docs/madeDir").isDirectory());
		assertEquals(4, kernel.ringImageElements.length);

		File trashed = new File(kernel.getTrashReserverDirectory(), "made.txt");
		trashed.delete();
		hover("made.txt");
		answer(JOptionPane.YES_OPTION);
		popup(entry("made.txt"), "Remove from the Computer");
		assertFalse(new File(home, "docs/made.txt").exists());
		assertTrue(trashed.exists());
		assertEquals(3, kernel.ringImageElements.length);
		trashed.delete();
	}

	@Test
	public void areaSelectionFillsTheReserveWindow() throws Exception {
		openAt(home);
		mouse(MouseEvent.MOUSE_PRESSED, new Point(120, 20), 1, MouseEvent.BUTTON3);
		for(int n = 1; n <= 20; n++) {
			mouse(MouseEvent.MOUSE_DRAGGED, new Point(120 + 15 * n, 20 + 35 * n), 0, MouseEvent.BUTTON3);
		}
		mouse(MouseEvent.MOUSE_RELEASED, new Point(420, 720), 1, MouseEvent.BUTTON3);
		List<File> reserved = Arrays.asList(kernel.getFileReserveWindow().getReservedFiles());
		assertEquals(4, reserved.size());
		assertTrue(reserved.contains(new File(home, "docs")));
		assertTrue(kernel.getFileReserveWindow().isVisible());
	}

	/** Grips an entry, drags it past the spring onto blank desktop and lets go there. */
	void dragToDesktop(String name, Point drop) throws Exception {
		Point p = entry(name);
		hover(name);
		mouse(MouseEvent.MOUSE_PRESSED, p, 1, MouseEvent.BUTTON1);
		for(int n = 0; n <= 20; n++) {
			mouse(MouseEvent.MOUSE_DRAGGED, new Point(p.x + (drop.x - p.x) * n / 20, p.y + (drop.y - p.y) * n / 20), 0,
					MouseEvent.BUTTON1);
		}
		mouse(MouseEvent.MOUSE_RELEASED, drop, 1, MouseEvent.BUTTON1);
	}

	@Test
	public void anEntryDraggedOntoTheDesktopBecomesALinkThatOpens() throws Exception {
		openAt(home);
		Point drop = new Point(450, 120);
		dragToDesktop("docs", drop);
		assertNotEquals(-1, kernel.getOnCursorFileLink(drop.x, drop.y));
		mouse(MouseEvent.MOUSE_CLICKED, drop, 2, MouseEvent.BUTTON1);
		assertEquals(new File(home, "docs"), kernel.getCurrentDirectory());
	}

	@Test
	public void savedSettingsRestoreTheLastDirectoryAndTheLinks() throws Exception {
		openAt(new File(home, "docs"));
		assertEquals(new File(home, "docs"), kernel.getCurrentDirectory());
		kernel.addFileLink(home, 450, 120);
		kernel.saveSettingFile();
		kernel.saveSettingFile();
		SwingUtilities.invokeAndWait(() -> kernel.dispose());

		open();
		assertEquals(new File(home, "docs"), kernel.getCurrentDirectory());
		assertNotEquals(-1, kernel.getOnCursorFileLink(450, 120));
		kernel.saveSettingFile();
		long links = Files.readAllLines(SETTINGS.toPath()).stream().filter(l -> l.startsWith("DESKTOPFILE=")).count();
		assertEquals(1, links);
	}
}
