/*
 * Lets code run with every permission except ending the JVM, which is refused until
 * setExitPermission(true) is called.
 */
package fenrolio.system;

import java.security.Permission;

public class PinsetOperatorSecurityManager extends SecurityManager {
	
	public boolean exitPermission;
	
	public PinsetOperatorSecurityManager(){
		exitPermission = false;
	}
	
	public void setExitPermission(boolean exitPermission){
		this.exitPermission=exitPermission;
	}
	public boolean getExitPermission(){
		return exitPermission;
	}
	
	// Every permission is granted; only exiting is checked
	public void checkPermission(Permission p){
		
	}
	
	/**
	 * System.exit calls checkExit with the status, so this SecurityException stops the exit.
	 */
	public void checkExit(int status){
		if(!exitPermission){
			throw new SecurityException();
		}
	}
}
