/*
 * A class loader that searches its own URLs before its parent: an already loaded class is returned
 * at once, otherwise findClass reads it from the URLs, and the parent is asked only when that
 * fails.
 */
package fenrolio.system;

import java.net.URL;
import java.net.URLClassLoader;

public class PinsetOperatorDirectClassLoader extends URLClassLoader{
  
  
  public PinsetOperatorDirectClassLoader(URL[] url){
    
    super(url);
  }
  
  public boolean exitPermission = false;
  
  /**
   * Synchronized, so concurrent calls for one name through this method cannot define the class
   * twice.
   */
  public synchronized Class loadClass(String name)throws ClassNotFoundException{
    Class c = null;

    c=findLoadedClass(name);
    if(c != null){
      return c;  
    }  

      try{
        //  Look for a class file from the file system class paths.
        c=findClass(name);  
        }catch(ClassNotFoundException e){
        ClassLoader parent=getParent();
        try{
          c=parent.loadClass(name);  
          }
        catch(ClassNotFoundException ex){
         throw ex; 
          }
        }
        

    
    if(c != null){
      return c;  
    }
    throw new ClassNotFoundException();
  }
  
  
  
}
