/*
 * Receives a multipart file upload, saves it into a requested or default folder, and writes back
 * script that reports the result to the browser. execute reads the variable id and directory
 * parameters and gathers prefixed request parameters into a sorted map. It then creates the
 * folder, lets MultipartRequest store the upload there and takes the path of the first stored
 * file. Next it prints script includes and either a saved-file message or a call carrying that
 * path and the gathered values. A failure is logged and printed as a stack trace plus an escaped
 * message, and the writer is closed on both paths.
 */
package wfr.web.actions;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.rules.RulesFunctions;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.WFRConfig;
import wfr.web.Action;

public class UploadFileAction extends Action {

	private static final Logger logger = Logger.getLogger(UploadFileAction.class);
	private static final long serialVersionUID = 6820977806319777371L;
	private static final String CONTENT_TYPE = "";


	public UploadFileAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext context)
					throws Exception {
		super(request, response, context);
	}

	@Override
	protected void execute() throws Exception {
		
		final String varId = this.getParameter(a.a(""));
		String dirName = this.getTrimParameter(a.a(""));
		String variableName;
		
		// A blank variable id leaves variableName empty, and the check further down then selects
		// the plain saved-file message.
		if (varId.trim().length()==0) {
			variableName = "";
		}
		else
		{
			variableName = RulesFunctions.reduceVariable(varId);
		}
		// Values are read back later by prefix plus index 0 to size minus 1, so the map's size
		// decides how many indexed values are written.
		Map<String, String> map = new TreeMap<>();
		Enumeration<?> apv = this.request.getParameterNames();
		while (apv.hasMoreElements()) {
			String name;
			if ((name = (String)apv.nextElement()).startsWith(a.a(""))) {
				String value = Functions.fromISOtoBASE(this.request.getParameter(name));
				map.put(name, value);
			}
		}

		this.response.setContentType(CONTENT_TYPE);
		boolean sendAllValues = false;

		// The form definition is loaded with the current data connection so that its JS rule
		// manager can be consulted before any output.
		WFRForm wfrForm = this.system.getForm(this.form,	htmlInterface.getData().connection());
		try {
			String filePath = "";
			File dir = null;
			if (dirName.length() == 0) {
				dir = new File(WFRConfig.dir()+a.a(""));
			}
			else {
				dir = new File(dirName);
			}
			// The folder must exist before MultipartRequest saves into it, and the request size
			// limit passed below is Integer.MAX_VALUE bytes.
			dir.mkdirs();
			MultipartRequest multi = null;
			if (dirName.length() == 0) {
				multi = new MultipartRequest(request, 
						WFRConfig.dir()+a.a(""), 
						Integer.MAX_VALUE);
			}
			else {
				multi = new MultipartRequest(request, 
						dirName, 
						Integer.MAX_VALUE);

			}
			// Only the first reported file is used; if no file was sent, filePath stays empty.
			Enumeration<?> files = multi.getFileNames();
			if(files.hasMoreElements())
			{
				String name = (String)files.nextElement();
				filePath = multi.getFile(name).getAbsolutePath();
			}
			// The form's rule scripts are included only when a rule manager exists and reports a
			// JS file.
			if (wfrForm.getRuleJSManager()!=null) {
				if (wfrForm.getRuleJSManager().hasJsFile()) {
					out.println(a.a("")+
							JS.getPath(a.a(""))+
							a.a(""));
					out.println(a.a("")+
							system.getFlowMethodsManager().getRulesFunctionsName()+
							a.a(""));
					out.println(a.a("")+
							wfrForm.getRuleJSManager().getJsName()+
							a.a(""));
	
				}
			}
			out.println(a.a("")+
					JS.getPath(a.a(""))+
					a.a(""));
			out.println("");
			out.println(a.a(""));
			out.println(a.a(""));
			if (variableName.equals(a.a(""))||variableName.equals("")) {
				out.println(a.a("")+
						Functions.stringToJs(
								this.resources.getString(
										wfr.exceptions.ExceptionMessage.INFO_SUCCESSFULL_SAVED_FILE))+a.a(""));
			}
			else {
				if (sendAllValues) {
					out.println(a.a(""));
					out.println(a.a("")+Functions.stringToJs(filePath)+a.a(""));
					for (int i=0, t=0;i<map.size();i++, t=i) {
						out.println(a.a("")+
								Functions.stringToJs(map.get(a.a("")+t))+
								a.a(""));
					}
					StringBuilder s = new StringBuilder();
					s.append(a.a("")).
					append(system.getCode()).
					append(a.a(""));
					s.append(this.form).
					append(a.a("")).
					append(Functions.stringToJs(variableName)).
					append(a.a(""));
					out.println(a.a(""));
					out.println(a.a("")+s);
					out.println(a.a("")+s);
				}
				else {
					String strParameters = "";
					// Each indexed value is escaped with stringToJs and wrapped in fixed
					// fragments, which builds the argument list placed after the file path.
					for (int i=0, t=0;i<map.size();i++, t=i) {
						strParameters += 
								a.a("")+
										Functions.stringToJs(map.get(a.a("")+t))+
										a.a("");
					}
					// The call combines the system code, the form, the escaped variable id, the
					// escaped file path and the gathered values, and is printed on two lines.
					StringBuilder s = new StringBuilder();
					s.append(a.a("")).
					append(system.getCode()).
					append(a.a(""));
					s.append(this.form).
					append(a.a("")).
					append(Functions.stringToJs(varId)).
					append(a.a(""));
					s.append(Functions.stringToJs(filePath)).
					append(a.a("")).
					append(strParameters).
					append(a.a(""));
					out.println(a.a(""));
					out.println(a.a("")+s);
					out.println(a.a("")+s);
				}
			}
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println("");
		}
		catch (Exception ex) {
			// The error is logged with the user and the system code before the stack trace and the
			// escaped message are written to the response.
			logger.error(htmlInterface.getUser(), system.getCode(), ex);
			out.println(a.a(""));
			out.println(a.a(""));
			ex.printStackTrace(out);
			out.println(a.a(""));
			out.println("");
			out.println(a.a(""));
			out.println(a.a("")+Functions.stringToJs(ex.getMessage())+a.a(""));
			out.println(a.a(""));
			out.println("");
		}
		// The writer is closed after both the normal path and the error path.
		out.close();
	}
}
