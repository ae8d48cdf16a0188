/*
 * A background thread, started by the constructor, loops until stop clears the volatile flag; each
 * pass sleeps 1 ms while busy and wait milliseconds otherwise, and interruptions are ignored.
 */
package fenrolio.system;

import java.io.File;

public class PinsetOperatorCopyThread
implements Runnable{
	
	  PinsetOperatorKernel kernel;
	  Thread th = null;
	  volatile boolean mainRoopFrag=true;
	  
	  public int wait = 1000;
	  private File file;
	  private boolean busy = false;
	  
	  File fromFile,toFile;
	  
	public PinsetOperatorCopyThread(PinsetOperatorKernel k){
		kernel = k;
		start();
		}
	
	  /**
	   * A thread is created only when none is held, so repeated calls while one is running start
	   * nothing new.
	   */
	  public void start(){
		    if (th == null) {
		      th = new Thread(this);
		      th.start();
		    }
		}

		public void stop(){
		    mainRoopFrag = false;
		    th = null;
		}
		
	  int t=0;
	  public void run(){
		    while(mainRoopFrag){
			    if(busy){
				    try{   
				    	th.sleep(1);    
						}catch (InterruptedException e){

						}    
					}else{
				    try{   
				    	th.sleep(wait);    
						}catch (InterruptedException e){

						}    
				    }
			}

	  }
	
}
