/*
 * Tests kernel rules on the window from DesktopWindowTestSupport: a LANGUAGE setting labels the
 * menu bar and a SHELL setting is loaded and saved back. It also checks that the front ring entry
 * keeps its index as the angle wraps, that a Control-click reserves that entry, and that hit
 * testing follows a resize.
 */
package fenrolio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Settings that must reach the parts that use them, the front entry at the wrap of the ring's
 * angle, and the hit boxes after a resize.
 */
public class PinsetOperatorKernelRuleTest extends DesktopWindowTestSupport {
	@Test
	public void aSavedJapaneseSettingLabelsTheMenuBarInJapanese() throws Exception {
		open("LANGUAGE=JAPANESE");
		// The saved language reaches the menu labels when the window is built.
		assertEquals("システム", kernel.mainMenuBar.systemMenu.getText());
		assertEquals("ファイル", kernel.mainMenuBar.fileSelectMenu.getText());
	}

	@Test
	public void theShellSettingIsSavedAndLoaded() throws Exception {
		open("SHELL=/bin/first");
		assertEquals("/bin/first", kernel.getNativeShell());
		kernel.setNativeShell("/bin/second");
		kernel.saveSettingFile();
		// setNativeShell alone is enough for saveSettingFile to write the new SHELL line.
		assertTrue(Files.readAllLines(SETTINGS.toPath()).contains("SHELL=/bin/second"));
	}

	@Test
	public void theFrontEntryStaysHighlightedWhenTheAngleWrapsAndCtrlClickReservesIt() throws Exception {
		openAt(home);
		SwingUtilities.invokeAndWait(() -> {
			// The ring is set to angle 0, then turned twice; the front index must stay 0 across
			// the wrap.
			kernel.rotRing(0);
			kernel.rotRing();
			assertEquals(0, kernel.cursorOnIndex);
			kernel.rotRing();
			assertEquals(0, kernel.cursorOnIndex);
			// Control is held for the next click, so the click at (450, 100) puts the front entry,
			// list()[0], into the reserve window.
			kernel.keyPressed(new KeyEvent(kernel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
		});
		mouse(MouseEvent.MOUSE_CLICKED, new Point(450, 100), 1, MouseEvent.BUTTON1);
		assertEquals(Arrays.asList(new File(home, kernel.directoryManager.list()[0])),
				Arrays.asList(kernel.getFileReserveWindow().getReservedFiles()));
	}

	@Test
	public void hoverFindsTheEntriesAfterTheWindowIsResized() throws Exception {
		openAt(home);
		SwingUtilities.invokeAndWait(() -> kernel.setSize(700, 760));
		// The new size reaches the display panel later, so poll up to 5 s; a window 760 high gives
		// a panel 710 high.
		for(int n = 0; n < 100 && kernel.getDisplayPanel().getHeight() != 710; n++) {
			Thread.sleep(50);
		}
		idle();
		assertEquals(710, kernel.getDisplayPanel().getHeight());
		// Hovering after the resize must still find beta.txt, so the hit boxes follow the new
		// size.
		hover("beta.txt");
		assertEquals(new File(home, "beta.txt"), kernel.getTargetFile());
	}
}
