package fenrolio.process;

/**
 * Keeps the engine together with the drive interface that observes it. The interface may be
 * null (ScriptProcessor creates the manager before any interface is set).
 */
public class ProcessEngineDriveManager {

	ProcessEngine engine;
	ProcessEngineDriveInterface driver;

	public ProcessEngineDriveManager(ProcessEngine engine, ProcessEngineDriveInterface driver) {
		this.engine = engine;
		this.driver = driver;
	}

	public void setProcessEngineDriveInterface(ProcessEngineDriveInterface driver) {
		this.driver = driver;
	}

	/**
	 * Drops both references; afterwards the manager holds neither the engine nor a drive
	 * interface.
	 */
	public void disposeResource() {
		engine = null;
		driver = null;
	}
}
