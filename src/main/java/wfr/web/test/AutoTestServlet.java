/*
 * Serves a self-check page that runs diagnostics on the environment and forwards the results to a
 * view. doGet sets up WFRConfig once, records whether a folder exists, and rejects users who hold
 * neither of two roles. It can reload the configuration or reinstall it from a folder, then runs
 * loadInfo and forwards to the view. Each check group stores its own AutoTestResult as a request
 * attribute, filled with AutoTest entries whose value holds the finding and whose error flag marks
 * a failed check. doPost behaves the same as doGet.
 */
package wfr.web.test;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class AutoTestServlet extends HttpServlet {
	private static final String WEBRUN_HOME = "";

	private static final long serialVersionUID = -7932811339055338443L;

	/**
	 * Static and so shared by all requests; it is cleared once the first request has set up
	 * WFRConfig with this servlet's context.
	 */
	private static boolean first = true;

	/**
	 * Built on first use from localized labels, so later requests reuse the labels of the first
	 * request's locale.
	 */
	private static Map<String, String> variables = null;

	private Map<String, String> getVariables(Resources resources) {
		if (variables == null) {
			variables = new TreeMap<>();
			// Keys are display labels and values are the names of environment variables that
			// testEnviromentVariable reads.
			variables.put(resources.getString(wfr.exceptions.ExceptionMessage.LABEL_AUTO_TEST_HOME), a.a(""));
			variables.put(resources.getString(wfr.exceptions.ExceptionMessage.LABEL_USER), 
					a.a(""));
			variables.put(resources.getString(wfr.exceptions.ExceptionMessage.LABEL_AUTO_TEST_COMPUTER_NAME), 
					a.a(""));
			variables.put(resources.getString(wfr.exceptions.ExceptionMessage.LABEL_OPERATIONAL_SYSTEM), 
					a.a(""));
			variables.put(resources.getString(wfr.exceptions.ExceptionMessage.LABEL_AUTO_TEST_SYSTEM_DRIVE), 
					a.a(""));
		}
		return variables;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		Resources r = Resources.getInstance(req);
		// Runs before the first WFRConfig.dir() call below, so the configuration is set from this
		// context first.
		if (first) {
			WFRConfig.setContext(this.getServletContext(), req);
			first = false;
		}
		
		// Tells the page whether the folder exists
		File wf = new File(WFRConfig.dir()+a.a(""));
		req.setAttribute(a.a(""), wf.exists());

		try {
			// Holding either of the two roles grants access; any other user gets a 403 with a
			// localized message and nothing is forwarded.
			if (!req.isUserInRole(a.a("")) && 
					!req.isUserInRole(a.a(""))) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, 
						r.getString(wfr.exceptions.ExceptionMessage.INFO_FORBIDDEN_ACCESS));
			}
			else {
				// Both comparisons ignore case and are checked independently; a null cmd matches
				// neither, so only the diagnostics run.
				String cmd = req.getParameter(a.a(""));
				if (a.a("").equalsIgnoreCase(cmd)) {
					this.restart(req, resp, r);
				}
				if (a.a("").equalsIgnoreCase(cmd)) {
					this.reconfig(req, resp, r);
				}
				// Diagnostics run after any restart or reconfig, so they show the resulting state.
				this.loadInfo(req, resp, r);
				req.getRequestDispatcher(a.a("")).forward(req, resp);
			}
		}
		catch (Exception ex) {
			// Any failure, including one from sendError or forward, is rethrown wrapped in a
			// ServletException.
			throw new ServletException(ex);
		}
	}


	/**
	 * @param req
	 * @param r
	 */
	private void memory(HttpServletRequest req, Resources r) {
		// Reports the JVM's current total and free heap in bytes as two entries, neither of which
		// is ever marked as an error.
		AutoTestResult r2 = new AutoTestResult();
		req.setAttribute(a.a(""), r2);
		AutoTest test;
		test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_AUTO_TEST_TOTAL_MEMORY));
		test.setValue(String.valueOf(Runtime.getRuntime().totalMemory()));
		r2.put(test);

		test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_AUTO_TEST_FREE_MEMORY));
		test.setValue(String.valueOf(Runtime.getRuntime().freeMemory()));
		r2.put(test);

	}

	/**
	 * @param e
	 * @param test
	 * @param r
	 */
	private void testEnviromentVariable(String e, AutoTest test, Resources r) {
		// A missing variable becomes an error entry whose value is a localized message naming the
		// test key; otherwise the value is the variable's content.
		String value = null;
		if ((value = System.getenv(e)) == null) {
			test.setValue(r.getString(wfr.exceptions.ExceptionMessage.ERROR_AUTO_TEST_VARIABLE_NOT_FOUND, test.getKey()));
			test.setError(true);
		}
		else {
			test.setValue(value);
		}
	}

	
	/**
	 * @param p
	 * @param test
	 * @param r
	 */
	private void configFileExistsAndValidate(String p, AutoTest test, Resources r) {
		// The path is shown first and is replaced by a message if the file is missing or if
		// parseXML, given a schema file from the schemas directory, throws.
		test.setValue(p);
		if (!(new File(p).exists())) {
			test.setValue(r.getString(wfr.exceptions.ExceptionMessage.ERROR_AUTO_TEST_FILE_NOT_FOUND));
			test.setError(true);
		}
		else {
			try {
				Functions.parseXML(p, 
						((WFRConfig.schemasDir()+File.separatorChar)+
								a.a("")),
								true);
			}
			catch (Exception ex) {
				test.setValue(r.
						getString(wfr.exceptions.ExceptionMessage.ERROR_AUTO_TEST_INVALID_CONTENT, 
						ex.getMessage()));
				test.setError(true);				
			}
		}
	}

	/**
	 * Runs the five check groups in sequence, and each stores a separate request attribute for the
	 * view.
	 */
	private void loadInfo(HttpServletRequest req, HttpServletResponse resp, Resources r) throws Exception {
		this.webrunHome(req, r);
		this.configFiles(req, r);
		this.folderWriting(req, r);
		this.enviromentVariable(req, r);
		this.memory(req, r);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doGet(req, resp);
	}

	private void enviromentVariable(HttpServletRequest req, Resources r) {
		AutoTestResult r2 = new AutoTestResult();
		req.setAttribute(a.a(""), r2);
		Map<String, String> variables = this.getVariables(r);
		Iterator<String> i;
		// Each entry is registered before the test fills it in; since the map holds the same
		// object, the values set afterwards still appear in the result.
		for(i=variables.keySet().iterator();i.hasNext();) {
			String k = (String)i.next();
			AutoTest test = new AutoTest(k);
			r2.put(test);
			this.testEnviromentVariable(variables.get(k), test, r);
		}
	}

	/**
	 * @param req
	 * @param resp
	 * @param r
	 * @throws Exception 
	 */
	private void reconfig(HttpServletRequest req, HttpServletResponse resp, Resources r) throws Exception {
		// When the source folder exists, the folder two levels above configDir is deleted,
		// recreated and filled with a copy of it; for example, a configDir of /opt/app/conf/cfg
		// gives /opt/app. The success message is set either way.
		File f = new File(WFRConfig.dir()+a.a(""));
		if (f.exists()) {
			File d = new File(WFRConfig.configDir()).getParentFile().getParentFile();
			Functions.deleteFolder(d);
			
			d.mkdirs();
			Functions.copyFolderTo(f, d, true);
		}
		req.setAttribute(a.a(""), Functions.stringToJs(
					r.getString(
							wfr.exceptions.ExceptionMessage.INFO_SETUP_COMPLETED_RESTART_WEBRUN)));
	}

	/**
	 * @param req
	 * @param resp
	 * @param r
	 * @throws Exception 
	 */
	private void restart(HttpServletRequest req, HttpServletResponse resp, Resources r) throws Exception {
		// Resets WFRConfig from the request and stores an escaped success message for the page.
		WFRConfig.reset(req);
		req.setAttribute(a.a(""), 
				Functions.stringToJs(
				r.getString(wfr.exceptions.ExceptionMessage.INFO_SUCCESSFULL_RELOADED_DATA)));
	}

	/**
	 * Builds two entries, one for a file in the system folder and one for the path named by an
	 * environment variable; each passes only if its path exists, and otherwise shows an error
	 * containing the absolute path.
	 */
	private void webrunHome(HttpServletRequest req, Resources r) {
		AutoTestResult r2 = new AutoTestResult();
		req.setAttribute(a.a(""), r2);
		AutoTest test = new AutoTest(r.getString(
				wfr.exceptions.ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_HOME_SO_FOLDER),
				r.getString(wfr.exceptions.ExceptionMessage.INFO_AUTO_TEST_WEBRUN_INI));
		r2.put(test);
		File f = new File(Functions.systemFolder(), a.a(""));
		if (f.exists()) {
			test.setValue(f.getAbsolutePath());
		}
		else {
			test.setValue(r.getString(wfr.exceptions.ExceptionMessage.ERROR_FILE_NOT_FOUND, f.getAbsolutePath()));
			test.setError(true);
		}
		test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_HOME_ENV),
				r.getString(wfr.exceptions.ExceptionMessage.INFO_AUTO_TEST_WEBRUN_HOME));
		r2.put(test);
		String e;
		if ((e = System.getenv(WEBRUN_HOME))==null) {
			test.setValue(r.getString(wfr.exceptions.ExceptionMessage.ERROR_ENV_VARIABLE_NOT_FOUND, WEBRUN_HOME));
			test.setError(true);
		}
		else {
			f = new File(e);
			if (f.exists()) {
				test.setValue(f.getAbsolutePath());
			}
			else {
				test.setValue(r.getString(wfr.exceptions.ExceptionMessage.ERROR_FILE_NOT_FOUND, f.getAbsolutePath()));
				test.setError(true);
			}
		}
	}

	/**
	 * @param p
	 * @param test
	 * @param r
	 */
	private void testWriting(String p, AutoTest test, Resources r) {
		// Tests write access by creating the folder and a marker file in it, then deleting the
		// marker in finally. The value starts as OK and is replaced only on IOException, such as
		// when the folder could not be created. A marker that already exists is not recreated but
		// is still deleted.
		test.setValue(r.getString(wfr.exceptions.ExceptionMessage.LABEL_OK));
		File f;
		(f = new File(p)).mkdirs();
		try {
			if (!(f = new File(f, a.a(""))).exists()) {
				f.createNewFile();
			}
		}
		catch (IOException ex) {
			test.setValue(r.getString(wfr.exceptions.ExceptionMessage.LABEL_AUTO_TEST_ERROR_MESSAGE, ex.getMessage()));
			test.setError(true);
		}
		finally {
			if (f!=null) {
				f.delete();
			}
		}
	}

	/**
	 * Tests write access to a subfolder of configDir for user definitions and to systemsDir for
	 * systems.
	 */
	private void folderWriting(HttpServletRequest req, Resources r) {
		AutoTestResult r2 = new AutoTestResult();
		req.setAttribute(a.a(""), r2);
		AutoTest test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_AUTO_TEST_USER_DEFINITIONS),
				r.getString(wfr.exceptions.ExceptionMessage.INFO_AUTO_TEST_SAVING_USERS));
		r2.put(test);
		this.testWriting(WFRConfig.configDir() +a.a(""), test, r);
		test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_SYSTEMS),
				r.getString(wfr.exceptions.ExceptionMessage.INFO_AUTO_TEST_SAVING_SYSTEMS));
		r2.put(test);
		this.testWriting(WFRConfig.systemsDir(), test, r);
	}

	/**
	 * Checks five configuration files in turn, each by passing the file its Config reports to
	 * configFileExistsAndValidate.
	 */
	private void configFiles(HttpServletRequest req, Resources r) {
		AutoTestResult r2 = new AutoTestResult();
		req.setAttribute(a.a(""), r2);
		AutoTest test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_CONFIGURATION),
				r.getString(wfr.exceptions.ExceptionMessage.INFO_AUTO_TEST_CONFIG_CONFIG));
		r2.put(test);
		Config c = WFRConfig.config();
		this.configFileExistsAndValidate(c.getFile(), test, r);
		test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_DATABASE),
				r.getString(wfr.exceptions.ExceptionMessage.INFO_AUTO_TEST_CONFIG_DATABASE));
		r2.put(test);
		c = WFRConfig.database();
		this.configFileExistsAndValidate(c.getFile(), test, r);
		test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_ADMINISTRATION),
				r.getString(wfr.exceptions.ExceptionMessage.INFO_AUTO_TEST_CONFIG_ADMIN));
		r2.put(test);
		c = WFRConfig.admin();
		this.configFileExistsAndValidate(c.getFile(), test, r);
		test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_SKINS),
				r.getString(wfr.exceptions.ExceptionMessage.INFO_AUTO_TEST_CONFIG_SKINS));
		r2.put(test);
		c = WFRConfig.skins();
		this.configFileExistsAndValidate(c.getFile(), test, r);
		test = new AutoTest(r.getString(wfr.exceptions.ExceptionMessage.LABEL_USERS),
				r.getString(wfr.exceptions.ExceptionMessage.INFO_AUTO_TEST_CONFIG_USERS));
		r2.put(test);
		c = WFRConfig.users();
		this.configFileExistsAndValidate(c.getFile(), test, r);
	}
}
