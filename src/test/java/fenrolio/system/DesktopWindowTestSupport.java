package fenrolio.system;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
import org.junit.rules.TemporaryFolder;

/**
 * Drives the desktop through its own mouse handlers and menus in a real window (run under Xvfb).
 * The kernel keeps dialoid_setting.txt and TrashReserver in the working directory; each test
 * starts without a setting file and a home folder holding docs/inner.txt and three text files.
 */
public abstract class DesktopWindowTestSupport {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final File SETTINGS = new File("dialoid_setting.txt");

	PinsetOperatorKernel kernel;

	File home;

	@Before
	public void makeHome() throws Exception {
		// A setting file left in the working directory would change how the kernel starts.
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
			// The kernel is disposed on the event thread.
			SwingUtilities.invokeAndWait(() -> kernel.dispose());
		}
		// Deleted again, since the kernel may have written it.
		SETTINGS.delete();
	}

	/** Starts the desktop the way its main does, after writing the given setting lines. */
	PinsetOperatorKernel open(String... settings) throws Exception {
		if(settings.length > 0) {
			// Written before the kernel is built, so it starts with these lines.
			Files.write(SETTINGS.toPath(), Arrays.asList(settings));
		}
		kernel = new PinsetOperatorKernel();
		idle();
		// Without a window manager the frame's first resize event comes or not, by timing; on a
		// desktop the maximise always brings one, so each test starts after it.
		SwingUtilities.invokeAndWait(() -> kernel.componentResized(null));
		return kernel;
	}

	PinsetOperatorKernel openAt(File directory) throws Exception {
		return open("LASTDIRECTORY=" + directory + ";" + directory);
	}

	void idle() throws Exception {
		// Waits up to 10 seconds for animation to stop and the mouse listener to come on, going on
		// without failing after that; the empty invokeAndWait then drains events already queued.
		long end = System.currentTimeMillis() + 10000;
		while((kernel.subThread.isAnimating() || !kernel.mouseListenerEnabled) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	void mouse(int id, Point p, int clicks, int button) throws Exception {
		Component panel = kernel.getDisplayPanel();
		// The button mask is set only while pressed or dragged; drags and moves carry NOBUTTON.
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		boolean down = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED;
		MouseEvent e = new MouseEvent(panel, id, System.currentTimeMillis(), down ? mask : 0, p.x, p.y, clicks, false,
				id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : button);
		// The event goes straight to the panel, so no pointer from the system is needed.
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(e));
		idle();
	}

	void wheel(int rotation) throws Exception {
		Component panel = kernel.getDisplayPanel();
		// No idle follows, so callers wait themselves if they need to.
		MouseWheelEvent e = new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 300, 300, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation);
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(e));
	}

	int index(String name) {
		return Arrays.asList(kernel.directoryManager.list()).indexOf(name);
	}

	/** The pixel of a ring entry's icon, inside its hit box. */
	Point entry(String name) {
		// The position in directoryManager's list is the index into ringImageElements.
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
			// The right click opened the popup, which is the first element of the selected path.
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			for(Component c : ((JPopupMenu) path[0]).getComponents()) {
				if(c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)) {
					// The selection is cleared before the click, so no stale popup remains in the
					// path.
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
		// Runs on its own thread because the dialog blocks the caller; call it before the action
		// that shows the dialog. It polls for up to 20 seconds (200 x 100 ms) and keeps answering
		// while the dialog still shows.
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
						// A String is typed text confirmed with OK; any other value is the option
						// chosen.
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

	void release(Component label) throws Exception {
		// The release goes to the label itself, at 5, 5, with no button held.
		MouseEvent e = new MouseEvent(label, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false,
				MouseEvent.BUTTON1);
		SwingUtilities.invokeAndWait(() -> label.dispatchEvent(e));
		idle();
	}

	/** Grips an entry, drags it past the spring onto blank desktop and lets go there. */
	void dragToDesktop(String name, Point drop) throws Exception {
		Point p = entry(name);
		// The entry is hovered before the press, as a real pointer would reach it.
		hover(name);
		mouse(MouseEvent.MOUSE_PRESSED, p, 1, MouseEvent.BUTTON1);
		// 21 steps with integer division, the last one landing exactly on drop.
		for(int n = 0; n <= 20; n++) {
			mouse(MouseEvent.MOUSE_DRAGGED, new Point(p.x + (drop.x - p.x) * n / 20, p.y + (drop.y - p.y) * n / 20), 0,
					MouseEvent.BUTTON1);
		}
		mouse(MouseEvent.MOUSE_RELEASED, drop, 1, MouseEvent.BUTTON1);
	}
}
