package fenrolio.process;

/**
 * A fault in the text of a script, found while it is decoded or, for errors the decoder cannot
 * see, while it runs. The message table is indexed by the codes the callers pass.
 */
public class ProcessSyntaxException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** The initializer of a const declaration is not a constant expression. */
	public static final int CONST_NOT_CONSTANT = 1;
	/** write / writeln got more than one array. */
	public static final int MULTIPLE_ARRAY_ARGUMENTS = 26;

	ProcessEngine engine;
	String info = null;

	/**
	 * Only this constructor keeps an engine. Without one, throwRuntime reports nothing and throws
	 * the bare exception.
	 */
	public ProcessSyntaxException(ProcessEngine engine) {
		super();
		this.engine = engine;
	}

	/**
	 * @param info the localized description of the fault
	 */
	public ProcessSyntaxException(String info) {
		super(info);
		this.info = info;
	}

	/**
	 * The description carried by this exception, or the general one when it carries none.
	 */
	public String getInfoMessage() {
		if (info != null) {
			return info;
		}
		// Code 0 has no text of its own, so this gives the general message with code 0.
		return getInfo(0);
	}

	/**
	 * The localized message of a code. Unknown codes give the general message with the code.
	 */
	public String getInfo(int code) {
		if (code == CONST_NOT_CONSTANT) {
			if (ScriptProcessor.locale.isJapanese()) {
				return "定数（const）の初期化式には、定数またはリテラルのみからなる式しか記述できません。";
			} else {
				return "The initializer of a constant (const) can only contain constants and literals.";
			}
		} else if (code == MULTIPLE_ARRAY_ARGUMENTS) {
			if (ScriptProcessor.locale.isJapanese()) {
				return "関数の引数に、複数個の配列を使用する事はできません。";
			} else {
				return "Cannot pass multiple arrays to this function.";
			}
		}
		if (ScriptProcessor.locale.isJapanese()) {
			return "文法が正しくありません。(コード " + code + ")";
		} else {
			return "Incorrect syntax. (code " + code + ")";
		}
	}

	/**
	 * Reports the message as a runtime error of the running statement and unwinds the run: the
	 * engine defers the message until the stack trace is complete.
	 */
	public void throwRuntime(int code, String message) {
		if (message == null) {
			message = getInfo(code);
		}
		// The thrown exception carries no message; the text reaches the engine only through
		// error().
		ProcessRuntimeException exception = new ProcessRuntimeException(engine);
		if (engine != null) {
			// The flag is set before error() is called, so the engine holds the message back
			// instead of showing it at once.
			engine.errorWaitFor = true;
			engine.error(message);
		}
		throw exception;
	}
}
