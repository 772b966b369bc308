/*
 * Rejects every request it sees with a 403 error and a localized message taken from Resources,
 * without ever passing the request down the chain, so whatever it is mapped to is never reached.
 */
package wfr.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

public class ForbiddenAccessFilter implements Filter 
{

	@Override
	public void destroy() 
	{
		
	}

	@Override
	public void doFilter(ServletRequest arg0, ServletResponse arg1,FilterChain arg2) throws IOException, ServletException 
	{
		HttpServletResponse res = (HttpServletResponse)arg1;
		Resources  r =  Resources.getInstance((HttpServletRequest)arg0);
		// The message text is looked up per request, so it follows the request's resources.
		res.sendError(HttpServletResponse.SC_FORBIDDEN, r.getString(ExceptionMessage.INFO_FORBIDDEN_ACCESS));
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException 
	{
	}

}
