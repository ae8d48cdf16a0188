/*
 * Loads a compiled class file from a disk path and runs its entry method. loadClass stores the
 * class it finds in coreClass, and execute reads that field, so a successful load must come first.
 * execute also needs kernel, set through the constructor or setKernel. When the class cannot be
 * loaded directly from its folder, the search moves up through parent folders, adding each folder
 * name as a package segment, until a load succeeds or the filesystem root is passed.
 */
package fenrolio.system;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;

import javax.swing.JOptionPane;

public class ClassFileEngine{
	
	/**
	 * Holds the class from the last load, or null after a failed one; execute dereferences it.
	 */
	public Class<?> coreClass;
	public PinsetOperatorKernel kernel;
		
	public ClassFileEngine(){}
	public ClassFileEngine(PinsetOperatorKernel kernel){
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
		if(string!=null && string.equals("")==false && string.equals(" ")==false){
			ret=string.split(" ");
		}else{
			ret=new String[0];
		}
		// Returns the input split on single spaces, or an empty array when the dialog is cancelled
		// or the input is "" or a lone space.
		return ret;
	}

	public void execute(String[] args){
		try{
			Method method=null;
			try{
				// OPERATINGCALL_MAIN wins over main when both exist; getMethod sees only public
				// methods, and invoke gets a null receiver, so only a static method can run.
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
	
	public Class loadClass(String string)throws MalformedURLException{
		// Cleared first so a failed search returns null rather than the class from an earlier
		// call.
		coreClass=null;
		File file=new File(string);//クラスファイルそのもの
		File folder=file.getAbsoluteFile().getParentFile();//フォルダ
		String subject=file.getName();//フォルダから見てのクラスファイル(もしくはその名前、かな)
		
		if(file.exists()==true){
			String realpath="UNKNOWN";
			try{
				// Resolves links; if this throws, the absolute parent folder computed above is
				// kept.
				realpath=FileSystems.getDefault().getPath(file.getPath()).toRealPath().toString();
				file=new File(realpath);
				folder=new File(file.getParent());
			}catch(IOException e){}
		
			URL url=folder.toURI().toURL();
			PinsetOperatorDirectClassLoader loader=new PinsetOperatorDirectClassLoader(new URL[]{url});
			try{
				// The first attempt uses the file name as given, e.g. "Foo.class", which is not a
				// binary name; the retry strips ".class" to load "Foo".
				coreClass=loader.loadClass(subject);
			}catch(ClassNotFoundException e){
				subject=subject.replaceAll("\\.class","");
				try{
					coreClass=loader.loadClass(subject);
				}catch(NoClassDefFoundError | ClassNotFoundException ex){
					tryToLoadCore(folder,subject);
				}
			}
		}else{
			// A path that does not exist still gets a name lookup in its parent folder.
			tryToLoadCore(folder,subject);
		}
		return coreClass;
	}
	
	public void tryToLoadCore(File folder,String subject)throws MalformedURLException{
		File file=folder;
		try{
			file=new File(FileSystems.getDefault().getPath(folder.getPath()).toRealPath().toString());
		}catch(IOException e){}
		URL url=file.toURI().toURL();
		PinsetOperatorDirectClassLoader loader=new PinsetOperatorDirectClassLoader(new URL[]{url});
		try{
			try{
				coreClass=loader.loadClass(subject);
			}catch(NoClassDefFoundError e){
				// Example: /x/pkg/Foo.class declared in package pkg fails as "Foo" from /x/pkg
				// with NoClassDefFoundError, then is retried as "pkg.Foo" from /x.
				roopTryToLoadCore(file,subject);
			}
		}catch(ClassNotFoundException e){
			subject=subject.replaceAll("\\.class","");
			try{
				coreClass=loader.loadClass(subject);
			}catch(NoClassDefFoundError | ClassNotFoundException ex){
				roopTryToLoadCore(file,subject);
			}
		}
	}
	
	//親フォルダに上がり、フォルダ名をパッケージ名として付けて再試行する
	public void roopTryToLoadCore(File folder,String subject)throws MalformedURLException{
		String dir=folder.getName();
		String realpath="UNKNOWN";

		try{
			String parentpath=folder.getParent();
			folder=new File(parentpath);
			String tempcanon="";
			try{
				tempcanon=folder.getCanonicalPath();
				realpath=FileSystems.getDefault().getPath(folder.getPath()).toRealPath().toString();
				folder=new File(realpath);
			}catch(IOException e){}
			// At the root getParent returns null, so new File throws NullPointerException, ending
			// the climb with coreClass still null.
			tryToLoadCore(folder,dir+"."+subject);//トライツーリロード
		}catch(NullPointerException e){}
	}
	
}
