package fenrolio.process.decode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fenrolio.process.ProcessEngine;
import fenrolio.process.ProcessProgram;
import fenrolio.process.ScriptProcessor;
import fenrolio.process.kernel.FunctionCallKernel;
import fenrolio.process.kernel.ScopeCallKernel;
import fenrolio.process.object.ProcessStruct;
import fenrolio.process.scope.ProcessScope;
import fenrolio.text.BufferedStringOperator;

/**
 * Decodes a script file into a ProcessProgram of the engine. In order: the loader prepares the
 * text, the libraries named by import (or include) are decoded first, then the structs are
 * registered, then the functions are built, then what remains, the global code, is built into
 * the root kernel of the program.
 */
public class ProcessDecoder {

	/**
	 * Group 1 is an optional line address code "$...#" before the statement, group 2 is the
	 * keyword and group 3 is the library name of letters, digits, "_", ".", "/" and "-". The
	 * statement must end with ";".
	 */
	static final Pattern IMPORT = Pattern.compile("(\\$[^$#\"]*#)?\\s*(import|include)\\s+([A-Za-z0-9_./\\-]+)\\s*;");

	ProcessEngine engine;
	ScriptProcessor processor;
	boolean error = false;
	boolean bufferingImportedList = false;
	HashSet<String> importedList = new HashSet<String>();

	public ProcessDecoder(ProcessEngine engine, ScriptProcessor processor) {
		this.engine = engine;
		this.processor = processor;
	}

	/**
	 * @param state true to keep the list of decoded libraries over several decode calls, so a
	 * batch decodes each library once
	 */
	public void setBufferingImportedListState(boolean state) {
		this.bufferingImportedList = state;
	}

	public boolean hasError() {
		// An error reported by the engine itself stops the decode as well.
		return error || (engine != null && engine.error);
	}

	/**
	 * Decodes the program at the URL (percent-escapes in its path are decoded).
	 */
	public void decode(URL url) {
		// url.getFile() keeps percent escapes such as "%20" for a space, so they are decoded
		// before the path names a file.
		String path = new File(url.getFile()).getPath();
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		File file = new File(path);
		decode(file.getName(), file.getParentFile(), ScriptProcessor.getUntitledProgramName());
	}

	/**
	 * Decodes parentPath/programName. Without a program name the untitled name is used.
	 */
	public void decode(String programName, File parentPath, String untitledProgramName) {
		// Without buffering each decode call starts with an empty list, and a library decoded in
		// an earlier call is decoded again.
		if (!bufferingImportedList) {
			importedList.clear();
		}
		String name = (programName == null || programName.length() == 0) ? untitledProgramName : programName;
		File file = (parentPath == null) ? new File(name) : new File(parentPath, name);
		decodeFile(file, name);
	}

	/**
	 * Decodes a library by its name from the directory (as import does), without the System
	 * library.
	 */
	public void decodeInternalLibrary(String name, File parentPath) {
		ProcessCodeImporter importer = new ProcessCodeImporter(engine, processor);
		importer.setMainDirectory(parentPath);
		importer.load(name, parentPath, null, this, false);
		importer.disposeResource();
	}

	/**
	 * Decodes a file, unless this decoder has decoded it already.
	 */
	public void decodeFile(File file, String programName) {
		// The canonical path makes "lib/a.txt" and "./lib/../lib/a.txt" one key. The absolute path
		// is used when the canonical path cannot be read.
		String key;
		try {
			key = file.getCanonicalPath();
		} catch (IOException e) {
			key = file.getAbsolutePath();
		}
		// The key is added before the file is read, so a file that imports itself, or a cycle of
		// imports, stops here. A file reported as not found is not reported again.
		if (!importedList.add(key)) {
			return;
		}
		if (!file.isFile()) {
			if (ScriptProcessor.locale.isJapanese()) {
				reportError("ファイル「 " + file.getPath() + " 」が見つかりません。");
			} else {
				reportError("The file \"" + file.getPath() + "\" is not found.");
			}
			return;
		}
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			reportError(e.toString());
			return;
		}
		decodeBytes(bytes, programName, file.getName(), file.getParentFile());
	}

	/**
	 * Decodes a library read from the class path, unless this decoder has decoded it already.
	 */
	public void decodeStream(InputStream in, String programName, String fileName, String key) throws IOException {
		// Class path libraries share the set with files, under the key given by the caller.
		if (!importedList.add(key)) {
			return;
		}
		ProcessCodeLoader loader = new ProcessCodeLoader();
		String text = loader.load(in, fileName);
		if (text == null) {
			reportError(loader.getErrorMessage());
			return;
		}
		decodeText(text, programName, fileName, null);
	}

	public void decodeBytes(byte[] bytes, String programName, String fileName, File directory) {
		ProcessCodeLoader loader = new ProcessCodeLoader();
		loader.setProcessEngine(engine);
		String text = loader.load(bytes, fileName);
		loader.dispose();
		if (text == null) {
			reportError(loader.getErrorMessage());
			return;
		}
		decodeText(text, programName, fileName, directory);
	}

	/**
	 * Decodes a prepared text (with line address codes) as a program of the engine.
	 */
	public void decodeText(String text, String programName, String fileName, File directory) {
		ProcessProgram program = new ProcessProgram(programName, engine);
		program.setFileName(fileName);
		try {
			// The libraries are decoded, and added to the engine, before this program's own
			// structs and functions are built.
			text = importLibrary(text, directory, fileName);
			if (hasError()) {
				return;
			}
			BufferedStringOperator buffer = new BufferedStringOperator(text);
			ProcessCodeScopeConstructor constructor = new ProcessCodeScopeConstructor(engine, program);
			// Structs, then functions: each step removes its blocks from the buffer, so what is
			// left for the root kernel is the global code only.
			registerStruct(buffer, program);
			if (!hasError()) {
				constructFunction(buffer, program, constructor);
			}
			if (!hasError()) {
				ProcessCodeScopeForm form = new ProcessCodeScopeForm(buffer.toString());
				ScopeCallKernel root = constructor.constructScope(form);
				if (root != null) {
					root.setProgram(program);
					root.fileName = fileName;
					program.setRootKernel(root);
				}
			}
			constructor.disposeResource();
		} catch (RuntimeException e) {
			reportError(e.toString());
		}
		// The program is added to the engine even after an error.
		engine.addProgram(program);
	}

	/**
	 * Decodes the libraries named by import/include statements and removes the statements
	 * (together with their line address codes) from the text.
	 */
	String importLibrary(String text, File directory, String fileName) {
		Matcher matcher = IMPORT.matcher(text);
		ArrayList<String> library = new ArrayList<String>();
		StringBuilder result = new StringBuilder();
		int last = 0;
		while (matcher.find()) {
			// A match counts only at the start of a statement and outside a string literal, so
			// print("import a;") is left as it is.
			if (!isStatementStart(text, matcher.start()) || isInQuote(text, matcher.start())) {
				continue;
			}
			library.add(matcher.group(3));
			result.append(text, last, matcher.start());
			result.append(ProcessCodeLoader.blank(matcher.group()));
			last = matcher.end();
		}
		result.append(text, last, text.length());
		// The extension of the importing file is passed on: "main.txt" gives ".txt". A name
		// without a dot, or with a dot only at the start such as ".lib", gives null.
		String extension = (0 < fileName.lastIndexOf('.')) ? fileName.substring(fileName.lastIndexOf('.')) : null;
		// The imports stop at the first library that ends in an error.
		for (int i = 0; i < library.size() && !hasError(); i++) {
			ProcessCodeImporter importer = new ProcessCodeImporter(engine, processor);
			importer.setMainDirectory(directory);
			importer.load(library.get(i), directory, extension, this, false);
			importer.disposeResource();
		}
		return result.toString();
	}

	static boolean isStatementStart(String text, int index) {
		for (int i = index - 1; 0 <= i; i--) {
			char c = text.charAt(i);
			if (!Character.isWhitespace(c)) {
				return c == ';' || c == '}' || c == '{';
			}
		}
		// The start of the text counts as the start of a statement.
		return true;
	}

	/**
	 * Quotes are counted from the start of the text; inside a literal a backslash skips the next
	 * character.
	 */
	static boolean isInQuote(String text, int index) {
		boolean inQuote = false;
		for (int i = 0; i < index; i++) {
			char c = text.charAt(i);
			if (c == '\\' && inQuote) {
				i++;
			} else if (c == '"') {
				inQuote = !inQuote;
			}
		}
		return inQuote;
	}

	/**
	 * Registers every top-level struct (or class) block in the program and removes it from the
	 * text, before any function or global code is built, because declarations look structs up
	 * while they are built.
	 */
	void registerStruct(BufferedStringOperator buffer, ProcessProgram program) {
		ProcessCodeScopeDetector detector = new ProcessCodeScopeDetector();
		int from = 0;
		int[] block;
		while ((block = detector.getFunctionScopeIndex(buffer, from)) != null) {
			// A block with an argument list is a function; it is passed over and left for
			// constructFunction.
			if (detector.getScopeArgumentIndex(buffer, block[0]) != null) {
				from = block[1];
				continue;
			}
			int[] header = detector.getScopeNameIndex(buffer, block[0]);
			String declaration = buffer.substring(header[0], block[0]);
			String name = detector.getScopeName(declaration);
			String body = buffer.substring(block[0] + 1, block[1] - 1);
			// An invalid struct name stops the registration, and the structs after it are not
			// registered.
			if (!ProcessCodeNameFilter.filtering(name)) {
				reportError(ProcessCodeNameFilter.getInfo(name) + " : " + ProcessCodeLoader.removeLineAddressCode(declaration).trim());
				return;
			}
			String[] line = new ProcessScope().getProgramLines(body);
			ArrayList<String> member = new ArrayList<String>();
			for (int i = 0; i < line.length; i++) {
				String text = ProcessCodeLoader.removeLineAddressCode(line[i]).trim();
				// A member line holding this marker is reported as a member declaration without a
				// semicolon.
				if (0 <= text.indexOf("SYSTEM_PROCESS_CAUTION_SEMICOLON_NOT_FOUND")) {
					if (ScriptProcessor.locale.isJapanese()) {
						reportError("構造体「 " + name + " 」のメンバ宣言の末尾にセミコロン記号「 ; 」が必要です。");
					} else {
						reportError("Lacking a semicolon at the end of a member declaration of the struct \"" + name + "\".");
					}
					return;
				}
				if (text.length() != 0) {
					member.add(text);
				}
			}
			program.addStruct(new ProcessStruct(name, member.toArray(new String[member.size()]), program));
			// The struct is replaced by one space, which keeps the text on both sides apart. The
			// search resumes at header[0], where the text after the block now starts.
			buffer.replace(header[0], block[1], " ");
			from = header[0];
		}
	}

	/**
	 * Builds every top-level function block into a kernel, registers it in the engine and the
	 * program, and removes it from the text.
	 */
	void constructFunction(BufferedStringOperator buffer, ProcessProgram program, ProcessCodeScopeConstructor constructor) {
		ProcessCodeScopeDetector detector = new ProcessCodeScopeDetector();
		int[] block;
		// The search always starts at 0 because each block found is removed from the buffer.
		while ((block = detector.getFunctionScopeIndex(buffer, 0)) != null && !hasError()) {
			int[] argument = detector.getScopeArgumentIndex(buffer, block[0]);
			int[] header = detector.getScopeNameIndex(buffer, argument[0]);
			String declaration = buffer.substring(header[0], header[1]);
			ProcessCodeScopeForm form = new ProcessCodeScopeForm();
			// Spaces after the commas of a type parameter list are dropped, so the name of
			// "A f<A, B>" is "f<A,B>" and not its last word "B>".
			String compact = declaration.replaceAll("\\s*,\\s*", ",");
			form.type = detector.getScopeType(compact);
			form.name = detector.getScopeName(compact);
			form.argument = buffer.substring(argument[0] + 1, argument[1] - 1);
			form.program = buffer.substring(block[0] + 1, block[1] - 1);
			form.dimension = detector.getScopeArrayDimension(ProcessCodeLoader.removeLineAddressCode(declaration));
			// The code is kept without its markers: "$12@file#" gives "12@file".
			String lineAddressCode = ProcessCodeLoader.getLineAddressCode(declaration).replace("$", "").replace("#", "");
			buffer.replace(header[0], block[1], " ");

			FunctionCallKernel kernel = constructor.constructFunction(form);
			if (kernel == null) {
				// Only the flag is set here, so hasError stops the decode.
				error = true;
				return;
			}
			kernel.form = form;
			kernel.fileName = program.getFileName();
			kernel.setLineAddress(lineAddressCode);
			// The kernel is registered in both the engine and the program.
			engine.addFunctionProcessKernel(kernel);
			program.addFunction(kernel);
		}
	}

	/**
	 * Reports a decode error to the engine.
	 */
	public void reportError(String message) {
		error = true;
		if (engine != null) {
			engine.error(message);
		}
	}

	public void disposeResource() {
		engine = null;
		processor = null;
		importedList = new HashSet<String>();
	}
}
