/*
 * Accepts an uploaded image without requiring login and stores it in a folder below the web
 * application's real path. The last uploaded file, a key and a title are then passed to
 * htmlInterface.updateFile together with this class's out field, the request and the response.
 */
package wfr.web.actions;

import com.oreilly.servlet.MultipartRequest;

import java.awt.Image;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class WebcamCaptureAction extends Action {

	public Image img = null;
	private static final long serialVersionUID = 8186281506776859572L;
	public PrintWriter out = null;

	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
		// outputType is set here together with the access flags, before execute runs.
		this.outputType = 1;
	}

	public WebcamCaptureAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext context)
					throws Exception {
		super(request, response, context);
	}

	@Override
	protected void execute() throws Exception {
		String key = getParameter(a.a(""));
		String title = getParameter(a.a(""));
		// The folder is created first so that MultipartRequest can save into it, with a size limit
		// of Integer.MAX_VALUE bytes.
		new File(getServletContext().getRealPath("")+a.a("")).mkdirs();
		MultipartRequest mr = new MultipartRequest(request, 
				getServletContext().getRealPath("")+a.a(""), 
				Integer.MAX_VALUE);
		Enumeration<?> e = mr.getFileNames();
		// If no file is sent, file stays null when it is passed on.
		File file = null;
		// Keeps the last uploaded file
		while (e.hasMoreElements()) {
			String n = (String)e.nextElement();
			file = mr.getFile(n);
		}

		htmlInterface.updateFile(key, title, file, this.out, this.request, this.response);
	}
}
