/*
 * Tests the desktop window through simulated mouse input on the home folder from
 * DesktopWindowTestSupport; the counts show it holds four entries, docs (holding one file,
 * inner.txt) and alpha, beta and gamma .txt. Each test opens the window at a folder, acts by
 * hover, mouse, popup and answer, and asserts on kernel state and on the file system. The covered
 * jobs are turning the ring, browsing and history, the right-click file menu, area selection,
 * desktop links and the setting file.
 */
package fenrolio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The desktop's jobs: the ring, browsing, the file menu, area selection, desktop links and the
 * setting file.
 */
public class PinsetOperatorKernelTest extends DesktopWindowTestSupport {
	@Test
	public void opensTheWorkingDirectoryAsARing() throws Exception {
		// With no setting lines, the window opens the working directory with one ring element per
		// entry.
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
		// Wheels until the front entry changes, at most 40 times; one step back on the four-entry
		// ring turns front 0 into 3.
		for(int n = 0; n < 40 && kernel.cursorOnIndex == front; n++) {
			wheel(-1);
		}
		assertEquals((front + 3) % 4, kernel.cursorOnIndex % 4);
		front = kernel.cursorOnIndex;
		// A left drag from y 300 up to y 50 in 5-pixel steps must turn the ring by at least one
		// entry.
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
		// docs holds one entry.
		assertEquals(1, kernel.ringImageElements.length);

		PinsetOperatorMenuBar bar = kernel.mainMenuBar;
		// Releasing the labels walks the history: back to home, forward to docs, then up to home
		// again.
		release(bar.returnLabel);
		assertEquals(home, kernel.getCurrentDirectory());
		release(bar.goLabel);
		assertEquals(docs, kernel.getCurrentDirectory());
		release(bar.upLabel);
		assertEquals(home, kernel.getCurrentDirectory());
		// After going up, the folder just left is the highlighted entry.
		assertEquals(index("docs"), kernel.getTargetFileIndex());
		assertEquals(4, kernel.ringImageElements.length);
		hover("beta.txt");
		assertEquals(new File(home, "beta.txt"), kernel.getTargetFile());
		// No application claims .txt: a double click opens nothing.
		mouse(MouseEvent.MOUSE_CLICKED, entry("beta.txt"), 2, MouseEvent.BUTTON1);
		assertEquals(home, kernel.getCurrentDirectory());
	}

	@Test
	public void rightClickMenuCopiesPastesRenamesMakesAndRemovesToTheTrash() throws Exception {
		openAt(home);
		hover("alpha.txt");
		popup(entry("alpha.txt"), "Copy");
		hover("docs");
		mouse(MouseEvent.MOUSE_CLICKED, entry("docs"), 2, MouseEvent.BUTTON1);
		// Pasting on empty space at (450, 100) copies into the current directory, docs, leaving
		// two entries there.
		popup(new Point(450, 100), "Paste");
		assertTrue(new File(home, "docs/alpha.txt").exists());
		assertEquals(2, kernel.ringImageElements.length);

		hover("inner.txt");
		// answer queues the reply for the name dialog that the next popup item opens.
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
		// Four entries: renamed.txt, alpha.txt, made.txt and madeDir.
		assertEquals(4, kernel.ringImageElements.length);

		File trashed = new File(kernel.getTrashReserverDirectory(), "made.txt");
		// The trash copy is deleted first, so its presence afterwards proves the move.
		trashed.delete();
		hover("made.txt");
		answer(JOptionPane.YES_OPTION);
		popup(entry("made.txt"), "Remove from the Computer");
		assertFalse(new File(home, "docs/made.txt").exists());
		assertTrue(trashed.exists());
		// One fewer entry remains after the removal; the trash copy is deleted at the end as
		// cleanup.
		assertEquals(3, kernel.ringImageElements.length);
		trashed.delete();
	}

	@Test
	public void rightClickActsOnTheHighlightedEntryNotTheLastHoveredOne() throws Exception {
		openAt(home);
		hover("alpha.txt");
		answer("fresh.txt");
		popup(new Point(450, 100), "Make a file");
		// A new file becomes the highlighted entry, so the later Rename acts on fresh.txt and
		// alpha.txt, hovered earlier, stays.
		assertEquals(index("fresh.txt"), kernel.getTargetFileIndex());
		answer("renamed.txt");
		popup(entry("fresh.txt"), "Rename");
		assertTrue(new File(home, "renamed.txt").exists());
		assertTrue(new File(home, "alpha.txt").exists());
	}

	@Test
	public void anEntryTurnedToStaysCentredSoABoxAroundItSelectsIt() throws Exception {
		File two = tmp.newFolder("two");
		new File(two, "a.txt").createNewFile();
		new File(two, "b.txt").createNewFile();
		openAt(two);
		answer("p2.txt");
		popup(new Point(450, 100), "Make a file");
		Point p = entry("p2.txt");
		// A 140 × 80 box centred on the new entry, which is turned to the front and centred, must
		// hold it and nothing else.
		Point from = new Point(p.x - 70, p.y - 40), to = new Point(p.x + 70, p.y + 40);
		mouse(MouseEvent.MOUSE_PRESSED, from, 1, MouseEvent.BUTTON3);
		mouse(MouseEvent.MOUSE_DRAGGED, from, 0, MouseEvent.BUTTON3);
		mouse(MouseEvent.MOUSE_DRAGGED, to, 0, MouseEvent.BUTTON3);
		mouse(MouseEvent.MOUSE_RELEASED, to, 1, MouseEvent.BUTTON3);
		assertEquals(index("p2.txt"), kernel.getTargetFileIndex());
		assertEquals(Arrays.asList(new File(two, "p2.txt")), Arrays.asList(kernel.getFileReserveWindow().getReservedFiles()));
	}

	@Test
	public void areaSelectionFillsTheReserveWindow() throws Exception {
		openAt(home);
		// Right drag from (120, 20) in 20 steps of (15, 35), ending at 120 + 15 × 20 = 420 and 20
		// + 35 × 20 = 720; the box covers all four entries.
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

	@Test
	public void anEntryDraggedOntoTheDesktopBecomesALinkThatOpens() throws Exception {
		openAt(home);
		Point drop = new Point(450, 120);
		dragToDesktop("docs", drop);
		// getOnCursorFileLink gives -1 where no link lies, so any other value means the drop made
		// a link there.
		assertNotEquals(-1, kernel.getOnCursorFileLink(drop.x, drop.y));
		mouse(MouseEvent.MOUSE_CLICKED, drop, 2, MouseEvent.BUTTON1);
		assertEquals(new File(home, "docs"), kernel.getCurrentDirectory());
	}

	@Test
	public void savedSettingsRestoreTheLastDirectoryAndTheLinks() throws Exception {
		openAt(new File(home, "docs"));
		assertEquals(new File(home, "docs"), kernel.getCurrentDirectory());
		kernel.addFileLink(home, 450, 120);
		// Saved twice, then again after the restart; exactly one DESKTOPFILE line proves repeated
		// saves do not duplicate the link.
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
