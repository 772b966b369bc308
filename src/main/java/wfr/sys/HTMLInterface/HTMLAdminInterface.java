package wfr.sys.HTMLInterface;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import unnamed.a;

import wfr.code.SystemCodeGenerator;
import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRLoader;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * The HTMLAdminInterface class
 */
public class HTMLAdminInterface implements Serializable, HttpSessionBindingListener
{
    private int tries;
    private static final long serialVersionUID = -5574812233270431692L;
    private int sessionTime;
    private Resources resources;
    /**
     * The log of the class
     */
	private static Logger logger = Logger.getLogger(HTMLAdminInterface.class);
	private final int maxTries = 5;
    /**
     * The user
     */
    private String user = "";
    /**
     * The password
     */
    private String password = "";

    /**
     * Save the changes of the connections
     * @param code The code of the WFRE file
     * @param request The request
     * @param out The output stream
     * @throws Exception thrown on error
     */
    @SuppressWarnings("deprecation")
	public void saveConnectionsChanges(String code, HttpServletRequest request, PrintWriter out)
                                        throws Exception
    {
        Map<Integer, WFREFile> map = (Map<Integer, WFREFile>) request.getSession().getAttribute(code + a.a(""));
        WFREFile wfreMain = map.get(0);
        wfreMain.save();
        WFRSystem system = WFRLoader.getSystem(code);

        if(system == null)
            system = WFRSystem.getInstance(wfreMain);
        // Update the secondary connections
        for(int i = 1;i<=10;i++)
        {
            if(map.get(i) != null)
            {
                WFREFile wfreSub = map.get(i);
                wfreSub.updateAsSubconnection(i, system, false);
            }
        }
        request.getSession().removeAttribute(code + a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a("") + code + a.a("") +
                    URLEncoder.encode(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM), Settings.CHARSET) +
                    a.a(""));
        out.println(a.a(""));
        out.println("");
    }

    /**
     * Delete a parameter from the wfre
     * @param code The code of the WFRE file
     * @param connection The connection index
     * @param activeConnection The active connection
     * @param req The request
     * @param out The output stream
     * @throws Exception thrown on error
     */
    @SuppressWarnings("deprecation")
	public void configRemoveParameter(String code, Integer connection, Integer activeConnection, HttpServletRequest req, PrintWriter out)
                                        throws Exception
    {
        Map<Integer, WFREFile> map = (Map<Integer, WFREFile>) req.getSession().getAttribute(code + a.a(""));
        WFREFile wfre = map.get(connection);
        String parameter = Functions.fromISOtoBASE(req.getParameter(""));
        if(parameter != null && parameter.trim().length() > 0)
            wfre.removeParameter(parameter);
        out.println("");
        out.println(a.a("") + code + a.a("") + activeConnection + a.a(""));
        out.println("");
    }

    /**
     * Reset a system
     * @param code The system code
     * @param out The output stream
     * @param req The request
     * @throws Exception thrown on error
     */
    @SuppressWarnings("deprecation")
	public void resetSystem(String code, PrintWriter out, HttpServletRequest req)
            throws Exception
    {
        String message = WFRLoader.reloadSystem(code);
        req.getSession().removeAttribute(a.a("") + code);
        out.println("");
        out.println(a.a(""));
        out.println(a.a("") + code + a.a("") + (URLEncoder.encode(message, Settings.CHARSET)) + a.a(""));
        out.println(a.a(""));
        out.println("");
    }

    /**
     * Changes the database information of a system
     * @param code the code
     * @param req the request
     * @param out the output
     * @throws Exception on error
     */
    @SuppressWarnings("deprecation")
	public void changeInfo(String code, HttpServletRequest req, PrintWriter out) throws Exception
    {
        WFREFile wfre = WFRLoader.getWFREFile(code);
        String trxName = req.getParameter(a.a(""));
        String trxPass = req.getParameter(a.a(""));
        String sqlVersion = req.getParameter(a.a(""));
        wfre.setParameter(WFRConfig.database().get(wfre.getDBType(),a.a("")),trxName);
        wfre.setParameter(WFRConfig.database().get(wfre.getDBType(),a.a("")),trxPass);
        wfre.setInstance(req.getParameter(a.a("")));
        if(wfre.hasParameter(WFRConfig.database().get(wfre.getDBType(),a.a(""))))
        	wfre.setParameter(WFRConfig.database().get(wfre.getDBType(),a.a("")),req.getParameter(a.a("")));
        if(!sqlVersion.equalsIgnoreCase(a.a("")))
        	wfre.setParameter(WFRConfig.database().get(wfre.getDBType(),a.a("")),sqlVersion);
        wfre.save();
        wfre.setCode(code);
        //
        // Ahora informamos de que se han actualizado los datos
        //
        out.println("");
        out.println(a.a(""));
        out.println(a.a("") + code + a.a("") +
                    URLEncoder.encode(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM), Settings.CHARSET) +
                    a.a(""));
        out.println(a.a(""));
        out.println("");
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * Finaliza el reseteado
     * @param code The system code
     * @param out The output
     * @throws Exception On error
     */
    public void endReset(String code, PrintWriter out)
                                throws Exception
    {
        WFRSystem system = WFRLoader.getSystem(code);
        system.endReload();
        out.println("");
        out.println(a.a(""));
        out.println(a.a("") + system.getCode() + a.a(""));
        out.println(a.a(""));
        out.println("");
    }

    /**
     * Comprueba si se está logado en el sistema
     */
    public void checkLogon()
                        throws WFRUserNotLogged
    {
        if(user.length() == 0 || password.length() == 0)
		{
			throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
		}
    }

    /**
     * Changes the temporal changes in a WFR File
     * @param code The code of the WFRE file
     * @param req The request
     * @param out The output
     * @param tmpDir The temporal dir
     * @throws Exception On error
     */
    public void configChangeAllTemp(String code, HttpServletRequest req, PrintWriter out,
                                String tmpDir)
                                throws Exception
    {
        WFREFile wfre = WFRLoader.getWFREFile(code);
        wfre = WFRLoader.createWFREFile(new File(WFRConfig.dir() + a.a("") +
                                                tmpDir + a.a("") + wfre.getFile()));
        if(wfre != null)
        {
            Pattern p = Pattern.compile(a.a(""));
            for(Enumeration<String> en = req.getParameterNames() ; en.hasMoreElements() ;)
            {
                String parameterName = en.nextElement();
                Matcher m = p.matcher(parameterName);
                if(m.find())
                {
                    String paramName = m.group(1);
                    String paramValue = Functions.fromISOtoBASE(req.getParameter(parameterName));
                    if(!paramName.equalsIgnoreCase(WFRConfig.database().get(wfre.getDBType(),a.a(""))) ||
                       !paramValue.equalsIgnoreCase(a.a("")))
                    {
                        wfre.setParameter(paramName, paramValue);
                    }
                }
            }
            wfre.save();
            wfre.setCode(code);
            out.println("");
            out.println(a.a(""));
            out.println("");
        }
    }

    /**
     * Changes the values of a system
     * @param code The code of the WFRE file
     * @param req The request
     * @param out The output
     * @throws Exception On error
     */
    public void configChangeAll(String code, HttpServletRequest req, PrintWriter out)
                                throws Exception
    {
        WFREFile wfre = WFRLoader.getWFREFile(code);
        Pattern p = Pattern.compile(a.a(""));
        for(Enumeration<String> en = req.getParameterNames() ; en.hasMoreElements() ;)
        {
            String parameterName = en.nextElement();
            Matcher m = p.matcher(parameterName);
            if(m.find())
            {
                String paramName = m.group(1);
                String paramValue = Functions.fromISOtoBASE(req.getParameter(parameterName));
                if(!paramName.equalsIgnoreCase(WFRConfig.database().get(wfre.getDBType(),a.a(""))) ||
                   !paramValue.equalsIgnoreCase(a.a("")))
                {
                    wfre.setParameter(paramName, paramValue);
                }
            }
        }
        wfre.save();
        wfre.setCode(code);
        //
        // Ahora informamos de que se han actualizado los datos
        //
        out.println("");
        out.println(a.a(""));
        out.println(a.a("") + code + a.a("") +
                    URLEncoder.encode(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM), Settings.CHARSET) +
                    a.a(""));
        out.println(a.a(""));
        out.println("");
    }

    /**
     * Saves the temporal changes done in an active connection
     * @param code The system code
     * @param activeConfiguration The active configuration
     * @param req The request
     * @throws Exception On error
     */
    @SuppressWarnings("deprecation")
	public void saveTemporaryChangesOnActiveConnection(String code, Integer activeConfiguration, HttpServletRequest req)
                                throws Exception
    {
        Map<Integer, WFREFile> map = (Map<Integer, WFREFile>) req.getSession().getAttribute(code + a.a(""));
        WFREFile wfre = map.get(activeConfiguration);
        if(wfre != null)
        {
            Pattern p = Pattern.compile(a.a(""));
            for(Enumeration<String> en = req.getParameterNames() ; en.hasMoreElements() ;)
            {
                String parameterName = en.nextElement();
                Matcher m = p.matcher(parameterName);
                if(m.find())
                {
                    String paramName = m.group(1);
                    String paramValue = Functions.fromISOtoBASE(req.getParameter(parameterName));
                    if(!paramName.equalsIgnoreCase(WFRConfig.database().get(wfre.getDBType(),a.a(""))) ||
                       !paramValue.equalsIgnoreCase(a.a("")))
                    {
                        wfre.setParameter(paramName, paramValue);
                    }
                }
            }
            map.put(activeConfiguration, wfre);
            req.getSession().setAttribute(code + a.a(""), map);
        }
    }

    /**
     * Logon into the admin interface
     * @param out The output stream
     * @param user The user name
     * @param password The password
     * @param request The request
     * @param response The response
     * @throws Exception thrown on error
     */
    public void logon(PrintWriter out, String user, String password,
                        HttpServletRequest request,
                        HttpServletResponse response)
                        throws Exception
    {
        if(tries > maxTries)
        	throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, user, password);
        if((user.length() == 0) || (password.length() == 0))
        {
        	tries++;
        	throw new WFRUserNotLogged(ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, user, password);
        }
        Config cfg = WFRConfig.admin();
        if((cfg.get(a.a(""), a.a("")).equalsIgnoreCase(user)
        		&&
           cfg.get(a.a(""), a.a("")).equals(password)))
        {
            tries = 0;
			this.user = user;
	        this.password = password;
            out.println("");
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println("");
        }
        else
        {
        	tries++;
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password);
        }
    }

    /**
     * Creates a new HTMLAdminInterface
     * @param resources The resources
     */
    public HTMLAdminInterface(Resources resources)
    {
        tries = 0;
        sessionTime = 3600;
    	this.resources = resources;
    }

    /**
     * Config new parameter
     * @param code The system code
     * @param connection The connection
     * @param activeConfiguration The active configuration
     * @param req The request
     * @param out The output
     * @throws Exception On error
     */
    @SuppressWarnings("deprecation")
	public void configNewParameter(String code, Integer connection, Integer activeConfiguration, HttpServletRequest req, PrintWriter out)
                                throws Exception
    {
        Map<Integer, WFREFile> map = (Map<Integer, WFREFile>) req.getSession().getAttribute(code + a.a(""));
        String errStr = "", msgInfo = "";
        WFREFile wfre = map.get(connection);
        String parameter = Functions.fromISOtoBASE(req.getParameter(""));
        if(parameter != null && parameter.trim().length() > 0)
        {
            if(!wfre.hasParameter(parameter))
                wfre.setParameter(parameter, msgInfo);
            else
                errStr += (a.a("") +
                    URLEncoder.encode(resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST), Settings.CHARSET));
        }
        else
        {
            errStr += (a.a("") +
                    URLEncoder.encode(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER), Settings.CHARSET));
            parameter = "";
        }
        out.println("");
        out.println(a.a("") + code + a.a("") +
                        activeConfiguration + a.a("") +
                        URLEncoder.encode(parameter, Settings.CHARSET) + errStr + a.a(""));
        out.println("");
    }

    /**
     * Config new parameter
     * @param code The system code
     * @param req The request
     * @param out The output
     * @throws Exception On error
     */
    public void configNewParameter(String code, HttpServletRequest req, PrintWriter out)
                                throws Exception
    {
        WFREFile wfre = WFRLoader.getWFREFile(code);
        String errStr = "", msgInfo = "";
        String parameter = Functions.fromISOtoBASE(req.getParameter(""));
        if(parameter != null && parameter.trim().length() > 0)
        {
            if(!wfre.hasParameter(parameter))
                wfre.setParameter(parameter, msgInfo);
            else
                errStr += (a.a("") +
                    URLEncoder.encode(resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST), Settings.CHARSET));
        }
        else
        {
            errStr += (a.a("") +
                            URLEncoder.encode(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER), Settings.CHARSET));
            parameter = "";
        }
        out.println("");
        out.println(a.a("") + code + a.a("") +
                        URLEncoder.encode(parameter, Settings.CHARSET) + errStr + a.a(""));
        out.println("");
    }

    private class CGProgressBar implements CodeGeneratorProgressInterface
    {
        private PrintWriter out;
        private Resources resources;

        /**
         * Get the parent
         * @return The parent string or empty
         */
        public String parent()
        {
            if(out instanceof InnerPrintWriter)
                return "";
            else
                return (a.a(""));
        }

        /**
         * Set the percent progress
         * @param percent The progress
         */
        public void setPercent(int percent)
        {
            increaseBuffer();
            command(parent() + a.a("") + percent + a.a(""));
            out.flush();
        }

        /**
         * Executes a js command
         * @param command The command
         */
        public void command(String command)
        {
            if(!(out instanceof InnerPrintWriter))
                out.println("");
            out.println(a.a("") + command + a.a("") + parent() + a.a(""));
            if(!(out instanceof InnerPrintWriter))
                out.println("");
        }

        /**
         * Shows a message
         * @param exc The message to be shown
         * @param args The message arguments
         */
        public void setMessage(ExceptionMessage exc, Object... args)
        {
            increaseBuffer();
            command(parent() + a.a("") + Functions.stringToJs(resources.getString(exc, args)) + a.a(""));
            out.flush();
        }

        /**
         * Creates a new CGProgressBar
         * @param pw The output
         * @param resources The resources
         */
        public CGProgressBar(PrintWriter pw, Resources resources)
        {
            this.out = pw;
            this.resources = resources;
        }

        /**
         * Shows the progress bar
         */
        public void showProgressBar(ExceptionMessage exc, Object... args)
        {
            increaseBuffer();
            Random rnd = new Random();
            command(parent() + a.a("") + parent() + a.a("") + rnd.nextInt(100000) +
                            a.a("") + Functions.stringToJs(resources.getString(exc, args)) +
                            a.a(""));
            command(parent() + a.a("") + parent() + a.a(""));
            out.flush();
        }

        /**
         * Writes padding so the output gets flushed to the client
         */
        private void increaseBuffer()
        {
            if(!(out instanceof InnerPrintWriter))
            {
                out.print(a.a(""));
                for(int i = 0;i<500;i++)out.print(a.a(""));
                out.println(a.a(""));
            }
        }

        /**
         * Close the progress bar
         */
        public void closeProgressBar()
        {
            increaseBuffer();
            command(parent() + a.a(""));
            command(parent() + a.a(""));
            out.flush();
        }
    }

    /**
     * Compile
     * @param code The system code
     * @param saveFile If save file on disk
     * @param saveDB If save file on DB
     * @param checkSource If check the source code
     * @param asJar If compile as jar
     * @param out The output
     * @throws Exception On error
     */
    public void compile(String code, boolean saveFile, boolean saveDB,
                        boolean checkSource, boolean asJar, PrintWriter out)
                        throws Exception
    {
        CGProgressBar pb = new CGProgressBar(out, resources);
        // Cargamos la fuente actual
        WFREFile wfre = WFRLoader.getWFREFile(code);
        wfre.setCode(wfre.getRealCode());
        wfre.setInstance("");
        // Cargamos el sistema con la configuración activa
        pb.showProgressBar(ExceptionMessage.INFO_LOADING_SYSTEM, wfre.getName());
        WFRSystem system = WFRSystem.getInstance(wfre, false);
        if(!system.isReloadable())
        {
            pb.closeProgressBar();
            throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
        }
        SystemCodeGenerator cg = new SystemCodeGenerator(system);
        cg.setProgressBar(pb);
        // Generamos el código
        cg.start(saveFile, saveDB, checkSource);
        if(!asJar)
        {
            // Compilamos
            pb.command(a.a("") + code + a.a(""));
            out.println(a.a(""));
        }
        else
        {
            String fileName = WFRConfig.dir() + a.a("") + File.separatorChar + wfre.getName().replace(a.a(""),"") + a.a("");
            String link = (a.a("") + HTMLDownload.createRequest(fileName)) +
                           a.a("") + Functions.hashCode(fileName) +
                           a.a("") + wfre.getRealCode() + a.a("");
            cg.createJarFile(wfre.getName().replace(a.a(""), ""));
            pb.command(a.a("") + code + a.a("") +
                       URLEncoder.encode(link, Settings.CHARSET) + a.a(""));
            pb.command(a.a(""));
        }
        //
        // Cerramos el cuadro
        //
        pb.closeProgressBar();
    }

    /**
     * Changes the active connection
     * @param code The system code
     * @param activeConf The active configuration
     * @param req The request object
     * @param out The output stream
     * @throws Exception On error
     */
    public void changeActiveConnection(String code, Integer activeConf,
                                       HttpServletRequest req, PrintWriter out)
                                throws Exception
    {
        out.println("");
        out.println(a.a("") + code + a.a("") + activeConf + a.a(""));
        out.println("");
    }

    /**
     * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
     */
    public void valueBound(HttpSessionBindingEvent event)
    {
        event.getSession().setMaxInactiveInterval(sessionTime);
        logger.info("", "",
                    a.a("") + event.getSession().getId() +
                    a.a("") + event.getSession().getMaxInactiveInterval() +
                    a.a(""));
    }

    /**
     * Writes the logon response for a logon error
     * @param out The output
     * @param url The logon url
     * @param error The logon error
     */
    public void designLogon(PrintWriter out, String url, WFRUserNotLogged error)
    {
    	try
    	{
    		url = a.a("") + url + a.a("") +
				    URLEncoder.encode(error.getShowMessage(resources), Settings.CHARSET) +
				   a.a("") + error.getUser();
		    out.println("");
		    out.println(a.a(""));
		    out.println(a.a("") + url + a.a(""));
		    out.println(a.a(""));
		    out.println("");
    	}
    	catch(Exception ex){}
    }

    /**
     * Check the allowance to access the admin interface
     * @param writer The writer
     */
    public void checkJSPAccess(Writer writer)
                                        throws Exception
    {
        PrintWriter out = new PrintWriter(writer);
    	try
    	{
            checkAccess();
    	}
    	catch(Exception e)
    	{
            out.println(a.a("") +
                        JS.getPath(a.a("")) +
                        a.a(""));
            out.println("");
            out.println(a.a(""));
    		out.println(Functions.getInteractionErrorMessage(e, resources));
            out.println(a.a(""));
            out.println("");
    		throw e;
    	}
    }

    /**
     * Check the access
     * @throws WFRAccessDenied
     */
    public void checkAccess()
                        throws WFRAccessDenied
	{
	    if(user.length() == 0 || password.length() == 0)
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
	}

    /**
     * Load all the connections
     * @param code The system code
     * @param activeConnection The active connection
     * @param req The request
     * @param out The output stream
     * @throws Exception On error
     */
    public void loadAllConnections(String code, Integer activeConnection,
    		                                 HttpServletRequest req, PrintWriter out)
                                throws Exception
    {
        Map<Integer, WFREFile> map = new LinkedHashMap<>();
        String errMessage = "";
        WFREFile wfrePrimary = WFRLoader.getWFREFile(code);
        //
        // Cargamos las conexiones secundarias
        //
        map.put(0, wfrePrimary);
        try
        {
            WFRSystem system = WFRLoader.getSystem(code);
            if(system == null)
                system = WFRSystem.getInstance(wfrePrimary);
            WFREFile wfre = wfrePrimary;
            for(int i = 1;i<=10;i++)
            {
                ComponentProperty propName = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
                ComponentProperty propValue = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
                if(propName != null)
                {
                    if(system.getProperty(propName).length() > 0)
                    {
                        String connName = system.getProperty(propName);
                        StringBuilder strBuild = new StringBuilder(system.getProperty(propValue));
                        wfre = new WFREFile(strBuild);
                        wfre.setName(connName);
                        map.put(i, wfre);
                    }
                }
            }
            req.getSession().setAttribute(code + a.a(""), map);
        }
        catch(Exception ex)
        {
            if(ex instanceof WebrunException)
                errMessage = ((WebrunException)ex).getShowMessage(resources);
            else
                errMessage = ex.getMessage();
            errMessage = (a.a("") + URLEncoder.encode(errMessage, Settings.CHARSET));
        }
        out.println("");
        //
        // Puede ser que no se haya cargado todo el sistema
        //
        out.println(a.a("") + code + errMessage + a.a(""));
        out.println("");
    }

    /**
     * Generate a war file
     * @param code The system code
     * @param out The output stream
     * @param javaFiles The java files from the system to be included in the war file
     * @param incLibs if include the libraries or not
     * @param incClasses i include the classes or not
     * @param jsps if include the jsps or not
     * @param folder The temporal folder
     * @throws Exception On error
     */
    public void generateWarFile(String code, PrintWriter out, List<String> javaFiles,
    		                         boolean incLibs, boolean incClasses, boolean jsps, String folder)
                             throws Exception
    {
        CGProgressBar pb = new CGProgressBar(out, resources);
        // Cargamos la fuente actual
        WFREFile wfre = WFRLoader.getWFREFile(code);
        wfre.setCode(wfre.getRealCode());
        wfre.setInstance("");
        // Cargamos el sistema con la configuración activa
        pb.showProgressBar(ExceptionMessage.INFO_LOADING_SYSTEM, wfre.getName());
        WFRSystem system = WFRSystem.getInstance(wfre, false);
        if(!system.isReloadable())
        {
            pb.closeProgressBar();
            throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
        }
        SystemCodeGenerator cg = new SystemCodeGenerator(system);
        cg.setProgressBar(pb);
        // Generamos el código
        cg.start(true, incClasses, jsps);
        String fileName = a.a("") + File.separatorChar + (new RandomGUID()).toString() +
                          File.separatorChar + system.getRealCode().toLowerCase() + a.a("");
        String link = (a.a("") + HTMLDownload.createRequest(WFRConfig.dir() + a.a("") + fileName)) +
                       a.a("") + Functions.hashCode(fileName) +
                       a.a("") + wfre.getRealCode() + a.a("");
        cg.createWarFile(WFRConfig.dir() + File.separatorChar + fileName, javaFiles, incLibs, folder, code);
        Functions.deleteFolder(new File(WFRConfig.dir() + a.a("") + folder));
        pb.command(a.a("") + code + a.a("") +
                   URLEncoder.encode(link, Settings.CHARSET) + a.a(""));
        pb.command(a.a(""));
        //
        // Cerramos el cuadro
        //
        pb.closeProgressBar();
    }

    /**
     * Add a file
     * @param req The request
     * @param out The output
     * @throws Exception On error
     */
    public void wfreAddFile(HttpServletRequest req, PrintWriter out)
                            throws Exception
    {
        String uploadDir = WFRConfig.dir() + a.a("");
        MultipartRequest multi = new MultipartRequest(req, uploadDir, Integer.MAX_VALUE);
        boolean ok = true;
        File ofile;
        Enumeration<String> files = multi.getFileNames();
        String errorMessage = null;
        String fileName;
        ofile = null;
        if(files.hasMoreElements())
        {
            fileName = files.nextElement();
            ofile = multi.getFile(fileName);
            if(!Functions.extensionIS(ofile, a.a("")))
            {
                ok = false;
                ofile.delete();
                errorMessage = resources.getString(ExceptionMessage.INFO_SELECTED_FILE_TYPE_WFRE);
            }
            else
            {
                // Comprobamos que no exista
                File destFile = new File(WFRConfig.systemsDir(), ofile.getName());
                if(destFile.exists())
                {
                    ok = false;
                    ofile.delete();
                    errorMessage = resources.getString(ExceptionMessage.INFO_SELECTED_FILE_ALREADY_EXISTS);
                }
                else
                    ofile.renameTo(destFile);
            }
        }
        if(ok && ofile != null)
			WFRLoader.addWFRE(ofile);
        out.println("");
        if(ok)
        {
        	out.println(a.a("") +
   				       URLEncoder.encode(resources.getString(ExceptionMessage.INFO_SYSTEM_ADDED_SUCCESSFULLY), Settings.CHARSET) +
   				       a.a(""));
        }
        else
        {
        	out.println(a.a("") +
  				        URLEncoder.encode(errorMessage, Settings.CHARSET) +
  				        a.a(""));
        }
        out.println("");
    }

    /**
     * Remove a file
     * @param code The code of the system
     * @param req The request
     * @param out The output stream
     * @throws Exception On error
     */
    public void wfreRemoveFile(String code, HttpServletRequest req, PrintWriter out)
                            throws Exception
    {
        WFREFile wfrf = WFRLoader.getWFREFile(code);
        if(wfrf == null)
        {
            out.println("");
            out.println(a.a("") +
                        URLEncoder.encode(resources.getString(ExceptionMessage.INFO_SYSTEM_DOES_NOT_EXIST), Settings.CHARSET) +
                        a.a(""));
            out.println("");
        }
        else
        {
            wfrf.remove();
            WFRLoader.removeWFRE(code);
            out.println("");
            out.println(a.a("") +
                    URLEncoder.encode(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_REMOVED_SYSTEM, wfrf.getName()), Settings.CHARSET) +
                    a.a(""));
            out.println("");
        }
    }

    /**
     * Removes the compiled system files
     * @param code The code of the system
     * @param out The output stream
     * @throws Exception On error
     */
    public void removeCompiledSystem(String code, PrintWriter out)
                                throws Exception
    {
        WFREFile wfre = WFRLoader.getWFREFile(code);
        File packageFolder = new File(Functions.classFolder() +
                                      File.separatorChar +
                                      a.a("") +
                                      wfre.getCode().toLowerCase());
        Functions.cleanPath(packageFolder);
        out.println(a.a("") +
                    Functions.stringToJs(resources.getString(ExceptionMessage.INFO_REMOVED_CODE_GENERATOR)) +
                    a.a(""));
    }

    /**
     * Delete a parameter of a system
     * @param code The code of the WFRE file
     * @param req The request
     * @param out The output
     * @throws Exception On error
     */
    public void configRemoveParameter(String code, HttpServletRequest req, PrintWriter out)
                                throws Exception
    {
        WFREFile wfre = WFRLoader.getWFREFile(code);
        String parameter = Functions.fromISOtoBASE(req.getParameter(""));
        if(parameter != null && parameter.trim().length() > 0)
            wfre.removeParameter(parameter);

        out.println("");
        out.println(a.a("") + code + a.a(""));
        out.println("");
    }

	@Override
	public void valueUnbound(HttpSessionBindingEvent evt)
	{
		logger.info("", "",
                    a.a("") +
				   	evt.getSession().getId());
	}
}
