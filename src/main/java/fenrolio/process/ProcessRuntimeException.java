package fenrolio.process;

/**
 * An error while a script runs. It unwinds the running statements up to the engine, and each
 * function call on the way adds a line of the stack trace (see FunctionCallUnit).
 */
public class ProcessRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** A non-struct value was assigned to a struct array. */
	public static final int STRUCT_ARRAY_SUBSTITUTION = 0;
	/** An integer literal with a leading zero, such as 010. */
	public static final int LEADING_ZERO_LITERAL = 2;

	/** The file in which the error happened, filled in while unwinding. */
	public String sourceFile;
	/** The line at which the error happened, filled in while unwinding. */
	public String sourceLine;

	/**
	 * This is null when the no-argument constructor is used.
	 */
	ProcessEngine engine;
	String info = null;

	public ProcessRuntimeException() {
		super();
	}

	public ProcessRuntimeException(ProcessEngine engine) {
		super();
		this.engine = engine;
	}

	/**
	 * The info becomes the exception message and is what hasInfo reports. The other constructors
	 * leave it null.
	 */
	public ProcessRuntimeException(ProcessEngine engine, String info) {
		super(info);
		this.engine = engine;
		this.info = info;
	}

	public boolean hasInfo() {
		return info != null;
	}

	public String getInfoMessage() {
		return info;
	}

	/**
	 * The localized message of a code. Unknown codes give the general message with the code.
	 */
	public String getInfoMessage(int code) {
		// Only the two codes defined here have their own text. Any other code, such as 1, falls
		// through to the general message that shows the number.
		if (code == STRUCT_ARRAY_SUBSTITUTION) {
			if (ScriptProcessor.locale.isJapanese()) {
				return "構造体の配列には、同じ構造体の値または配列しか代入できません。";
			} else {
				return "Only a value or an array of the same struct can be assigned to an array of structs.";
			}
		} else if (code == LEADING_ZERO_LITERAL) {
			if (ScriptProcessor.locale.isJapanese()) {
				return "整数リテラルの先頭に 0 を付ける事はできません（8進数は 0o を前置して記述してください）。";
			} else {
				return "An integer literal cannot begin with 0 (write an octal number with the prefix 0o).";
			}
		}
		if (ScriptProcessor.locale.isJapanese()) {
			return "実行時エラーが発生しました。(コード " + code + ")";
		} else {
			return "A runtime error occurred. (code " + code + ")";
		}
	}
}
