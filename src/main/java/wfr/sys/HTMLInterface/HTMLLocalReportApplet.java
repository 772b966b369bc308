/*
 * Browser applet that, on init, makes sure a library archive is present and unpacked in a folder
 * under a system-property directory, downloading it from the applet code base when missing. It
 * then evaluates a script in the page window and launches a local executable with arguments built
 * from applet parameters, waiting for it to exit. jbInit drives these steps in that order, relying
 * on extractLib, download and extract for the file work. Exceptions are printed rather than thrown
 * out of init.
 */
package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import netscape.javascript.JSObject;

import unnamed.a;

public class HTMLLocalReportApplet extends Applet {
   private static final long serialVersionUID = 4749598366509206387L;
      /**
       * When true, getParameter(key, def) reads system properties instead of applet parameters.
       */
      boolean isStandalone = false;
      /**
       * Set in jbInit before extractLib runs, because both extractLib and the command path depend
       * on it.
       */
      private String folder = "";

      // Construct the applet
      public HTMLLocalReportApplet() 
      {
      }
      
      public void init() 
      {
         // Any failure is printed, and init returns normally.
         try {
            jbInit();
         }
         catch (Exception e) {
            e.printStackTrace();
            System.out.println(a.a("") + e.getMessage());
         }
      }
      //Component initialization
      private void jbInit() throws Exception  
      {
      	
      	// File.getName keeps only the last path component of the parameter value.
      	folder = a.a("") + new File(getParameter(a.a(""), a.a(""))).getName();
      	
      	// The flag guards only within this applet instance; extractLib also skips its work when
      	// the archive file already exists.
      	if (!extracted)
      		extractLib();
      	
      	extracted = true;
      	
      	JSObject win = null;
      	// If the page window cannot be obtained, the error is printed and the eval is skipped.
      	try {
      		win = JSObject.getWindow(this);
      	} catch (Exception e) {
      		e.printStackTrace();
      	}
      	if (win != null)
      		win.eval(a.a(""));
      	
         try {
         	// Runtime.exec with an array passes each element as a separate argument without shell
         	// parsing. cmd[0] is the executable inside folder, cmd[2] is passed as an empty
         	// argument, and cmd[3] to cmd[7] are prefixed parameter values.
         	String[] cmd = new String[9]; 

         	cmd[0] = System.getProperty(a.a("")) + a.a("") + folder + a.a("") + new File(getParameter(a.a(""), a.a(""))).getName();
         	cmd[1] = getParameter(a.a(""));
         	cmd[2] = "";
         	cmd[3] = a.a("") + getParameter(a.a(""));
         	cmd[4] = a.a("") + getParameter(a.a(""));
         	cmd[5] = a.a("") + getParameter(a.a(""));
         	cmd[6] = a.a("") + getParameter(a.a(""));
         	cmd[7] = a.a("") + getParameter(a.a(""));
         	cmd[8] = a.a("");
         	
         	System.out.println(join(cmd));
         	Runtime rt = Runtime.getRuntime();
         	Process proc = rt.exec(cmd);
         	// Blocks init until the launched process exits.
         	proc.waitFor();
         } 
         catch (Exception e) {
            e.printStackTrace();
            System.out.println(a.a("") + e.getMessage());
         }
      }
      //String info
      public String getAppletInfo() {
         return a.a("");
      }
      //Parameter info
      public String[][] getParameterInfo() {
         return null;
      }
      
      public String getParameter(String key, String def) {
         // Falls back to def when the applet parameter is absent.
         return isStandalone ? System.getProperty(key, def) :
            (getParameter(key) != null ? getParameter(key) : def);
      }
      
   	private String join(String[] cmd){
   		String retorno = "";
   		for (int i = 0; i < cmd.length; i++) {
   			// Appends the separator after every element, including the last; the result is only
   			// printed.
   			retorno = retorno + cmd[i] + a.a("");
   		}
   		return retorno;
   	}
      
   	private boolean extracted = false;
   	
   	private String winSystemDir(){
   		String dir = "";
   		// Chooses between two environment-variable-based paths, depending on whether the first one
   		// exists.
   		if(exists(System.getenv(a.a("")) + a.a("")))
   			dir = System.getenv(a.a("")) + a.a("");
   		else 
   			dir = System.getenv(a.a("")) + a.a("");
   		
   		return dir;
   	}
   	
   	private boolean exists(String file){
   		return new File(file).exists();
   	}
   	
   	private void download(String file, String newFile) throws Exception {
   		System.out.println(a.a("") + file);
   		OutputStream out = null;
   		InputStream in = null;
   		try {
   			out = new FileOutputStream(new File(newFile));
   			in = (new URL(file)).openStream();
   			// Copies the URL stream to newFile in 32-byte chunks until read returns -1.
   			byte[] buf = new byte[32];
   			int len = -1;
   			InputStream _in = in;
   			while ((len = _in.read(buf)) != -1) {
   				out.write(buf, 0, len);
   				_in = in;
   			}
   			out.flush();
   			in.close();
   		} finally {
   			if (out != null) {
   				out.close();
   			}
   		}
   	}
   	
   	/**
   	 * Writes every non-directory entry under destDir, keeping files that already exist. An error
   	 * on one entry is printed, and the loop moves on to the next.
   	 */
   	private void extract(File jarFile, String destDir) throws Exception {
   		final JarFile jar = new JarFile(jarFile);
   		for (Enumeration<?> entries = jar.entries(); entries.hasMoreElements();) {
   			try {
   				final JarEntry entry = (JarEntry) entries.nextElement();
   				if (!entry.isDirectory()) {
   					final File target = new File(destDir, entry.getName());
   					System.out.print(target.getAbsolutePath());
   					System.out.println(a.a("") + target.exists());
   					if (!target.exists()) {
   						InputStream in = null;
   						OutputStream out = null;
   						try {
   							in = new BufferedInputStream(jar.getInputStream(entry));
   							out = new BufferedOutputStream(new FileOutputStream(target));
   							byte[] buf = new byte[2048];
   							int len;
   							while ((len = in.read(buf)) > 0) {
   								out.write(buf, 0, len);
   							}
   							out.flush();
   						} finally {
   							if (in != null) {
   								in.close();
   							}
   							if (out != null) {
   								out.close();
   							}
   						}
   					}
   				}

   			} catch (Exception err) {
   				err.printStackTrace();
   			}
   		}
   	}

   	/**
   	 * The download and unpack happen only when the archive file is missing, so once it exists
   	 * locally, later runs do neither.
   	 */
   	private void extractLib() throws Exception {
   		File diretorio = new File(System.getProperty(a.a("")) + a.a("") + folder);
   		diretorio.mkdirs();
   		File jarFile = new File(System.getProperty(a.a("")) + a.a("") + folder + a.a(""));
   		System.out.print(jarFile.getAbsolutePath());
   		System.out.println(a.a("") + jarFile.exists());
   		if (!jarFile.exists()) {
   			URL url = new URL(getCodeBase(), a.a(""));
   			download(url.toString(), jarFile.getPath());
   			extract(jarFile, diretorio.getPath());
   		}
   	}
   	
   	/**
   	 * Copies one named entry to destDir, replacing any existing file. Returns true on success, or
   	 * false after printing the error.
   	 */
   	private boolean extract(File jarFile, String filename, String destDir) throws Exception 
   	{
   		boolean retorno = false;
   		File target = new File(destDir, filename);
   		System.out.print(target.getAbsolutePath());
   		System.out.println(a.a("") + target.exists());
   		
   		try {
   			JarFile jar = new JarFile(jarFile);
   			
   			ZipEntry entry = jar.getEntry(filename);
   			InputStream in = null;
   			OutputStream out = null;
   			try {
   				in = new BufferedInputStream(jar.getInputStream(entry));
   				out = new BufferedOutputStream(new FileOutputStream(target));
   				byte[] buf = new byte[2048];
   				int len;
   				while ((len = in.read(buf)) > 0) {
   					out.write(buf, 0, len);
   				}
   				out.flush();
   			} finally {
   				if (in != null) {
   					in.close();
   				}
   				if (out != null) {
   					out.close();
   				}
   			}
   			retorno = true;
   		} catch (Exception e) {
   			e.printStackTrace();
   		}

   		return retorno;
   	}

      BorderLayout borderLayout1 = new BorderLayout();
}
