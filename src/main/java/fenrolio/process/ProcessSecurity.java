package fenrolio.process;

/**
 * The access-permission definition of the control interface of the engine, handed to
 * ScriptProcessor(Thread, ProcessSecurity). Nothing in the engine asks it for a permission yet,
 * so it holds no rules: every control call is permitted.
 */
public class ProcessSecurity {

	/**
	 * Holds no state, so every instance is equivalent.
	 */
	public ProcessSecurity() {
	}
}
