/*
 * A GET calls getSession, which creates a session if none exists. It replies with the current time
 * and the session id after setting the content type, two fixed headers and a date header of 0. A
 * POST writes nothing.
 */
package wfr.web;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

public class RemainSession extends HttpServlet {

	private static final long serialVersionUID = -3236902216734457391L;

	private static final String CONTENT_TYPE = "";

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType(CONTENT_TYPE);

		response.setHeader(a.a("") , a.a(""));

		response.setHeader(a.a("") , a.a(""));

		// 0 is the epoch, the earliest date the header can carry.
		response.setDateHeader(a.a(""), 0);



		response.getWriter().println(new Date() + a.a("")+ request.getSession().getId());



	}



	/**
	 * Writes no body and does not touch the session.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// faz nada

	}



}
