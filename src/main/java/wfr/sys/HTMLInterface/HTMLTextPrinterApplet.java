package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

import unnamed.a;

public class HTMLTextPrinterApplet extends Applet {

	private static String port = "";
	private static String text = "";
	private static String query = "";
	private static final String DEFAULT_PORT = "";

	private static final long serialVersionUID = 1L;
	
	private static String SO = null;

	protected static boolean fixPortName = true;


	public static boolean isLinux() {
		return (so()).equalsIgnoreCase(a.a(""));
		
	}

	@Override
	public void start() {
		String paramFixNames = getParameter(a.a(""));
		fixPortName = paramFixNames == null || !paramFixNames.equalsIgnoreCase(a.a("")) && !paramFixNames.equalsIgnoreCase(a.a(""));		
	}
	
	public static String so() {
		if (SO == null) {
			SO = System.getProperty(a.a(""));
			if (SO.indexOf(' ') > -1) {
				SO = SO.substring(0, SO.indexOf(' '));
			}
		}
		return SO;
	}
	
	@Override
	public String getAppletInfo() {
		return a.a("");
	}

	/**
	 * Check if the So is windows
	 * 
	 * @return Return true if So is windows
	 */
	public static boolean isWindows() {

		return (so()).equalsIgnoreCase(a.a(""));
	}

	/**
	 * Check if the file exists
	 * 
	 * @param path
	 *            File path to be checked
	 * @return Return true if the file is found, return false if it isn't found
	 */
	private boolean exists(String path) {
		File file = new File(path);
		return file.exists();
	}


	/**
	 * Applet starter
	 * 
	 */
	@Override
	public void init() {
	}

	public static int directQuery() {
		int isBusy=0;
		FileInputStream fis=null;
		FileOutputStream os=null;
		if (fixPortName) {
			port = fixPort(port);
		}
		try {			
			os = new FileOutputStream(port, true);
			os.write(query.getBytes());
			os.flush();
			os.close();
			
			fis = new FileInputStream(port);
			isBusy = fis.read();
			fis.close();
			
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					null,
					a.a("")
							+ port
							+ a.a("")
							+ query
							+ "\n"+e.getMessage());
		}
		return isBusy;
	}

	/**
	 * Diagnose the available printer
	 * 
	 * @return Returns the diagnose of the available printer
	 */
	public String diagnose() {
		String retorno = "";
		try {
			retorno += a.a("") + winSystemDir()
					+ "\n";
		} catch (Exception e) {
			retorno += a.a("");
		}
		retorno += a.a("")
				+ (autoTest() ? a.a("") : a.a(""));
		return retorno;
	}

	/**
	 * Print the text on the given port
	 * 
	 * @param newText
	 *            Text to be printed
	 * @param newPort
	 *            Port to print on
	 * @return Returns if the text was successfully sent to print
	 */
	public synchronized boolean print(String newText, String newPort) {
		text = newText;
		port = newPort;
		return ((Boolean) AccessController
				.doPrivileged(new PrivilegedAction<Boolean>() {
					public Boolean run() {
						return directPrint();
					}
				})).booleanValue();
	}
	
	public synchronized Integer queryPrinter(String newQuery, String newPort) {
		query = newQuery;
		port = newPort;
		return ((Integer) AccessController
				.doPrivileged(new PrivilegedAction<Integer>() {
					public Integer run() {
						return directQuery();
					}
				}));
	}

	/**
	 * Get the windows system path
	 * 
	 * @return Return the windows system path
	 */
	private String winSystemDir() {
		String returno = "";
		if (isWindows()) {
			if (exists(System.getenv(a.a("")) + a.a("")))
				returno = System.getenv(a.a("")) + a.a("");
			else
				returno = System.getenv(a.a("")) + a.a("");
		} else if (isLinux()) {
			returno = "";
		}
		return returno;
	}

	/**
	 * Check the windows system path for any file
	 * 
	 * @return Return True if found any file in the windows system path, else
	 *         return false
	 */
	public boolean autoTest() {
		return  ((Boolean) AccessController
				.doPrivileged(new PrivilegedAction<Boolean>() {
					public Boolean run() {
						try {
							String diretorio = winSystemDir();
							String[] dir = new File(diretorio).list();
							return dir.length > 0;
						} catch (Exception e) {
							return false;
						}
					}
				})).booleanValue();
	}

	/**
	 * Send the text stored in the variable text into the port defined in the
	 * variable port
	 * 
	 * @return true if the text was written to the port
	 */
	public static boolean directPrint() {
		FileOutputStream os = null;
		if (fixPortName) {
			port = fixPort(port);
		}
		try {
			os = new FileOutputStream(port , true);
			os.write(text.getBytes());
			os.flush();
			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					null,
					a.a("")
							+ port
							+ a.a("")
							+ text
							+ "\n"+e.getMessage());
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	protected static String fixPort(String per) {
		if (per==null) return DEFAULT_PORT;
		String per2 = per.toUpperCase();
		if (per2.equals(a.a("")) || per2.equals(a.a("")) || per2.equals(a.a("")) || per2.equals(a.a(""))) {
			return per;
		} else if (per.length()==4) {
			if (per2.substring(0, 3).equals(a.a(""))) return per;
			if (per2.substring(0, 3).equals(a.a(""))) return per;
		} else if (per.length() >= 5 && per.substring(0, 5).equals(a.a(""))) {
			return per;
		}
		return DEFAULT_PORT;
	}
}
