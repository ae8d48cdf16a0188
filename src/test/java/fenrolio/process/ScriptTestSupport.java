package fenrolio.process;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes script files into a folder and runs them through ScriptProcessor, as a host does.
 */
public class ScriptTestSupport {

	/**
	 * Writes the files (name, text, name, text, ...) into the folder, then loads the first one,
	 * readies and runs it. "OUT/" in a text is replaced by the folder path. The processor is
	 * returned undisposed, for its error state.
	 */
	public static ScriptProcessor run(File folder, String... nameAndText) throws IOException {
		ScriptProcessor.locale.setLocale("en");
		// i + 1 < length drops a trailing name that has no text. The first file is the program,
		// and the rest can only be imported.
		for (int i = 0; i + 1 < nameAndText.length; i += 2) {
			// Scripts write through "OUT/", so their output lands in the given folder.
			write(new File(folder, nameAndText[i]), nameAndText[i + 1].replace("OUT/", path(folder) + "/"));
		}
		ScriptProcessor processor = new ScriptProcessor();
		processor.init();
		processor.load(nameAndText[0], folder);
		// Each stage runs only when the previous one left no error, so the error returned is the
		// first one.
		if (!processor.hasError()) {
			processor.ready();
		}
		if (!processor.hasError()) {
			processor.process(new String[0]);
		}
		return processor;
	}

	public static String path(File folder) {
		// Forward slashes keep a path inside a script string literal free of backslashes.
		return folder.getAbsolutePath().replace('\\', '/');
	}

	public static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The lines of a file joined with "\n".
	 */
	public static String read(File file) throws IOException {
		// readAllLines drops the final line break, so expected texts end without "\n".
		return String.join("\n", Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
	}
}
