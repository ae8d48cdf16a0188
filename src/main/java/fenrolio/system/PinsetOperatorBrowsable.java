package fenrolio.system;

import java.io.File;

/**
 * A browser that the menus and the reserve window report to: file events after they have
 * changed a directory, and the back, forward and up steps of the menu bar.
 */
public interface PinsetOperatorBrowsable {
	public void fileCopied(File file);

	public void filePasted(File file);

	public void fileRemoved(File file);

	public void fileRenamed(File file);

	public void fileMade(File file);

	public void directoryMade(File file);

	public void linkRemoved(File file);

	/**
	 * The browser's own current directory, read by the menus before they act on it.
	 */
	public File getCurrentDirectory();

	/**
	 * Back, forward and up each move the current directory one step, as the menu bar asks.
	 */
	public void currentDirectoryChangedPrevious();

	public void currentDirectoryChangedNext();

	public void currentDirectoryChangedUpper();
}
