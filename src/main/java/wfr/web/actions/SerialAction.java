/*
 * Registers a serial for the system from a client name and five serial parts, then prints a fixed
 * reply that includes the system code. Both checks run before setSerial, so rejected input changes
 * no state.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRSystemExpired;
import wfr.web.Action;

public class SerialAction extends Action {
	
	private static final long serialVersionUID = 3051757564644933691L;
	
	public SerialAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void execute() throws Exception {
		String serialOne = getParameter(a.a(""));
		String serialTwo = getParameter(a.a(""));
		String serialThree = getParameter(a.a(""));
		String serialFour = getParameter(a.a(""));
		String serialFive = getParameter(a.a(""));
		String clientName = getParameter(a.a(""));
		
		// A name that is empty or only whitespace is rejected with WFRSystemExpired.
		if (clientName.trim().length() == 0) throw new WFRSystemExpired(ExceptionMessage.ERROR_FILL_CLIENT_NAME);
		// Only the total length is checked: parts of 5, 5, 5, 5 and 5 characters pass, but so do
		// 10, 5, 5, 5 and 0; any other total throws.
		if (serialOne.length() + serialTwo.length() + serialThree.length() + serialFour.length() + serialFive.length() != 25)  throw new WFRSystemExpired(ExceptionMessage.ERROR_INVALID_REGISTER_CODE);
		
		// The five parts are joined with no separator into the 25-character serial.
		system.setSerial(clientName, serialOne + serialTwo + serialThree + serialFour + serialFive);
		
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + system.getCode() + a.a(""));
		out.println(a.a(""));
		out.println("");
	}
	
}
