/*
 * Applet that runs one fingerprint-style capture through HTMLDigitalCapture when the page loads it
 * and hands the results to the page's JavaScript. On Windows, init first ensures that a native
 * archive exists under a directory from a system property. A missing archive is downloaded from
 * the code base and checked against a fixed CRC32, and it is unpacked into a Windows system
 * directory only when that check passes. It then sets the skin from the locale parameter and error
 * messages from applet parameters, captures with a timeout, and passes the results through
 * JSObject.eval. On any exception or Error it shows a dialog and evaluates a fixed script, and it
 * always ends with destroy().
 */
package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import unnamed.a;

public class HTMLDigitalCaptureApplet extends Applet {
  /**
   * Built from the first two letters of the locale; stays null when the locale is absent or
   * shorter than two characters.
   */
  private String skinfilename;
  /**
   * Cached first word of a system property, shared by all instances once so() has run.
   */
  private static String SO = null;
  private String locale;
  /**
   * When true, getParameter(key, def) reads JVM system properties instead of applet parameters.
   */
  boolean isStandalone = false;
  private static final long serialVersionUID = -5716181331803817715L;
  private HTMLDigitalCapture digitalCapture;
  BorderLayout borderLayout1 = new BorderLayout();
  /**
   * Expected CRC32 of the downloaded archive; compared in download.
   */
  private long checksum;
  /**
   * Keeps extractLib from running again on a later jbInit of the same instance.
   */
  private boolean extracted;
  /**
   * Set only by download, so an archive already on disk is never unpacked here.
   */
  private boolean validNativeFiles;

  public String getAppletInfo() {
    return a.a("");
  }

  private void extractLib() throws Exception {
    if (isWindows()) {
    	(new File(System.getProperty(a.a("")) + a.a(""))).mkdirs();

      File res = new File(System.getProperty(a.a("")) + a.a(""));

      System.out.print(res.getAbsolutePath());
      System.out.println(a.a("") + res.exists());
      if (!res.exists()) {
        URL url = new URL(getCodeBase(), a.a(""));
        download(url.toString(), res.getPath());
      }
      if (validNativeFiles) {
        extract(res, winSystemDir());
      }
    }
  }

  public void init() {
    // The whole capture runs inside init through jbInit; anything escaping it is only printed.
    locale = getParameter("");
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private boolean exists(String str) {
    return (new File(str)).exists();
  }

  private void jbInit() throws Exception {
    JSObject win = null;

    if (!extracted) {
      extractLib();
    }
    extracted = true;

    try {
      // If the page window can't be obtained, win stays null; the capture still runs but nothing
      // is sent to the page.
      win = JSObject.getWindow(this);
    }
    catch (Exception e) {
    }

    try {
      if (digitalCapture == null) {
        digitalCapture = new HTMLDigitalCapture(winSystemDir());
        if (locale != null && locale.trim().length()>=2 )
        {
            // For example, locale " pt_BR " trims to "pt_BR", and "pt" is placed between the fixed
            // skin-name prefix and suffix.
            String lang = locale.trim().substring(0, 2);
            skinfilename = a.a("") + lang + a.a("");

        }
        digitalCapture.setSkinFileName(skinfilename);
        // Each error message comes from the applet parameter named by the error's getValue(),
        // falling back to a fixed default.
        digitalCapture.addError(
            HTMLDigitalCapture.DigitalCaptureErrors.USER_CANCELLED_PROCESS,
            getParameter(HTMLDigitalCapture.DigitalCaptureErrors.USER_CANCELLED_PROCESS.getValue(),
                    a.a("")));
        digitalCapture.addError(
            HTMLDigitalCapture.DigitalCaptureErrors.WAIT_TIME_IS_OVER,
            getParameter(HTMLDigitalCapture.DigitalCaptureErrors.WAIT_TIME_IS_OVER.getValue(),
                    a.a("")));
        digitalCapture.addError(
            HTMLDigitalCapture.DigitalCaptureErrors.TRYING_SAVE_IMAGE,
            getParameter(HTMLDigitalCapture.DigitalCaptureErrors.TRYING_SAVE_IMAGE.getValue(),
                    a.a("")));
        digitalCapture.addError(
            HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED,
            getParameter(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED.getValue(),
                    a.a("")));
        digitalCapture.addError(
                HTMLDigitalCapture.DigitalCaptureErrors.DEVICE_INIT_FAILED,
                getParameter(HTMLDigitalCapture.DigitalCaptureErrors.DEVICE_INIT_FAILED.getValue(),
                        a.a("")));
        digitalCapture.addError(
                HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED,
                getParameter(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED.getValue(),
                        a.a("")));
      }
      String base64String = "";
      // Default wait is 10000 unless a parameter overrides it; a non-numeric value makes parseInt
      // throw, which ends in the generic Exception handler.
      int timeout=10000;
      if(getParameter(a.a(""))!=null)
    	  timeout = Integer.parseInt(getParameter(a.a("")));

      // Capture mode 2 is used only when a parameter equals a fixed value; otherwise mode 1.
      if (getParameter(a.a("")) != null && getParameter(a.a("")).equals(a.a("")))
      {
          base64String = digitalCapture.capture(2, timeout);
      }
      else
      {
          base64String = digitalCapture.capture(1, timeout);
      }
      if (win != null)
      {
          // Each result is rewritten with replaceAll before being embedded in a script string;
          // newlines are stripped from the base64 image.
          win.eval(a.a("") + base64String.replaceAll(a.a(""), a.a("")) + a.a(""));
          win.eval(a.a("") + digitalCapture.getLastImg().replaceAll(a.a(""), a.a("")) + a.a(""));
          win.eval(a.a("") + digitalCapture.getLastImgBase64().replaceAll("\n", a.a("")) + a.a(""));
          win.eval(a.a(""));
      }
    }
    catch (HTMLDigitalCapture.DigitalCaptureTimeoutException e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, e.getMessage(),
    		  								a.a(""),
    		  								JOptionPane.ERROR_MESSAGE);
      if (win != null) {
        win.eval(a.a(""));
      }

    }
    catch (HTMLDigitalCapture.DigitalCaptureCancelException e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, e.getMessage(),
    		  								a.a(""),
						    		  			JOptionPane.ERROR_MESSAGE);
      if (win != null) {
        win.eval(a.a(""));
      }

    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, e.getMessage(),
                                    a.a(""),
                                    JOptionPane.ERROR_MESSAGE);
      if (win != null) {
        win.eval(a.a(""));
      }

    }
    catch (Error e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, e.getMessage(),
    		  								a.a(""),
    		  								JOptionPane.ERROR_MESSAGE);
      if (win != null) {
        win.eval(a.a(""));
      }

    }
    // Runs after success and after every handled failure.
    destroy();
  }

  public static boolean isWindows() {
    return (HTMLDigitalCaptureApplet.so().equalsIgnoreCase(a.a("")));
  }

  public static String so() {
    // Reads the property once and keeps the text before the first space (char 32); for example
    // "abc def" becomes "abc".
    if (SO == null) {
      SO = System.getProperty(a.a(""));
      if (SO.indexOf(32) > -1) {
        SO = SO.substring(0, SO.indexOf(32));
      }
    }
    return SO;
  }

  private void download(String url, String path) throws Exception {
    OutputStream os = null;
    InputStream is = null;
    FileInputStream fis = null;
    int tamLectura;
    try {
      // Copies the URL stream to path in 32-byte chunks; the finally block closes both streams
      // even when the copy fails.
      os = new FileOutputStream(new File(path));
      is = (new URL(url)).openStream();
      byte bytes[] = new byte[32];
      tamLectura = -1;

      while ( (tamLectura = is.read(bytes)) != -1) {
        os.write(bytes, 0, tamLectura);
      }
    }
    finally {
      if (is != null) {
        is.close();
      }
      if (os != null) {
        os.flush();
        os.close();
      }
    }
    try {
      // The saved file is read back through a CRC32-checked stream, and the computed value is
      // compared with checksum to set validNativeFiles.
      fis = new FileInputStream(path);
      CheckedInputStream check = new CheckedInputStream(fis, new
          CRC32());
      byte[] readData = new byte[check.available()];
      check.read(readData);
      validNativeFiles = (checksum == check.getChecksum().getValue());
    }
    finally {
      fis.close();
    }
  }

  public String getParameter(String key, String def) {
    // Standalone runs read system properties; otherwise the applet parameter is used, or def when
    // it is null.
    return isStandalone ? System.getProperty(key, def) :
        (getParameter(key) != null ? getParameter(key) : def);
  }

  private String winSystemDir() {
    String dir = "";
    // Uses the first candidate directory, built from an environment variable and a fixed suffix,
    // if it exists; otherwise the second candidate.
    if (exists(System.getenv(a.a("")) + a.a(""))) {
      dir = System.getenv(a.a("")) + a.a("");
    }
    else {
      dir = System.getenv(a.a("")) + a.a("");
    }
    return dir;
  }

  public HTMLDigitalCaptureApplet() {
    digitalCapture = null;
    extracted = false;
    locale = null;
    skinfilename = null;
    // Fixed value that download compares with the archive's computed CRC32.
    checksum = 1362068470L;
    validNativeFiles = false;
  }

  public String[][] getParameterInfo() {
    return null;
  }

  private void extract(File jarFile, String destDir) throws Exception {
    // Writes every non-directory entry to destDir under its entry name, skipping targets that
    // already exist; a failure on one entry is printed and the loop moves on to the next.
    JarFile jar = new JarFile(jarFile);
    for (Enumeration enumEntries = jar.entries(); enumEntries.hasMoreElements(); ) {
      try {
        JarEntry file = (JarEntry) enumEntries.nextElement();
        if (!file.isDirectory()) { // if its a file
          File f = new File(destDir, file.getName());

          System.out.print(f.getAbsolutePath());
          System.out.println(a.a("") + f.exists());

          if (!f.exists()) {
            InputStream is = null;
            OutputStream os = null;
            try {
              is = new BufferedInputStream(jar.getInputStream(file));
              os = new BufferedOutputStream(new FileOutputStream(f));

              int read;
              byte[] buffer = new byte[2048];
              // Copies in 2048-byte blocks until read returns no more bytes.
              while ( (read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
              }
              os.flush();
            }
            finally {
              if (is != null) {
                is.close();
              }
              if (os != null) {
                os.close();
              }
            }
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
