package fenrolio.system;

import java.io.File;
import java.util.ArrayList;

/**
 * The browser's current directory with a back and forward history, and its listing in the order
 * of FileSortManager. Setting a directory drops the forward history; stepping past either end of
 * the history, or up from a root, does nothing.
 */
public class PinsetOperatorDirectoryManager {
	private ArrayList<File> history = new ArrayList<File>();

	/**
	 * -1 means no directory has been set yet, and getCurrentDirectory then returns null.
	 */
	private int cursor = -1;

	private FileSortManager fileSortManager = new FileSortManager();

	public void setCurrentDirectory(File directory) {
		// Entries after the cursor are the forward history and go first. History A, B, C with the
		// cursor at B, then D, gives A, B, D.
		while(history.size() > cursor + 1) {
			history.remove(history.size() - 1);
		}
		// Stored as absolute, so getParentFile also works when the path given was relative.
		history.add(directory.getAbsoluteFile());
		cursor = history.size() - 1;
	}

	public File getCurrentDirectory() {
		return cursor < 0 ? null : history.get(cursor);
	}

	public void goPrevious() {
		if(cursor > 0) {
			cursor--;
		}
	}

	public void goNext() {
		if(cursor < history.size() - 1) {
			cursor++;
		}
	}

	public void goParent() {
		// A current directory must be set; at cursor -1 the call throws NullPointerException.
		File parent = getCurrentDirectory().getParentFile();
		if(parent != null) {
			setCurrentDirectory(parent);
		}
	}

	/**
	 * The entries of the current directory, sorted; null when it cannot be read.
	 */
	public File[] listFiles() {
		File directory = getCurrentDirectory();
		// File.list() gives null when the path is no directory or cannot be read.
		String[] names = directory.list();
		if(names == null) {
			return null;
		}
		File[] files = new File[names.length];
		for(int i = 0; i < names.length; i++) {
			files[i] = new File(directory, names[i]);
		}
		return fileSortManager.getSortedFile(files);
	}

	/**
	 * The names of listFiles(), in the same order.
	 */
	public String[] list() {
		File[] files = listFiles();
		if(files == null) {
			return null;
		}
		String[] names = new String[files.length];
		for(int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}
		return names;
	}
}
