/*
 * Tests PinsetOperatorDirectoryManager without a window: a browser-like history where setting a
 * directory after going back discards the forward entries, goParent recorded like any move, and a
 * listing whose names and files come back sorted in the same order. It also checks FileSortManager
 * on bare files and that a missing directory lists as null.
 */
package fenrolio.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the ring rests on: the browsing history and the order of the listing.
 */
public class PinsetOperatorDirectoryManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void historyMovesBackAndForwardAndSettingDropsTheForwardPart() throws Exception {
		File a = tmp.newFolder("a"), b = tmp.newFolder("b"), c = tmp.newFolder("c"), d = tmp.newFolder("d");
		PinsetOperatorDirectoryManager manager = new PinsetOperatorDirectoryManager();
		manager.setCurrentDirectory(a);
		manager.setCurrentDirectory(b);
		manager.setCurrentDirectory(c);
		// History is a, b, c: two steps back reach a, and the third leaves it there, so going back
		// past the start does nothing.
		manager.goPrevious();
		manager.goPrevious();
		manager.goPrevious();
		assertEquals(a, manager.getCurrentDirectory());
		manager.goNext();
		assertEquals(b, manager.getCurrentDirectory());
		// Setting d while at b drops c from the history, so goNext then stays on d.
		manager.setCurrentDirectory(d);
		manager.goNext();
		assertEquals(d, manager.getCurrentDirectory());
		manager.goPrevious();
		assertEquals(b, manager.getCurrentDirectory());

		// goParent is recorded in the history: one goPrevious returns to b.
		manager.goParent();
		assertEquals(tmp.getRoot(), manager.getCurrentDirectory());
		manager.goPrevious();
		assertEquals(b, manager.getCurrentDirectory());
		manager.setCurrentDirectory(new File("/"));
		// The root has no parent, so goParent leaves it as the current directory.
		manager.goParent();
		assertEquals(new File("/"), manager.getCurrentDirectory());
	}

	@Test
	public void listingIsSortedByNameThenNumberWithNamesInStep() throws Exception {
		for(String name : new String[] { "b.txt", "img10.png", "a", "img2.png", "Zed", "img1.png" }) {
			tmp.newFile(name);
		}
		PinsetOperatorDirectoryManager manager = new PinsetOperatorDirectoryManager();
		manager.setCurrentDirectory(tmp.getRoot());
		// Upper case sorts before lower case ("Zed" before "a"), and digit runs compare by value,
		// so img2 comes before img10.
		String[] sorted = { "Zed", "a", "b.txt", "img1.png", "img2.png", "img10.png" };
		assertArrayEquals(sorted, manager.list());
		File[] files = manager.listFiles();
		// listFiles must follow the same order as list, entry for entry.
		for(int i = 0; i < sorted.length; i++) {
			assertEquals(new File(tmp.getRoot(), sorted[i]), files[i]);
		}

		File[] plain = { new File("c"), new File("a"), new File("b") };
		assertArrayEquals(new File[] { plain[1], plain[2], plain[0] }, new FileSortManager().getSortedFile(plain));

		manager.setCurrentDirectory(new File(tmp.getRoot(), "missing"));
		// A directory that does not exist lists as null, not as an empty array.
		assertNull(manager.listFiles());
	}
}
