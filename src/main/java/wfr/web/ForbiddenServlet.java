/*
 * Answers every GET and POST with a bare 403 error and no message; doPost simply delegates to
 * doGet.
 */
package wfr.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForbiddenServlet extends HttpServlet{

	private static final long	serialVersionUID	= 4564066827606360619L;
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException { doGet(req, res);}
	protected void doGet(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException 
	{
		res.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
