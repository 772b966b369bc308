/*
 * Connects page code to a printer from inside a browser applet. init picks system folders from
 * environment variables, downloads a jar from the code base when no local copy exists, unpacks its
 * entries, runs a series of external commands and then creates an ActiveX component in a COM
 * single-threaded apartment. Most public methods forward one command to that component through
 * JACOB Dispatch and return its int result. The rest call static bemajava Bematech functions
 * inside doPrivileged and return what those functions leave in BemaString or BemaInteger holders.
 * Several methods hand their arguments to the privileged action through static fields.
 */
package wfr.sys.HTMLInterface;

import bemajava.BemaInteger;
import bemajava.BemaString;
import bemajava.Bematech;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import unnamed.a;

/**
 * The applet lifecycle drives setup. The browser calls init once, and init must finish creating
 * ocxBematech before any Dispatch-based method is used. Then start runs, and after that page
 * script may call the public methods in any order.
 */
public class HTMLBematechPrinterApplet extends Applet {

    
    private static final long serialVersionUID = 1L;
    
    /**
     * COM object that every Dispatch wrapper targets. It is null until init assigns it. init may
     * assign it more than once, so it ends up holding the last component init created.
     */
    protected ActiveXComponent ocxBematech = null;
    /**
     * Target folder for one extracted entry and base for the marker file that installLib checks.
     * init sets it to systemDir plus a suffix, so systemDir must be computed first.
     */
    protected String driverDir = "";
    /**
     * System folder chosen by winSystemDir. It receives most extracted entries and is spliced into
     * every command regsvr runs. It stays empty until init sets it.
     */
    protected String systemDir = "";
    
    /**
     * Arguments handed from executeCommand, executeCommand2 and the single-argument readers to
     * their privileged actions. Being static, one value is shared by all applet instances and
     * threads, and every call replaces it just before its action reads it back.
     */
    private static Object[] params;
    /**
     * Method name handed to the privileged actions of executeCommand and executeCommand2. It is
     * shared and overwritten the same way as params.
     */
    private static String cmd;
    /**
     * Becomes true once installLib finishes without an exception. After that, unforced calls on
     * this instance skip extraction even if the marker file is still absent.
     */
    private boolean extracted = false;
    
    /**
     * ProgID passed to ActiveXComponent when the INSTALL_FI parameter is true.
     */
    private static final String COMPONENT_NAME_FI = "";
    /**
     * ProgID used when the INSTALL_CHEQUE parameter is not true.
     */
    private static final String COMPONENT_NAME_NO_FI = "";
    /**
     * ProgID used when the INSTALL_CHEQUE parameter is true.
     */
    private static final String COMPONENT_NAME_CHEQUE = "";
    
    /**
     * Picks the system folder. If the path built from one environment variable plus a suffix
     * exists, that path is used. Otherwise a second variable plus suffix is returned without
     * checking that it exists.
     */
    private String winSystemDir() {
        
        
        String dir = "";
        // System.getenv returns null for an unset variable, and string concatenation then inserts
        // the text null. The existence test simply fails and the fallback path is taken.
        if (exists(System.getenv(a.a("")) + a.a(""))) {
            dir = System.getenv(a.a("")) + a.a("");
        } else {
            dir = System.getenv(a.a("")) + a.a("");
        }
        
        return dir;
    }

    /**
     * File.exists returns false both for a missing path and for one the process may not inspect,
     * so callers treat either case as absent.
     */
    private boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Returns null when the variable is unset. extract then builds new File(null, name), which
     * Java resolves as the bare name relative to the working directory.
     */
    private String windowsDir() {
        return System.getenv(a.a(""));
    }
    
    /**
     * Runs a fixed series of external commands, each made of a prefix, systemDir and a suffix, and
     * waits for each to exit before starting the next. Exit codes are ignored and the processes'
     * output is not read, and any failure is only printed. installLib calls it right after
     * extractLib, so the files these commands refer to are already in place.
     */
    private void regsvr(){
        
        System.out.println( a.a(""));
        
        
        Process p;
        try {
            
            // The first command has its own try, so if it fails the later commands still run.
            p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();
            
        } catch (Exception e) {
            
            System.out.println(a.a("") + e.getMessage());
            
        }
        
        try {
            
            System.out.println( a.a(""));
            // These five commands share one try. An exception from exec or waitFor skips whatever
            // commands remain in this block.
            p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();
            System.out.println( a.a(""));
            p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();
            
            p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();
           p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();
        
            System.out.println( a.a(""));
            p = Runtime.getRuntime().exec(a.a("") + systemDir + a.a(""));
            p.waitFor();
                                             
        } catch (Exception e) {
            // Only the message is printed, so neither installLib nor init learns that a command
            // failed.
            System.out.println( a.a("") + e.getMessage());
        }
        
        
    
    }
    
    
    
    /**
     * Unpacks the jar entries and runs regsvr when forced, or when this instance has not extracted
     * yet and the marker file under driverDir is missing. init calls it unforced at startup and
     * forced after a failed component creation, so a broken install is repaired once before the
     * retry.
     */
    private void installLib(boolean force) {
        
        try {
            
            // Example: on a first init with the marker present, force is false, extracted is false
            // and exists is true, so nothing is unpacked. With the marker absent, both steps run.
            if (force || (!extracted && !exists(driverDir + a.a("")))) {
                extractLib();
                regsvr();
            }
            
            // Reached only when extractLib and regsvr did not throw. An exception from the
            // download leaves the flag false and is printed below, so the next unforced call tries
            // again.
            extracted = true;
            
        } catch (Exception e) {
         
        System.out.println(a.a("") + e.getMessage());
        }
        
    }
    
    /**
     * Copies the entry called name from the jar file lib into libPath, unless a file of that name
     * already exists there. Existing files are never overwritten, so a forced install only fills
     * in missing files. Every exception, including one from a missing entry, is printed and
     * swallowed, so one failed entry does not stop the others.
     */
    private void extract(File lib, String name, String libPath) throws Exception {
        
        try {
             
            File driver = new File(libPath, name);
            System.out.print(driver.getAbsolutePath());
            System.out.println( a.a("") + lib.exists()); 
            // The existence check is made per file, so a partly unpacked folder keeps the copies
            // it already has.
            if (!driver.exists()){
            
                JarFile jar = new JarFile(lib);
                // getEntry returns null for an absent name. The following getInputStream call then
                // fails and ends in the catch below.
                ZipEntry entry = jar.getEntry(name);
                
                InputStream in = new BufferedInputStream(jar.getInputStream(entry));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(driver));
                
                // read returns -1 at the end of the entry, and with a non-empty buffer it never
                // returns 0. The > 0 test therefore ends the loop exactly at the end of the data.
                byte[] buffer = new byte[2048];
                
                int len;
                
                while((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                
                // The output is flushed and closed before the next extract call, so the copied
                // file is complete on disk before regsvr later refers to it.
                out.flush();
                out.close();
                in.close();                       
                
            } 
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Makes sure a local copy of the jar exists, downloading it from the applet code base when it
     * is missing, and then unpacks its entries one by one. One entry goes to driverDir, one to the
     * Windows folder and the rest to systemDir. Exceptions from building the URL or downloading
     * propagate to installLib, while per-entry failures stay inside extract.
     */
    private void extractLib() throws Exception {
        
        // The download folder is built from a system property plus a suffix. mkdirs creates any
        // missing parents and just returns false when the folder already exists.
        File jarDestFolder = new File(System.getProperty(a.a("")) + a.a(""));
        
        jarDestFolder.mkdirs();
        
        // The jar is kept under the same system property, so a later run finds it and skips the
        // download.
        File lib = new File(System.getProperty(a.a("")) + a.a(""));
        
        System.out.print(lib.getAbsolutePath());
        System.out.println( a.a("") + lib.exists()); 
        
        if (!lib.exists()) {

        // The jar's location is resolved relative to getCodeBase, the folder the applet itself was
        // loaded from.
        URL url = new URL(getCodeBase(), a.a(""));            
            download(url.toString(), lib.getPath());            
        }
        
        extract(lib, a.a(""), systemDir);
        
        // This is the only entry placed in driverDir. That folder must already exist, because
        // FileOutputStream does not create parent folders.
        extract(lib, a.a(""), driverDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
                     
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        extract(lib, a.a(""), systemDir);
        
        // This is the only entry placed in the folder returned by windowsDir.
        extract(lib, a.a(""), windowsDir());
        
        extract(lib, a.a(""), systemDir);
        
    }
    
    /**
     * Streams the resource at src into the file dest, replacing any existing content. Exceptions
     * propagate to extractLib and on to installLib, which prints them.
     */
    private void download(String src, String dest) throws Exception {
        
        System.out.println(a.a("") + src);
        
        OutputStream out = new FileOutputStream(new File(dest));
        URL url = new URL(src);
        InputStream in = url.openStream();
       
        // The 32-byte buffer only limits how much is copied per read. The loop runs until read
        // reports -1, so the whole resource is copied.
        byte[] buffer = new byte[32];
        int len = -1;
        
        while((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        
        out.flush();
        out.close();
        in.close();
        
    }
    
    /**
     * Reads the applet parameters, prepares the folders, installs the libraries when needed and
     * creates the COM component. The order matters: systemDir is set before driverDir, both before
     * installLib, and ComThread.InitSTA runs before any ActiveXComponent is built. Each creation
     * is tried once and retried after a forced installLib. A second failure escapes init.
     */
    @Override
    public void init() {
        
        System.out.println(a.a(""));
        
        // Boolean.parseBoolean yields true only for the text true in any letter case. An absent
        // parameter (null) or any other value therefore means false.
        final boolean INSTALL_FI = Boolean.parseBoolean(getParameter(a.a("")));
        final boolean INSTALL_CHEQUE = Boolean.parseBoolean(getParameter(a.a("")));
       
        systemDir = winSystemDir();
        
        driverDir = systemDir + a.a("");
        
        // This call is unforced and is skipped when the marker file exists, so a normal start does
        // no extraction.
        installLib(false);
        
        // Initialises COM on this thread as a single-threaded apartment. JACOB needs this before
        // ActiveXComponent can create the object.
        ComThread.InitSTA();
        
        if (INSTALL_FI) {
            
            try {
                
                System.out.println(a.a(""));
                
                ocxBematech = new ActiveXComponent(COMPONENT_NAME_FI);
                
            } catch (Exception ex) {
                
                // Repairs the installation and tries once more. If this second attempt also
                // throws, the exception leaves init.
                installLib(true);
                ocxBematech = new ActiveXComponent(COMPONENT_NAME_FI);
            }
        }
        
        
        
        // This block runs after the INSTALL_FI block whatever its outcome. The component created
        // here is the one ocxBematech keeps.
        if (INSTALL_CHEQUE) {
            
            try {
                
               System.out.println(a.a(""));
                
                ocxBematech = new ActiveXComponent(COMPONENT_NAME_CHEQUE);
                
            } catch (Exception ex) {
                
                installLib(true);
                ocxBematech = new ActiveXComponent(COMPONENT_NAME_CHEQUE);
            }
            
        } else {
            
            try {
                
                System.out.println(a.a(""));
                
                ocxBematech = new ActiveXComponent(COMPONENT_NAME_NO_FI);
                
            } catch (Exception ex) {
                
                // Same repair and retry as above. installLib(true) reruns the extraction and every
                // regsvr command even if an earlier branch already did so.
                installLib(true);
                
                ocxBematech = new ActiveXComponent(COMPONENT_NAME_NO_FI);
            }
            
        }
        
    }
    
    // ------------------------------------------------------
    // Applet Main
    @Override
    public void start() {
        
        // The parameter is read on every start call. When it is true, the applet runs autoTest and
        // prints the results to the console.
        final boolean AUTO_TEST = Boolean.parseBoolean(getParameter(a.a("")));
        
        if (AUTO_TEST) {
            
            autoTest();
        }
        
    }
    
    
    // -----------------------------------------------------
    // Utils
    // ** comuns
    public int executeCommand(String funcName) {
        
        // The fixed-arity executeCommand overloads take from zero to twelve arguments. Each one
        // only packs its arguments into an array and returns what executeCommand2 returns, which
        // is -1 when the COM call throws.
        return executeCommand2(funcName, new Object[]{});
    }
    
    public int executeCommand(String funcName, Object arg1) {
        
        return executeCommand2(funcName, new Object[]{arg1});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3, Object arg4) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3, arg4});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3, arg4, arg5});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3, arg4, arg5, arg6});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3, arg4, arg5, arg6, arg7});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10, Object arg11) {
        
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11});
    }
    
    public int executeCommand(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10, Object arg11, Object arg12) {
        
        // Twelve is the largest fixed arity here. The array overload below accepts at most eleven
        // values.
        return executeCommand2(funcName, new Object[]{arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12});
    }
    
    
    /**
     * Calls the COM method funcName with args inside doPrivileged and returns its int result. It
     * returns -1 when the call throws, when args is null, or when args holds more than eleven
     * values. Up to eight arguments each become a Variant for Dispatch.call, and nine to eleven go
     * to Dispatch.callN as they are.
     */
    public int executeCommand(String funcName, Object[] args) {
        
        // run reads these values back from the static fields, so nothing may change them between
        // here and the action.
        cmd = funcName;
        params = args;
        
        // doPrivileged runs the COM call with the applet's own permissions instead of those of the
        // calling code. The Integer the action returns is unboxed by intValue.
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            
            
            @Override
            public Integer run() {
                
                // -1 remains the result on every path that does not reach a successful call.
                // Callers therefore cannot tell a COM method that returns -1 from a failure.
                Integer result = -1;
                
                // These local copies shadow the static fields for the rest of run.
                String cmd = HTMLBematechPrinterApplet.cmd;
                Object[] params = HTMLBematechPrinterApplet.params;
                
                try {
                    
                    // A null params array fails here with a NullPointerException, which is caught
                    // below and gives -1.
                    switch(params.length) {
                                                                        
                        // Example: executeCommand(name, new Object[]{x, 2}) takes case 2 and calls
                        // Dispatch.call with new Variant(x) and new Variant(2).
                        case 0:                            
                            result = Dispatch.call(ocxBematech, cmd).toInt();                            
                            break;
                            
                        case 1:                            
                            result = Dispatch.call(ocxBematech, cmd, new Variant(params[0])).toInt();
                            break;
                            
                        case 2:                            
                            result = Dispatch.call(ocxBematech, cmd, 
                                    new Variant(params[0]), new Variant(params[1])).toInt();
                            break;
                            
                        case 3:                            
                            result = Dispatch.call(ocxBematech, cmd,
                                    new Variant(params[0]), new Variant(params[1]), new Variant(params[2])).toInt();
                            break;
                            
                        case 4:                            
                            result = Dispatch.call(ocxBematech, cmd,
                                    new Variant(params[0]), new Variant(params[1]), new Variant(params[2]), new Variant(params[3])).toInt();
                            break;
                            
                        case 5:                            
                            result = Dispatch.call(ocxBematech, cmd,
                                    new Variant(params[0]), new Variant(params[1]), new Variant(params[2]), new Variant(params[3]), new Variant(params[4])).toInt();
                            break;
                            
                        case 6:                            
                            result = Dispatch.call(ocxBematech, cmd,
                                    new Variant(params[0]), new Variant(params[1]), new Variant(params[2]), new Variant(params[3]), new Variant(params[4]), new Variant(params[5])).toInt();
                            break;
                            
                        case 7:                            
                            result = Dispatch.call(ocxBematech, cmd,
                                    new Variant(params[0]), new Variant(params[1]), new Variant(params[2]), new Variant(params[3]), new Variant(params[4]), new Variant(params[5]), new Variant(params[6])).toInt();
                            break;
                            
                        case 8:                            
                            result = Dispatch.call(ocxBematech, cmd,
                                    new Variant(params[0]), new Variant(params[1]), new Variant(params[2]), new Variant(params[3]), new Variant(params[4]), new Variant(params[5]), new Variant(params[6]), new Variant(params[7])).toInt();
                            break;
                            
                        // With more than eight arguments the call goes through callN with the raw
                        // objects, and Dispatch converts them itself.
                        case 9:
                        case 10:
                        case 11:
                            result = Dispatch.callN(ocxBematech, cmd, params).toInt();
                            break;
                            
                        // Twelve or more values reach this branch. Only the count is printed, no
                        // COM call is made, and the result stays -1.
                        default:
                            System.out.println( a.a("") + params.length);
                    }
                    
                } catch (Exception ex) {
                    // Only the message is printed. The stack trace is dropped and the caller just
                    // sees -1.
                    System.out.println(ex.getMessage());
                }
                
                return result;
            }
        }).intValue();
        
    }
    
    
    
    /**
     * Calls the COM method command with any number of arguments through Dispatch.callN inside
     * doPrivileged. It returns the int result, or -1 after printing the message of any exception.
     * Every fixed-arity executeCommand overload ends here. command is final, but the action still
     * reads the static copies set below.
     */
    public int executeCommand2(final String command, Object[] args) {
        
        cmd = command;
        params = args;
        
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
            
            
            @Override
            public Integer run() {
                
                String cmd = HTMLBematechPrinterApplet.cmd;
                Object[] params = HTMLBematechPrinterApplet.params;
                
                try {
                    // callN converts each element of params itself, so the arguments may mix
                    // strings, numbers and booleans and keep their order.
                    return Dispatch.callN(ocxBematech, cmd, params).toInt();
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                    return -1;
                }
            }
        }).intValue();
        
    }
    
    
    /**
     * Rewrites a string one character at a time. Backslash, single quote and double quote are each
     * replaced, and a newline is replaced by one of two strings chosen by isJs. Carriage returns
     * are dropped and other characters are copied. Two regex replacements then run over the whole
     * result. A null input gives an empty string.
     */
    private String stringToJs(String input, boolean isJs) {
        
        if (input != null) {
            
            // The buffer is sized to the input length only as a starting capacity; replacements
            // can grow it.
            StringBuffer sb = new StringBuffer(input.length());
            
            int len =  input.length();
            
            for(int i = 0; i < len; ++i) {
                
                // Each input character is examined once and the output is never rescanned. Text
                // added by one replacement is therefore not touched by another; only the
                // replaceAll passes below see the output.
                char c = input.charAt(i);
                
                if (c == '\\') {                                        
                    sb.append( a.a(""));
                } else if (c == '\'') {
                    sb.append( a.a(""));
                } else if (c == '\"') {
                    sb.append(a.a(""));
                } else if (c == '\n') {
                    // listToJs always passes false, so the values it joins get this first form.
                    if (!isJs) {
                        sb.append( a.a(""));
                    } else {
                        sb.append( a.a(""));
                    }
                } else if (c != '\r') {
                    // Reached for every character except the five handled above. Carriage returns
                    // fall through without output.
                    sb.append(c);
                }
                
            }
            
            // replaceAll treats its first argument as a regular expression and its second as a
            // replacement string in which backslash and dollar are special. These passes run over
            // the already rewritten text.
            return sb.toString()
                    .replaceAll( a.a(""), a.a("") )
                    .replaceAll( a.a(""), a.a("") );
            
        }
        
        return "";
    }
    
    /**
     * Joins the toString forms of the elements, each passed through stringToJs with isJs false. A
     * separator goes between neighbours and a closing string after the last element. An empty list
     * returns an empty string, and a null element throws a NullPointerException. The readers that
     * return several values use it, for example retornoImpressora.
     */
    private String listToJs(List<?> list) {
        
        String ret = "";
        
        int len = list.size();
        
        // Example: for a list of 7, 0, 3, each number passes through stringToJs, the separator
        // follows the first two, and the closing string follows the third.
        if (len > 0) {
            
            ret = "";
            
            for(int i = 0; i < len; ++i) {
                
                String elem = stringToJs(list.get(i).toString(), false);
                
                ret += elem;
                
                // len - 1 is the last index, so no separator follows the final element.
                if (i != (len - 1)) {
                    ret += a.a("");
                }
                
            }
            
            ret += a.a("");
        }
        
        return ret;
    }
    
    
    // -----------------------------------------------------
    // Bematech
    public int abreBilhetePassagem(String empresa, String linha, String agencia, String rota, String trecho, String horario, String onibus, String data, String poltrona, String categoria, String plataforma, String passageiro) {
        // Sends all twelve strings through callN in parameter order and returns the int the COM
        // method gives back. Like the other direct wrappers, it calls ocxBematech without
        // doPrivileged or a catch, so a COM failure reaches the caller as a runtime exception from
        // Dispatch.
        return Dispatch.callN(ocxBematech, "", new Object[]{
                    new Variant(empresa), new Variant(linha), new Variant(agencia), new Variant(rota),
                    new Variant(trecho), new Variant(horario), new Variant(onibus), new Variant(data),
                    new Variant(poltrona), new Variant(categoria), new Variant(plataforma), new Variant(passageiro)
                }).toInt();
    }
    
    /**
     * Three string Variants go in parameter order, and the int result is returned unchanged.
     */
    public int abreComprovanteNaoFiscalVinculado(String formaPgto, String valor, String numeroCupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(formaPgto), new Variant(valor), new Variant(numeroCupom)).toInt();
    }
    
    /**
     * Forwards numMesa as a single string Variant.
     */
    public int abreConferenciaMesa(String numMesa) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(numMesa)).toInt();
    }
    
    /**
     * Passes cgc as one string Variant and returns the COM result.
     */
    public int abreCupom(String cgc) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cgc)).toInt();
    }
    
    /**
     * modelo is sent as an int Variant, not as text.
     */
    public int configuraModeloImpressora(int modelo) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(modelo)).toInt();
    }
    
    
    /**
     * Two string Variants, cgc first and mesa second.
     */
    public int abreCupomRestaurante(String cgc, String mesa) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cgc), new Variant(mesa)).toInt();
    }
    
    
    /**
     * No arguments; the COM result is converted with toInt.
     */
    public int acionaGaveta() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * forcarCorte becomes a boolean Variant.
     */
    public int acionaGuilhotina(boolean forcarCorte) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(forcarCorte)).toInt();
    }
    
    /**
     * larg is sent as an int Variant.
     */
    public int AjustaLarguraPapel(int larg) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(larg)).toInt();
    }
    
    /**
     * The text in Acrescimo is forwarded unchanged as a string Variant.
     */
    public int aumentaDescricaoItem(String Acrescimo) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(Acrescimo)).toInt();
    }
    
    public int autenticacao() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * texto goes as a string Variant, followed by tempo as an int Variant.
     */
    public int autenticaDoc(String texto, int tempo) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(texto), new Variant(tempo)).toInt();
    }
    
    /**
     * str is passed through as one string Variant, with no escaping.
     */
    public int BematechTX(String str) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str)).toInt();
    }
    
    
    public int cancelaCupom() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int cancelaImpressaoCheque() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int cancelaItemAnterior() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * item stays a string; it is not parsed as a number here.
     */
    public int cancelaItemGenerico(String item) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(item)).toInt();
    }
    
    /**
     * Eight string Variants in parameter order. This is the most arguments any Dispatch.call form
     * in this class takes.
     */
    public int cancelaVenda(String codigo, String numDepartamento, String descricao, String aliquota, String quantidade, String valor, String desconto, String unidade) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(codigo), new Variant(numDepartamento), new Variant(descricao), new Variant(aliquota), new Variant(quantidade), new Variant(valor), new Variant(desconto), new Variant(unidade)).toInt();
    }
    
    /**
     * Three strings in parameter order; somentePgto is sent as text.
     */
    public int estornoFormasPagamento(String formaPgto, String cupom, String somentePgto) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(formaPgto), new Variant(cupom), new Variant(somentePgto)).toInt();
    }
    
    /**
     * str is sent as a string and dots as an int.
     */
    public int caracterGrafico(String str, int dots) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str), new Variant(dots)).toInt();
    }
    
    /**
     * Six strings in parameter order. No value is checked or formatted before the call.
     */
    public int fechaCupom(String formaPgto,
            String valor,
            String textoPromo,
            String moeda,
            String descAcre,
            String valorDescAcre) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(formaPgto), new Variant(valor), new Variant(textoPromo), new Variant(moeda), new Variant(descAcre), new Variant(valorDescAcre)).toInt();
    }
    
    /**
     * Seven strings in parameter order, ending with descAcresValoR.
     */
    public int fechaCupomContaDividida(String formaPgto,
            String valor,
            String textoPromo,
            String mesa,
            String pessoa,
            String valorTotalMesa,
            String descAcresValoR) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(formaPgto), new Variant(valor), new Variant(textoPromo),
                new Variant(mesa), new Variant(pessoa), new Variant(valorTotalMesa),
                new Variant(descAcresValoR)).toInt();
    }
    
    /**
     * formaPgto, then textoPromo, both as strings.
     */
    public int fechaCupomResumido(String formaPgto, String textoPromo) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(formaPgto), new Variant(textoPromo)).toInt();
    }
    
    public int fechaCupomResumidoRestaurante(String formaPgto, String mensagem) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(formaPgto), new Variant(mensagem)).toInt();
    }
    
    /**
     * Three strings in the order mesa, pessas, valorConta.
     */
    public int fechaConferenciaMesa(String mesa, String pessas, String valorConta) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(mesa), new Variant(pessas), new Variant(valorConta)).toInt();
    }
    
    public int fechaComprovanteNaoFiscalVinculado() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Three strings in parameter order; tipoDescAcre is sent as text.
     */
    public int iniciaFechamentoCupom(String descAcre, String tipoDescAcre, String valor) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(descAcre), new Variant(tipoDescAcre), new Variant(valor)).toInt();
    }
    
    public int terminaFechamentoCupom(String textoPromo) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(textoPromo)).toInt();
    }
    
    
    public int relatorioGerencialTEF(String str) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str)).toInt();
    }
    
    public int relatorioGerencial(String str) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str)).toInt();
    }
    
    /**
     * dots is sent as an int Variant.
     */
    public int espacoEntreLinhas(int dots) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(dots)).toInt();
    }
    
    public int fechaRelatorioGerencial() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int fechamentoDoDia() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * forma, then valor, both as strings.
     */
    public int suprimento(String forma, String valor) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(forma), new Variant(valor)).toInt();
    }
    
    /**
     * Returns the int the COM method reports; it is not decoded here.
     */
    public int le_Status() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int le_Status_Gaveta() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int leituraX() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int leituraXSerial() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    
    // the font argument is not passed on
    public void formataTX(String fonte, int italico, boolean sublinhado,
            boolean expandido, boolean negritoON, boolean fonteDuplaAltura){
               // The Variant result is discarded, so callers get no status from this call. The
               // other five arguments keep their order, with italico as an int and the rest as
               // booleans.
               Dispatch.call(ocxBematech, a.a(""), new Variant(italico), new Variant(sublinhado),
                new Variant(expandido), new Variant(negritoON), new Variant(fonteDuplaAltura));
    }
    
    public int iniciaModoTEF() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    
    public void fechaPorta() {
        // The COM result is discarded and the method returns nothing.
        Dispatch.call(ocxBematech, a.a(""));
    }
    
    /**
     * porta is forwarded as a string Variant.
     */
    public int iniciaPorta(String porta) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(porta)).toInt();
    }
    
    /**
     * Three strings in parameter order.
     */
    public int recebimentoNaoFiscal(String indiceTotalizador, String formaPgto, String valor) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(indiceTotalizador), new Variant(formaPgto), new Variant(valor)).toInt();
    }
    
    
    /**
     * Eight strings in parameter order; the decimal counts are sent as text.
     */
    public int registraVenda(String descricao, String aliquota, String tipoQuantidade, String casasDecimaisQuantidade, String quantidade, String casasDecimaisValor, String valor, String valorEspecial) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(descricao), new Variant(aliquota),
                new Variant(tipoQuantidade),
                new Variant(casasDecimaisQuantidade),
                new Variant(quantidade),
                new Variant(casasDecimaisValor),
                new Variant(valor),
                new Variant(valorEspecial)
                ).toInt();
    }
    
    public int registroVendaSerial(String buff) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(buff)).toInt();
    }
    
    /**
     * date, then time, both as strings; their format is not checked here.
     */
    public int reducaoZ(String date, String time) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(date), new Variant(time)).toInt();
    }
    
    
    /**
     * Index is sent as an int Variant.
     */
    public int SelectDithering(int Index) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(Index)).toInt();
    }
    
    public int efetuaFormaPagamento(String descricaoForma, String valor) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(descricaoForma), new Variant(valor)).toInt();
    }
    
    /**
     * Three strings, with descFormaPgto first.
     */
    public int efetuaFormaPagamentoDescricaoForma(String descFormaPgto, String valorPgto, String fomaPgto) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(descFormaPgto), new Variant(valorPgto), new Variant(fomaPgto)).toInt();
    }
    
    public int efetuaFormaPagamentoIndice(String indice, String valorPgto) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(indice), new Variant(valorPgto)).toInt();
    }
    
    /**
     * Both indices are sent as strings.
     */
    public int efetuaFormaPagamentoIndiceDescricaoForma(String indice, String indiceFormaPgto) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(indice), new Variant(indiceFormaPgto)).toInt();
    }
    
    
    public int fechaRelatorioXouZ() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int programaMoedaPlural(String str) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str)).toInt();
    }
    
    public int programaMoedaSingula(String str) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str)).toInt();
    }
    
    public int usaComprovanteNaoFiscalVinculadoTEF(String texto) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(texto)).toInt();
    }
    
    /**
     * Unlike the Dispatch wrappers, this reader calls the static bemajava function rather than
     * ocxBematech, inside doPrivileged so the native call runs with the applet's permissions. The
     * fresh BemaString is read after the call, so the function fills it. Any value the function
     * itself returns is not used.
     */
    public String retornoAliquotas() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.RetornoAliquotas(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same holder pattern: a new BemaString is filled by the native call and its buffer returned.
     */
    public String verificaAliquotasIss() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaAliquotasISS(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the text left in a fresh BemaString, read inside doPrivileged.
     */
    public String verificaTotalizadoresParciaisMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaTotalizadoresParciaisMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same holder pattern as retornoAliquotas.
     */
    public String verificaFormasPagamentoMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaFormasPagamentoMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Both dates are sent as strings in the order given.
     */
    public int leituraMemoriaFiscalSerialData(String dtInicial, String dtFinal) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(dtInicial), new Variant(dtFinal)).toInt();
    }
    
    public int dadosSintegra() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Returns the buffer the native call filled; no parsing is done here.
     */
    public String numeroIntervencoes() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroIntervencoes(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Two strings, the start value first.
     */
    public int leituraMemoriaFiscalSerialReducao(String reducaoInicial, String reducaoFinal) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(reducaoInicial), new Variant(reducaoFinal)).toInt();
    }
    
    /**
     * caminhoArquivo is sent as a string and Largura as an int.
     */
    public int ImprimeBitmap(String caminhoArquivo, int Largura) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(caminhoArquivo), new Variant(Largura)).toInt();
    }
    
    public int leituraMemoriaFiscalReducao(String reducaoInicial, String reducaoFinal) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(reducaoInicial), new Variant(reducaoFinal)).toInt();
    }
    
    public String numeroSerie() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroReducoes(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the holder's text as filled by the native function.
     */
    public String vendaBruta() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VendaBruta(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public String descontos() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.Descontos(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same BemaString pattern, run inside doPrivileged.
     */
    public String acrescimos() {
         return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.Acrescimos(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Each of these barcode wrappers sends its one string argument unchanged as a string Variant
     * and returns the COM result.
     */
    public int ImprimeCodigoBarrasUPCA(String str) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str)).toInt();
    }
    
    
    public int ImprimeCodigoBarrasUPCE(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    public int ImprimeCodigoBarrasEAN13(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    public int ImprimeCodigoBarrasEAN8(String code) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(code)).toInt();
    }
    
    public int ImprimeCodigoBarrasCODE39(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    public int ImprimeCodigoBarrasITF(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    public int ImprimeCodigoBarrasCODABAR(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    public int ImprimeCodigoBarrasISBN(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    public int ImprimeCodigoBarrasMSI(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    public int ImprimeCodigoBarrasPLESSEY(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    public int ImprimeCodigoBarrasCODE93(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    public int ImprimeCodigoBarrasCODE128(String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cupom)).toInt();
    }
    
    /**
     * Four int Variants followed by the cupom string, in parameter order.
     */
    public int ImprimeCodigoBarrasPDF417(int fieiras, int altura, int colunas, int codeWords, String cupom) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(fieiras), new Variant(altura), new Variant(colunas), new Variant(codeWords), new Variant(cupom)).toInt();
    }
    
    /**
     * Five int Variants in parameter order.
     */
    public int ConfiguraCodigoBarras(int altura, int largura, int posicaoCaracteres, int fonte, int margem) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(altura), new Variant(largura), new Variant(posicaoCaracteres),
                new Variant(fonte), new Variant(margem)).toInt();
    }
    
    /**
     * Five strings, with Modelo first.
     */
    public int infoBalanca(String Modelo, String Porta, String Velocidade, String Handshake, String Parity)
    {
      return Dispatch.call(ocxBematech, a.a(""), new Variant(Modelo), new Variant(Porta), 
        new Variant(Velocidade),  new Variant(Handshake),  new Variant(Parity)).toInt();
    }
    
    /**
     * Reads a number rather than text. The BemaInteger filled by the native call is returned,
     * boxed by the action and unboxed by the method.
     */
    public int monitoramentoPapel() {
        return AccessController.doPrivileged(
        new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                final BemaInteger buffer = new BemaInteger();
                Bematech.MonitoramentoPapel(buffer);
                return buffer.getNumber();
            }
        })
        ;
    }
    
    /**
     * posicao is sent as an int Variant.
     */
    public int programaPresenterRetratil(int posicao) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(posicao)).toInt();
    }
    
    /**
     * value becomes a boolean Variant.
     */
    public int habilitaPresenterRetratil(boolean value) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(value)).toInt();
    }
    
    public int cardapioPelaSerial() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int finalizaModoTEF() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Returns the text left in the BemaString after the native call.
     */
    public String numeroCupom() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroCupom(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same BemaString pattern inside doPrivileged.
     */
    public String verificaTotalizadoresNaoFiscais() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaTotalizadoresNaoFiscais(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the holder's buffer unparsed.
     */
    public String reducoesRestantesMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ReducoesRestantesMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int abrePortaSerial() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    
    /**
     * Same holder pattern as retornoAliquotas.
     */
    public String verificaTotalizadoresNaoFiscaisMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaTotalizadoresNaoFiscaisMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the filled buffer as text.
     */
    public String dataMovimentoUltimaReducaoMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.DataMovimentoUltimaReducaoMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int imprimeConfiguracoesImpressora() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    
    /**
     * Accepts any Object, which is stored in the static params and cast to String inside the
     * action. A non-string argument throws ClassCastException out of doPrivileged. The result is
     * the text the native call leaves in the second holder.
     */
    public String numeroSerieDescriptografado(Object numSerie) {
        
        params = new Object[1];
        params[0] = numSerie;
        
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                String numSerie = (String) params[0];
                String result;
                BemaString buffer = new BemaString();
                Bematech.NumeroSerieDescriptografado(numSerie, buffer);
                result = buffer.getBuffer();
                return result;
            }
        });
        
    }
    
    /**
     * Same holder pattern, with no input argument.
     */
    public String numeroSerieCriptografado() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroSerieCriptografado(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * indice is sent as an int and descricao as a string.
     */
    public int nomeiaTotalizadorNaoSujeitoIcms(int indice, String descricao) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(indice), new Variant(descricao)).toInt();
    }
    
    public int imprimeCardapio() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Six strings in parameter order.
     */
    public int fechaCupomRestaurante(String formaPgto, String acrescimo, String indiceFormaPgto, String indiceValorAcrescimo, String couvert, String descontoAcrescimo) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(formaPgto), new Variant(acrescimo), new Variant(indiceFormaPgto), new Variant(indiceValorAcrescimo), new Variant(couvert),
                new Variant(descontoAcrescimo)
                ).toInt();
    }
    
    /**
     * Returns the text left in a fresh BemaString.
     */
    public String grandeTotal(){
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.GrandeTotal(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    
    /**
     * Collects the three numbers the native call leaves in its holders, in argument order, and
     * joins them with listToJs. Example: holders reading 6, 0, 0 give the three numbers as text,
     * with the separator after the first two and the closing string after the last.
     */
    public String retornoImpressora() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<Integer> result = new ArrayList<Integer>();
                BemaInteger b1, b2, b3;
                b1 = new BemaInteger();
                b2 = new BemaInteger();
                b3 = new BemaInteger();
                
                Bematech.RetornoImpressora(b1, b2, b3);
                
                result.add(b1.getNumber());
                result.add(b2.getNumber());
                result.add(b3.getNumber());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Like retornoImpressora, but with four holders, so the joined result has four entries.
     */
    public String retornoImpressoraMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<Integer> result = new ArrayList<Integer>();
                BemaInteger b1, b2, b3, b4;
                
                b1 = new BemaInteger();
                b2 = new BemaInteger();
                b3 = new BemaInteger();
                b4 = new BemaInteger();
                
                Bematech.RetornoImpressoraMFD(b1, b2, b3, b4);
                
                result.add(b1.getNumber());
                result.add(b2.getNumber());
                result.add(b3.getNumber());
                result.add(b4.getNumber());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Same BemaString pattern inside doPrivileged.
     */
    public String verificaTruncamento() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaTruncamento(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the holder's buffer as filled.
     */
    public String verificaModoOperacao() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaModoOperacao(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int programaArredondamento() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int programaTruncamento() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * moeda is forwarded as a string Variant.
     */
    public int alteraSimboloMoeda(String moeda) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(moeda)).toInt();
    }
    
    /**
     * Same holder pattern as retornoAliquotas.
     */
    public String verificaIndiceAliquotasIss() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaIndiceAliquotasIss(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * valor stays a string; no amount formatting happens here.
     */
    public int sangria(String valor) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(valor)).toInt();
    }
    
    /**
     * Returns the number left in the BemaInteger.
     */
    public int verificaTipoImpressora() {
        return AccessController.doPrivileged(
        new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                final BemaInteger buffer = new BemaInteger();
                Bematech.VerificaTipoImpressora(buffer);
                return buffer.getNumber();
            }
        })
        ;
    }
    
    /**
     * Returns the text the native call put in the holder.
     */
    public String tamanhoTotalMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.TamanhoTotalMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same BemaString pattern.
     */
    public String numeroSerieMemoriaMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroSerieMemoriaMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Joins the three numbers from the holders in argument order with listToJs.
     */
    public String verificaEstadoImpressora() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<Integer> result = new ArrayList<Integer>();
                BemaInteger b1, b2, b3;
                b1 = new BemaInteger();
                b2 = new BemaInteger();
                b3 = new BemaInteger();
                
                Bematech.VerificaEstadoImpressora(b1, b2, b3);
                
                result.add(b1.getNumber());
                result.add(b2.getNumber());
                result.add(b3.getNumber());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Takes an Object and hands it to the action through params. The cast to String throws for any
     * other type.
     */
    public String valorTotalizadorNaoFiscal(Object totalizador) {
        
        params = new Object[1];
        params[0] = totalizador;
        
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                String totalizador = (String) params[0];
                BemaString buffer = new BemaString();
                Bematech.ValorTotalizadorNaoFiscal(totalizador, buffer);
                return buffer.getBuffer();
            }
        });
    }
    
    /**
     * Same holder pattern, returned as text.
     */
    public String simboloMoeda() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.SimboloMoeda(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the filled buffer unparsed.
     */
    public String percentualLivreMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.PercentualLivreMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the two holder texts, date then time, joined by listToJs.
     */
    public String dataHoraImpressora() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<String> result = new ArrayList<String>();
                BemaString data = new BemaString();
                BemaString hora = new BemaString();
                
                Bematech.DataHoraImpressora(data, hora);
                
                result.add(data.getBuffer());
                result.add(hora.getBuffer());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Same BemaString pattern inside doPrivileged.
     */
    public String totalIcmsCupom() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.TotalIcmsCupom(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the holder text filled by the native call.
     */
    public String contadorOperacoesNaoFiscaisCanceladasMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ContadorOperacoesNaoFiscaisCanceladasMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * indice is sent as an int and departamento as a string.
     */
    public int nomeiaDepartamento(int indice, String departamento) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(indice), new Variant(departamento)).toInt();
    }
    
    public int usaComprovanteNaoFiscalVinculado(String texto) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(texto)).toInt();
    }
    
    public int verificaEstadoGaveta() {
        int estado = 0;
        Dispatch.call(ocxBematech, a.a(""), new Variant(estado));
        return estado;
    }
    
    /**
     * comando is sent as a string and tamanho as an int.
     */
    public int comandoTX(String comando, int tamanho) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(comando), new Variant(tamanho)).toInt();
    }
    
    /**
     * Same holder pattern as retornoAliquotas.
     */
    public String minutosEmitindoDocumentosFiscaisMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.MinutosEmitindoDocumentosFiscaisMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * cidade first, then favorecido, both as strings.
     */
    public int incluiCidadeFavorecido(String cidade, String favorecido) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(cidade), new Variant(favorecido)).toInt();
    }
    
    public int documentInserted() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Returns the text left in the BemaString.
     */
    public String grandeTotalUltimaReducaoMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.GrandeTotalUltimaReducaoMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same BemaString pattern.
     */
    public String verificaRecebimentoNaoFiscalMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaRecebimentoNaoFiscalMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the buffer as the native call left it.
     */
    public String totalLivreMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.TotalLivreMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the date and time texts in that order, joined by listToJs.
     */
    public String dataHoraReducao() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<String> result = new ArrayList<String>();
                BemaString data = new BemaString();
                BemaString hora = new BemaString();
                
                Bematech.DataHoraReducao(data, hora);
                
                result.add(data.getBuffer());
                result.add(hora.getBuffer());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Same holder pattern inside doPrivileged.
     */
    public String verificaCancelamentoCupom2HorasMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaCancelamentoCupom2HorasMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Five strings in parameter order, from mesaOrigem to item.
     */
    public int transferenciaItem(String mesaOrigem, String codigo, String quantidade, String mesaDestino, String item) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(mesaOrigem), new Variant(codigo), new Variant(quantidade),
                new Variant(mesaDestino), new Variant(item)).toInt();
    }
    
    /**
     * forca is sent as an int Variant.
     */
    public int forcaImpactoAgulhas(int forca) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(forca)).toInt();
    }
    
    public int relatorioTipo60Analitico() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Returns the filled holder text.
     */
    public String contadoresTotalizadoresNaoFiscaisMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ContadoresTotalizadoresNaoFiscaisMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int fechaPortaSerial() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Same BemaString pattern.
     */
    public String tempoOperacionalMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.TempoOperacionalMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int resetaImpressora() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int Status_Porta() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Returns the text left in the holder.
     */
    public String numeroCuponsCancelados() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroCuponsCancelados(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * parametros is forwarded as one string.
     */
    public int programaCaracterAutenticacao(String parametros) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(parametros)).toInt();
    }
    
    public int imprimeDepartamentos() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Same holder pattern as retornoAliquotas.
     */
    public String contadorRelatoriosGerenciaisMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ContadorRelatoriosGerenciaisMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * habilita becomes a boolean Variant.
     */
    public int habilitaExtratoLongo(boolean habilita) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(habilita)).toInt();
    }
    
    /**
     * Returns the buffer unparsed.
     */
    public String verificaDepartamentos() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaDepartamentos(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the text the native call left in the BemaString.
     */
    public String numeroReducoes() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroReducoes(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same holder pattern inside doPrivileged.
     */
    public String subTotalComprovanteNaoFiscalMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.SubTotalComprovanteNaoFiscalMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int registrosTipo60() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Returns the filled buffer.
     */
    public String verificaRelatorioGerencialMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaRelatorioGerencialMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same BemaString pattern.
     */
    public String dataHoraUltimoDocumentoMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.DataHoraUltimoDocumentoMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the number left in the BemaInteger.
     */
    public int verificaFlagCorteMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                final BemaInteger buffer = new BemaInteger();
                Bematech.VerificaFlagCorteMFD(buffer);
                return buffer.getNumber();
            }
        })
        ;
    }
    
    /**
     * Joins the two holder numbers in argument order with listToJs.
     */
    public String flagsVinculacaoIss() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<Integer> result = new ArrayList<Integer>();
                BemaInteger b1, b2;
                b1 = new BemaInteger();
                b2 = new BemaInteger();
                
                Bematech.FlagsVinculacaoIss(b1, b2);
                
                result.add(b1.getNumber());
                result.add(b2.getNumber());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Returns the holder text as filled.
     */
    public String valorPagoUltimoCupom() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ValorPagoUltimoCupom(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same holder pattern.
     */
    public String contadorFitaDetalheMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ContadorFitaDetalheMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the text left in the BemaString.
     */
    public String versaoFirmwareMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VersaoFirmwareMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same BemaString pattern inside doPrivileged.
     */
    public String minutosLigada() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.MinutosLigada(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int vendeItemDepartamento(String codigo, String descricao, String aliquota, String valorUnitario, String quantidade,
            String acrescimo, String desconto, String indiceDepartamento, String unidadeMedida) {
        // Nine strings go through callN, just as executeCommand switches to callN above eight
        // arguments.
        return Dispatch.callN(ocxBematech, a.a(""), new Object[]{
                    new Variant(codigo), new Variant(descricao), new Variant(aliquota), new Variant(valorUnitario),
                    new Variant(quantidade), new Variant(acrescimo), new Variant(desconto), new Variant(indiceDepartamento),
                    new Variant(unidadeMedida)
                }).toInt();
    }
    
    /**
     * Returns the filled buffer as text.
     */
    public String contadorComprovantesCreditoMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ContadorComprovantesCreditoMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * unidade is forwarded as one string.
     */
    public int usaUnidadeMedida(String unidade) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(unidade)).toInt();
    }
    
    /**
     * valor first, then formaPgto, both as strings.
     */
    public int aberturaDoDia(String valor, String formaPgto) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(valor), new Variant(formaPgto)).toInt();
    }
    
    /**
     * Same holder pattern as retornoAliquotas.
     */
    public String CNPJMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.CNPJMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int programaHorarioVerao() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Hands its Object argument through params to the action, which casts it to String. Any other
     * type throws ClassCastException.
     */
    public String valorFormaPagamento(Object formaPgto) {
        
        params = new Object[1];
        params[0] = formaPgto;
        
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                String formaPgto = (String) params[0];
                BemaString buffer = new BemaString();
                Bematech.ValorFormaPagamento(formaPgto, buffer);
                return buffer.getBuffer();
            }
        });
    }
    
    /**
     * Returns the text left in the holder.
     */
    public String dataMovimento() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.DataMovimento(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int relatorioMesasAbertasSerial() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Returns three holder texts in argument order, joined by listToJs.
     */
    public String marcaModeloTipoImpressoraMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<String> result = new ArrayList<String>();
                BemaString marca = new BemaString();
                BemaString modelo = new BemaString();
                BemaString tipo = new BemaString();
                
                Bematech.MarcaModeloTipoImpressoraMFD(marca, modelo, tipo);
                
                result.add(marca.getBuffer());
                result.add(modelo.getBuffer());
                result.add(tipo.getBuffer());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Same BemaString pattern.
     */
    public String LeituraChequeMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.LeituraChequeMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the filled buffer unparsed.
     */
    public String tempoRestanteComprovanteMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.TempoRestanteComprovanteMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Both dates are sent as strings in the order given.
     */
    public int leituraMemoriaFiscalData(String dtInicial, String dtFinal) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(dtInicial), new Variant(dtFinal)).toInt();
    }
    
    /**
     * Four strings in parameter order.
     */
    public int conferenciaMesa(String mesa, String acrescimoDesconto, String tipo, String valor) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(mesa), new Variant(acrescimoDesconto), new Variant(tipo),
                new Variant(valor)).toInt();
    }
    
    /**
     * Returns the holder text.
     */
    public String ultimoItemVendido() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.UltimoItemVendido(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * mesaOrigem first, then mesaDestino.
     */
    public int transferenciaMesa(String mesaOrigem, String mesaDestino) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(mesaOrigem), new Variant(mesaDestino)).toInt();
    }
    
    /**
     * Same holder pattern inside doPrivileged.
     */
    public String subTotal() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.SubTotal(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * str is forwarded as one string.
     */
    public int relatorioMesasAbertas(String str) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(str)).toInt();
    }
    
    /**
     * Returns the text left in the BemaString.
     */
    public String dadosUltimaReducaoMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.DadosUltimaReducaoMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the number the native call left in the BemaInteger.
     */
    public int verificaStatusCheque() {
        return AccessController.doPrivileged(
        new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                final BemaInteger buffer = new BemaInteger();
                Bematech.VerificaStatusCheque(buffer);
                return buffer.getNumber();
            }
        })
        ;
    }
    
    /**
     * Returns the two holder texts, cgc first, joined by listToJs.
     */
    public String CGCIE() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<String> result = new ArrayList<String>();
                BemaString cgc = new BemaString();
                BemaString ie = new BemaString();
                
                Bematech.CGC_IE(cgc, ie);
                
                result.add(cgc.getBuffer());
                result.add(ie.getBuffer());
                
                return listToJs(result);
            }
        });
    }
    
    public String cancelamentos() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.Acrescimos(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the number from the BemaInteger.
     */
    public int verificaReducaoZAutomatica() {
        return AccessController.doPrivileged(
        new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                final BemaInteger buffer = new BemaInteger();
                Bematech.VerificaReducaoZAutomatica(buffer);
                return buffer.getNumber();
            }
        })
        ;
    }
    
    /**
     * Returns the start and end texts in that order, joined by listToJs.
     */
    public String inicioFimGTsMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<String> result = new ArrayList<String>();
                BemaString inicio = new BemaString();
                BemaString fim = new BemaString();
                
                Bematech.InicioFimGTsMFD(inicio, fim);
                
                result.add(inicio.getBuffer());
                result.add(fim.getBuffer());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Same BemaString pattern.
     */
    public String clicheProprietario() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ClicheProprietario(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    // casasDecimais goes last in the call
    public int vendeItem(String codigo, String descricao, String aliquota, String tipoQuantidade, String quantidade,
            int casasDecimais, String valorUnitario, String tipoDesconto, String desconto) {
        // Nine arguments go through callN. casasDecimais is the only int Variant among them.
        return Dispatch.callN(ocxBematech, a.a(""), new Object[]{
                    new Variant(codigo), new Variant(descricao), new Variant(aliquota), new Variant(tipoQuantidade),
                    new Variant(quantidade), new Variant(valorUnitario), new Variant(tipoDesconto), new Variant(desconto),
                    new Variant(casasDecimais)
                }).toInt();
    }
    
    /**
     * Returns the filled holder text.
     */
    public String verificaSensorPoucoPapelMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaSensorPoucoPapelMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns two holder texts, start first, joined by listToJs.
     */
    public String inicioFimCOOsMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<String> result = new ArrayList<String>();
                BemaString inicio = new BemaString();
                BemaString fim = new BemaString();
                
                Bematech.InicioFimCOOsMFD(inicio, fim);
                
                result.add(inicio.getBuffer());
                result.add(fim.getBuffer());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Same holder pattern as retornoAliquotas.
     */
    public String contadorCupomFiscalMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ContadorCupomFiscalMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the buffer as left by the native call.
     */
    public String verificaRecebimentoNaoFiscal() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaRecebimentoNaoFiscal(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same BemaString pattern inside doPrivileged.
     */
    public String numeroLoja() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroLoja(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * tamanho is sent as an int Variant.
     */
    public int configuraTamanhoExtrato(int tamanho) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(tamanho)).toInt();
    }
    
    /**
     * Three strings in parameter order, with cpf last.
     */
    public int contaDividida(String numeroCupons, String valorPago, String cpf) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(numeroCupons), new Variant(valorPago), new Variant(cpf)).toInt();
    }
    
    /**
     * Returns the holder text.
     */
    public String verificaEpromConectada() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaEpromConectada(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * linhas is sent as an int Variant.
     */
    public int linhasEntreCupons(int linhas) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(linhas)).toInt();
    }
    
    /**
     * Same holder pattern.
     */
    public String numeroSubstituicoesProprietario() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroSubstituicoesProprietario(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * aliquota is sent as a string and vinculo as an int.
     */
    public int programaAliquota(String aliquota, int vinculo) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(aliquota), new Variant(vinculo)).toInt();
    }
    
    /**
     * Returns the number left in the BemaInteger; it is not split into flags here.
     */
    public int flagsFiscais() {
        return AccessController.doPrivileged(
        new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                final BemaInteger buffer = new BemaInteger();
                Bematech.FlagsFiscais(buffer);
                return buffer.getNumber();
            }
        })
        ;
    }
    
    /**
     * Returns the filled buffer.
     */
    public String numeroCaixa() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroCaixa(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int mapaResumo() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public int verificaImpressoraLigada() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Same BemaString pattern.
     */
    public String contadoresTotalizadoresNaoFiscais() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ContadoresTotalizadoresNaoFiscais(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * habilita becomes a boolean Variant.
     */
    public int habilitaEsperaImpressao(boolean habilita) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(habilita)).toInt();
    }
    
    /**
     * Returns the holder text.
     */
    public String numeroSerieMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroSerieMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same holder pattern inside doPrivileged.
     */
    public String comprovantesNaoFiscaisNaoEmitidosMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ComprovantesNaoFiscaisNaoEmitidosMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the text left in the BemaString.
     */
    public String dadosUltimaReducao() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.DadosUltimaReducao(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * caminhoArquivo is sent as a string, followed by three int Variants.
     */
    public int ImprimeBmpEspecial(String caminhoArquivo, int posX, int posY, int angulo) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(caminhoArquivo), new Variant(posX), new Variant(posY),
                new Variant(angulo)).toInt();
    }
    
    /**
     * Joins the four holder numbers in argument order with listToJs.
     */
    public String verificaEstadoImpressoraMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                List<Integer> result = new ArrayList<Integer>();
                BemaInteger b1, b2, b3, b4;
                
                b1 = new BemaInteger();
                b2 = new BemaInteger();
                b3 = new BemaInteger();
                b4 = new BemaInteger();
                
                Bematech.VerificaEstadoImpressoraMFD(b1, b2, b3, b4);
                
                result.add(b1.getNumber());
                result.add(b2.getNumber());
                result.add(b3.getNumber());
                result.add(b4.getNumber());
                
                return listToJs(result);
            }
        });
    }
    
    /**
     * Same BemaString pattern.
     */
    public String versaoFirmware() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VersaoFirmware(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same Object-to-String hand-off through params as valorFormaPagamento; a non-string argument
     * throws ClassCastException.
     */
    public String valorFormaPagamentoMFD(Object formaPgto) {
        
        params = new Object[1];
        params[0] = formaPgto;
        
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString buffer = new BemaString();
                Bematech.ValorFormaPagamentoMFD((String) params[0], buffer);
                return buffer.getBuffer();
            }
        });
    }
    
    // the arguments are not passed on
    public int impressaoCarne(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8,
            String arg9, String arg10) {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Six strings in parameter order, with banco first.
     */
    public int imprimeCheque(String banco, String valor, String favorecido, String cidade, String data, String mensagem) {
        return Dispatch.call(ocxBematech, a.a(""), new Variant(banco), new Variant(valor), new Variant(favorecido),
                new Variant(cidade), new Variant(data), new Variant(mensagem)).toInt();
    }
    
    /**
     * Returns the filled holder text.
     */
    public String numeroOperacoesNaoFiscais() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.NumeroOperacoesNaoFiscais(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same holder pattern as retornoAliquotas.
     */
    public String UFProprietarioMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.UFProprietarioMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Returns the text left in the BemaString.
     */
    public String inscricaoMunicipalMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.InscricaoMunicipalMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same BemaString pattern inside doPrivileged.
     */
    public String verificaTotalizadoresParciais() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaTotalizadoresParciais(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int verificaPapelPresenter() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    public String diagnose() {
        return "";
    }
    
    /**
     * Returns the holder text.
     */
    public String inscricaoEstadualMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.InscricaoEstadualMFD(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Hands its Object argument through params, and the action casts it to String.
     */
    public String valorTotalizadorNaoFiscalMFD(Object totalizador) {
        
        params = new Object[1];
        params[0] = totalizador;
        
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                BemaString buffer = new BemaString();
                Bematech.ValorTotalizadorNaoFiscalMFD((String) params[0], buffer);
                return buffer.getBuffer();
            }
        });
    }
    
    /**
     * Returns the number from the BemaInteger without decoding it.
     */
    public int statusEstendidoMFD() {
        return AccessController.doPrivileged(
        new PrivilegedAction<Integer>() {
            @Override
            public Integer run() {
                final BemaInteger buffer = new BemaInteger();
                Bematech.StatusEstendidoMFD(buffer);
                return buffer.getNumber();
            }
        })
        ;
    }
    
    public int imprimeCopiaCheque() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Same holder pattern.
     */
    public String minutosImprimindo() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.MinutosImprimindo(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public String modeloImpressora() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.MinutosLigada(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    public int relatorioTipo60Mestre() {
        return Dispatch.call(ocxBematech, a.a("")).toInt();
    }
    
    /**
     * Returns the filled buffer.
     */
    public String contadorBilhetePassagem() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.ContadorBilhetePassagem(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Same BemaString pattern inside doPrivileged.
     */
    public String verificaFormasPagamento() {
        return AccessController.doPrivileged(
        new PrivilegedAction<String>() {
            @Override
            public String run() {
                final BemaString buffer = new BemaString();
                Bematech.VerificaFormasPagamento(buffer);
                return buffer.getBuffer();
            }
        })
        ;
    }
    
    /**
     * Runs only the cheque test and returns its result. That result is always true, so it says
     * nothing about the printer's replies.
     */
    public boolean autoTest() {
        
        boolean result = autoTestCheque();
        
        return result;
    }
    
    /**
     * Prints a heading, then the int results of three executeCommand calls with one, six and no
     * arguments after the method name. Each call prints -1 if its COM call throws. Always returns
     * true.
     */
    public boolean autoTestCheque() {
        
        System.out.println(  a.a("") );
        
        System.out.println( executeCommand( a.a(""), a.a("") ) );
        
        System.out.println( executeCommand( a.a(""), a.a(""), a.a(""), a.a(""), 
                a.a(""), a.a(""), a.a("") ) );
        
        System.out.println( executeCommand( a.a("")) );
        
        return true;
    }
    
    /**
     * Prints the results of three executeCommand calls with one, nine and six arguments after the
     * method name. All of them go through executeCommand2 and callN. Always returns true.
     */
    public boolean autoTestVenda() {
        
        System.out.println(  executeCommand( a.a(""), a.a("") ) );
        
        System.out.println( executeCommand( a.a(""), a.a(""), a.a(""), a.a(""), 
                a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("") ) );
        
        System.out.println( executeCommand( 
                a.a(""), a.a(""), a.a(""), "", 
                a.a(""), a.a(""), a.a("") ) );
        
        return true;
        
    }
}
