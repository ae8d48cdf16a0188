package fenrolio.process.decode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ScriptProcessor;

/**
 * Finds library files and decodes them into the engine: the internal "System" library, which is
 * loaded before every program, and the libraries named by "import Name;" (or "include").
 * A library is looked for beside the program first, then on the class path under
 * /fenrolio/process/ (the System library ships there as System.txt).
 */
public class ProcessCodeImporter {

	/** The class-path folder of the libraries that ship with the engine. */
	public static final String LIBRARY_RESOURCE_PATH = "/fenrolio/process/";
	/** The file extension tried for a library name without one. */
	public static final String LIBRARY_EXTENSION = ".txt";

	ProcessEngine engine;
	ScriptProcessor processor;
	/**
	 * Libraries are looked for relative to this directory; by default it is the working directory.
	 */
	File mainDirectory = new File(".");

	public ProcessCodeImporter(ProcessEngine engine, ScriptProcessor processor) {
		this.engine = engine;
		this.processor = processor;
	}

	/**
	 * @param directory the directory of the program (null means the working directory)
	 */
	public void setMainDirectory(File directory) {
		this.mainDirectory = (directory == null) ? new File(".") : directory;
	}

	/**
	 * Decodes an internal library, such as "System", into the engine as its own program, unless
	 * the engine holds it already. Nothing is loaded when no such library exists.
	 */
	public void load_INTERNAL_FILENAME(String name) {
		// A library the engine already holds under this name is not decoded again.
		if (engine == null || engine.getProgram(name) != null) {
			return;
		}
		// A fresh decoder is used and disposed right after. quiet is true, so a missing internal
		// library is skipped without an error.
		ProcessDecoder decoder = new ProcessDecoder(engine, processor);
		load(name, mainDirectory, null, decoder, true);
		decoder.disposeResource();
	}

	/**
	 * Decodes a library with the decoder (which skips a library it has decoded already).
	 *
	 * @param extension the extension of the importing file, tried after the bare name (may be null)
	 * @param quiet true if a missing library is no error
	 * @return false if the library was not found
	 */
	public boolean load(String name, File directory, String extension, ProcessDecoder decoder, boolean quiet) {
		File file = findLibraryFile(name, directory, extension);
		if (file != null) {
			decoder.decodeFile(file, name);
			return true;
		}
		// On the class path only the name as given is tried, with .txt added unless it already
		// ends with it. Neither the importing file's extension nor the dotted-to-folder form is
		// tried there.
		String resource = LIBRARY_RESOURCE_PATH + (name.endsWith(LIBRARY_EXTENSION) ? name : name + LIBRARY_EXTENSION);
		InputStream in = ProcessCodeImporter.class.getResourceAsStream(resource);
		if (in != null) {
			try {
				// The file name passed on is the last part of the resource path, such as
				// "System.txt".
				decoder.decodeStream(in, name, resource.substring(resource.lastIndexOf('/') + 1), resource);
			} catch (IOException e) {
				// A read error is reported through the decoder, yet the library still counts as
				// found and true is returned.
				decoder.reportError(e.toString());
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			return true;
		}
		if (!quiet) {
			if (ScriptProcessor.locale.isJapanese()) {
				decoder.reportError("import または include されたライブラリ「 " + name + " 」が見つかりません。");
			} else {
				decoder.reportError("The \"import\"-ed or \"include\"-ed library \"" + name + "\" is not found.");
			}
		}
		return false;
	}

	/**
	 * The library file in the directory: the name as written, the name with the extension of the
	 * importing file, or the name with ".txt"; a dotted name "a.b" is also looked for as "a/b".
	 */
	public File findLibraryFile(String name, File directory, String extension) {
		if (directory == null) {
			directory = mainDirectory;
		}
		// The first file found wins. The plain name is tried before the dotted-to-folder form; for
		// each form the order is: as written, with the importer's extension, then with .txt.
		String[] base = new String[] { name, name.replace('.', File.separatorChar) };
		String[] suffix = new String[] { "", extension, LIBRARY_EXTENSION };
		for (int b = 0; b < base.length; b++) {
			for (int s = 0; s < suffix.length; s++) {
				// A null extension is skipped. An extension equal to .txt simply tries the same
				// file twice.
				if (suffix[s] == null) {
					continue;
				}
				File file = new File(directory, base[b] + suffix[s]);
				if (file.isFile()) {
					return file;
				}
			}
		}
		return null;
	}

	public void disposeResource() {
		engine = null;
		processor = null;
	}
}
