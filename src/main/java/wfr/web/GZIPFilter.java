/*
 * Wraps HTTP responses so that their output is gzip-compressed when the client's request header
 * advertises support. A request parameter can opt out, and requests whose method matches a
 * configured value are sent uncompressed. When compressing, the chain writes into a
 * GZIPResponseWrapper, and finishResponse is called after the chain returns so the compressed body
 * is sent.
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

import unnamed.a;

/**
 * @file   : GZIPFilter.java<br>
 *
 * @brief  : Filtre qui g&eacute;n&egrave;rent des flux gzip si le navigateur client sait les d&eacute;compresser<br>
 */
public class GZIPFilter implements Filter {

	public GZIPFilter()
	{
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig arg0) {
	}


	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException,ServletException 
	{
		if ((request instanceof HttpServletRequest)) 
		{
			final HttpServletRequest httpRequest = (HttpServletRequest) request;
			final HttpServletResponse httpResponse = ((HttpServletResponse) response);
			final String encodings = httpRequest.getHeader(a.a(""));
			final boolean noGzip = "".equalsIgnoreCase(request.getParameter(a.a("")));
			final boolean noDownLoad =  ((HttpServletRequest) request).getMethod().equalsIgnoreCase(a.a(""));
			// All three conditions must hold: the header contains the token, the opt-out parameter
			// is absent, and the method check does not match.
			if ((encodings != null) && (encodings.indexOf(a.a("")) != -1) && !noGzip && ! noDownLoad) 
			{
				final GZIPResponseWrapper wrappedResponse = new GZIPResponseWrapper(httpResponse);
				chain.doFilter(request, wrappedResponse);
				// Must follow the chain call, because compressed bytes are only written to the
				// client when the wrapper's stream is closed.
				wrappedResponse.finishResponse();
			}else
			{
				chain.doFilter(request, response);
			}
		}
	}

}
