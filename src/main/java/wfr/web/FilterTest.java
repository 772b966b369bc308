/*
 * Adds each filter init parameter as a response header, then maps the decoded request path onto a
 * folder under WFRConfig.dir() and creates that path's parent directories before passing the
 * request on. init stores the config that doFilter reads, and destroy clears it.
 */
package wfr.web;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.WFRConfig;

public class FilterTest implements Filter

{
	private FilterConfig fc = null;
	
	
	@Override
	public void destroy() {
		fc = null;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filter) throws IOException, ServletException
	{
		HttpServletResponse appres = (HttpServletResponse) res;
		HttpServletRequest appreq = (HttpServletRequest) req; 
		
		for(Enumeration en = fc.getInitParameterNames();en.hasMoreElements();)
		{
			String k = (String)en.nextElement();
			// addHeader appends, so a header already set elsewhere gains a second value rather
			// than being replaced.
			appres.addHeader(k, fc.getInitParameter(k));
		}
		
		// Decoding first turns percent-encoded segments into plain names before the path is mapped
		// to disk.
		URL url = new URL(URLDecoder.decode(appreq.getRequestURL().toString(), a.a("")));
		
		String strTmp = WFRConfig.dir() + File.separatorChar + a.a("");
		
		// Taking the parent means the directories for the requested file are created, but not the
		// file itself.
		File f = new File(new File(strTmp + File.separatorChar + url.getPath()).getParent());
		
		// Paths that resolve outside the base are skipped silently, and the chain still continues.
		if (isInside(new File(strTmp), f)) f.mkdirs();
		
		filter.doFilter(req, appres);
		
	}

	@Override
	public void init(FilterConfig arg0) {
		this.fc = arg0;
	}

	private static boolean isInside(File base, File f) throws IOException
	{
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		// The trailing separator stops a sibling from matching, so with base /data, /data/x is
		// inside but /data2/x is not.
		return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}

}
