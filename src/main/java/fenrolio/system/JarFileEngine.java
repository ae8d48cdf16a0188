/*
 * Runs the entry class named by a JAR manifest. loadClass opens the jar, reads Main-Class and
 * loads that class through a loader rooted at the jar file, keeping the result in coreClass.
 * execute then calls OPERATINGCALL_MAIN, or main if that is absent, with exit permission enabled
 * on the kernel's security manager only for the duration of the call. requestArgs turns dialog
 * input into the argument array, and kernel must be set before execute.
 */
package fenrolio.system;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

///マニフェストは指定されてるものとして動く
public class JarFileEngine{

	/**
	 * Null until loadClass succeeds; execute dereferences it.
	 */
	public Class coreClass;
	public PinsetOperatorKernel kernel;
	
	public JarFileEngine(){}
	public JarFileEngine(PinsetOperatorKernel kernel){
		this.kernel=kernel;
	}
	
	public void setKernel(PinsetOperatorKernel kernel){
		this.kernel=kernel;
	}
	
	public String[] requestArgs(){
		String[] ret;
		String string=
			JOptionPane.showInputDialog(
				null,
				"引数/arguments:",
				""
			);
		// Split on single spaces: "a  b" gives "a", "", "b", and trailing spaces are dropped;
		// cancel, "" or " " give no arguments.
		if(string!=null && string.equals("")==false && string.equals(" ")==false){
			ret=string.split(" ");
		}else{
			ret=new String[0];
		}
		return ret;
	}

	public void execute(String[] args){
		try{
		
			Method method=null;
			try{
				// The entry method must be public and static, since invoke receives a null
				// receiver.
				method=coreClass.getMethod("OPERATINGCALL_MAIN",String[].class);
			}catch(NoSuchMethodException e){
				try{
					method=coreClass.getMethod("main",String[].class);
				}catch(NoSuchMethodException en){
					JOptionPane.showMessageDialog(null,"メソッドコールエラー/NoSuchMethodException > main(String[])","!",JOptionPane.INFORMATION_MESSAGE);
				}
			}

			if(method!=null){
				try{
					try{
						kernel.pinsetOperatorSecurityManager.setExitPermission(true);
						// Exit permission is granted only while the target method runs; a method that
						// throws is not run again, the dialog reports it.
						method.invoke(null,new Object[]{args});
					}catch(InvocationTargetException e){
						JOptionPane.showMessageDialog(null,"メソッド内部エラー/InvocationTargetException > OPERATINGCALL_MAIN(String[])","!",JOptionPane.INFORMATION_MESSAGE);
					}finally{
						kernel.pinsetOperatorSecurityManager.setExitPermission(false);
					}
				}catch(IllegalArgumentException ae){
					JOptionPane.showMessageDialog(null,"引数エラー/IllegalArgumentException > OPERATINGCALL_MAIN(String[])","!",JOptionPane.INFORMATION_MESSAGE);
				}
			}
			
		}catch(IllegalAccessException a){}
	}
	
	/**
	 * Expects a manifest with Main-Class. A missing file, manifest, attribute or class returns null.
	 */
	public Class loadClass(String string)throws MalformedURLException{
		
		try{
			// Cleared first, so each early return leaves no stale class behind.
			coreClass=null;
			File file=new File(string);//jarファイルそのもの
			File folder=file.getAbsoluteFile().getParentFile();//フォルダ
		
			String realpath="";
			
			if(file.exists()==true){
				try{
					realpath=FileSystems.getDefault().getPath(file.getPath()).toRealPath().toString();
					file=new File(realpath);
				}catch(IOException e){}
			
				// The classpath URL is the jar itself, not its folder, so the Main-Class name must
				// be a fully qualified name inside the jar.
				URL url=file.toURI().toURL();
			
				PinsetOperatorDirectClassLoader loader=new PinsetOperatorDirectClassLoader(new URL[]{url});
				
				JarFile jar=new JarFile(file);
				java.util.jar.Manifest manifest=jar.getManifest();
				if(manifest==null){
					return null;
				}
				Attributes attributes=manifest.getMainAttributes();
				String classname=attributes.getValue("Main-Class");
				if(classname==null){
					return null;
				}
				
				try{
					coreClass=loader.loadClass(classname);
				}catch(ClassNotFoundException e){
					return null;
				}
				return coreClass;
			
			}else{
				return null;
			}
			
		}catch(IOException e){
			// Also covers a file that cannot be opened as a jar, for example one that is not a zip
			// archive.
			return null;
		}
	}
	
}
