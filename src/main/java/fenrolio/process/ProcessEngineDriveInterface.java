package fenrolio.process;

/**
 * An observer of a running engine, set through ScriptProcessor.setProcessEngineDriveInterface.
 * The engine calls no method of it; a host implements it to be handed to the drive manager.
 */
public interface ProcessEngineDriveInterface {
}
