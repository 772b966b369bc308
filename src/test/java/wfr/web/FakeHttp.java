/*
 * Fakes a servlet request, response, session, context, filter config and servlet config with
 * dynamic proxies that all route their calls to one invoke method, which answers by method name
 * from the public maps and fields and records what the code under test sends back. Tests set
 * params, headers, method, paths and realPath before a call and read body, bytes, sent, status,
 * message and forwardedTo after it. pageContext wraps the same request, response and writer for
 * tag tests.
 */
package wfr.web;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/** One request/response pair for tests: the request answers from the maps, the response records what is sent. */
public class FakeHttp implements InvocationHandler {
	/**
	 * Read by getParameter on whichever proxy is asked.
	 */
	public final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Answered only to getHeader calls on the request proxy.
	 */
	public final Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Attributes of the request, and also of the context and the other proxies except the session,
	 * since they all share this one map.
	 */
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	public final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	/**
	 * Header name to the last argument as text; setContentType is stored under Content-Type, and a
	 * later header of the same name replaces the earlier one, addHeader included.
	 */
	public final Map<String, String> sent = new HashMap<String, String>();
	/**
	 * Receives text written through getWriter and through any page context's JspWriter, since both
	 * use one PrintWriter.
	 */
	public final StringWriter body = new StringWriter();
	/**
	 * Receives bytes from any stream getOutputStream returns; each call makes a new stream over
	 * this same buffer.
	 */
	public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	/**
	 * forwardedTo stays null until a request dispatcher is used or a page context forwards.
	 */
	public String method = "GET", servletPath = "/", queryString, realPath = ".", forwardedTo;
	/**
	 * Starts at 200; with message, it takes the last sendError or setStatus, and message is null
	 * when only a code is given.
	 */
	public int status = HttpServletResponse.SC_OK;
	public String message;

	/**
	 * The proxies are made in field initialisers, but invoke reads the fields only when called, so
	 * the writer declared below is ready by then.
	 */
	public final HttpServletRequest request = proxy(HttpServletRequest.class);
	public final HttpServletResponse response = proxy(HttpServletResponse.class);
	public final HttpSession session = proxy(HttpSession.class);
	public final ServletContext context = proxy(ServletContext.class);
	public final FilterConfig filterConfig = proxy(FilterConfig.class);
	public final ServletConfig servletConfig = proxy(ServletConfig.class);
	private final PrintWriter writer = new PrintWriter(body, true);
	private final Map<String, Object> pageAttributes = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	private <T> T proxy(Class<T> type) {
		return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, this);
	}

	/**
	 * Dispatch goes by method name alone, so getParameter or getId answer the same on every proxy;
	 * only getHeader and the choice of attribute map depend on which proxy was called.
	 */
	public Object invoke(Object p, Method m, Object[] a) throws Throwable {
		String n = m.getName();
		Map<String, Object> attrs = p == session ? sessionAttributes : attributes;
		if (n.equals("getParameter")) return params.get(a[0]);
		if (n.equals("getHeader") && p == request) return headers.get(a[0]);
		if (n.equals("getMethod")) return method;
		if (n.equals("getServletPath")) return servletPath;
		if (n.equals("getQueryString")) return queryString;
		if (n.equals("getContextPath")) return "";
		if (n.equals("getRequestURL")) return new StringBuffer("http://localhost" + servletPath);
		if (n.equals("getSession")) return session;
		if (n.equals("getId")) return "S1";
		if (n.equals("getServletContext")) return context;
		if (n.equals("getRealPath")) return realPath;
		if (n.equals("getServerInfo")) return "test";
		if (n.equals("getInitParameterNames")) return Collections.enumeration(Collections.emptyList());
		if (n.equals("getAttribute")) return attrs.get(a[0]);
		if (n.equals("setAttribute")) return attrs.put((String) a[0], a[1]);
		if (n.equals("removeAttribute")) return attrs.remove(a[0]);
		// The dispatcher records the path passed to getRequestDispatcher, whichever of its methods
		// runs, and does nothing more.
		if (n.equals("getRequestDispatcher")) return Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { javax.servlet.RequestDispatcher.class }, (q, d, b) -> forwardedTo = (String) a[0]);
		if (n.equals("getWriter")) return writer;
		if (n.equals("getOutputStream")) return new ServletOutputStream() {
			public void write(int b) { bytes.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
		// The kept value is the last argument, so a date header is stored as its milliseconds in
		// text.
		if (n.equals("setHeader") || n.equals("addHeader") || n.equals("setDateHeader") || n.equals("setContentType"))
			return sent.put(n.equals("setContentType") ? "Content-Type" : (String) a[0], String.valueOf(a[a.length - 1]));
		if (n.equals("sendError") || n.equals("setStatus")) {
			status = (Integer) a[0];
			message = a.length > 1 ? (String) a[1] : null;
			return null;
		}
		// Identity hashCode and equals let the proxies be compared, as the session check above
		// does, and used as map keys.
		if (n.equals("hashCode")) return System.identityHashCode(p);
		if (n.equals("equals")) return p == a[0];
		Class<?> r = m.getReturnType();
		// Any other call answers false, 0 or 0L for boolean, int and long results and null
		// otherwise, so setters and void methods pass silently.
		return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
	}

	/** A page context over this request and response; its JspWriter writes to body. */
	public PageContext pageContext() {
		// Buffer size 0 with auto flush: each write goes straight to the shared writer, so clear
		// and clearBuffer have nothing to drop and getRemaining answers 0.
		final JspWriter out = new JspWriter(0, true) {
			public void write(char[] c, int o, int l) { writer.write(c, o, l); }
			public void newLine() { writer.println(); }
			public void print(boolean b) { writer.print(b); }
			public void print(char c) { writer.print(c); }
			public void print(int i) { writer.print(i); }
			public void print(long l) { writer.print(l); }
			public void print(float f) { writer.print(f); }
			public void print(double d) { writer.print(d); }
			public void print(char[] s) { writer.print(s); }
			public void print(String s) { writer.print(s); }
			public void print(Object o) { writer.print(o); }
			public void println() { writer.println(); }
			public void println(boolean b) { writer.println(b); }
			public void println(char c) { writer.println(c); }
			public void println(int i) { writer.println(i); }
			public void println(long l) { writer.println(l); }
			public void println(float f) { writer.println(f); }
			public void println(double d) { writer.println(d); }
			public void println(char[] s) { writer.println(s); }
			public void println(String s) { writer.println(s); }
			public void println(Object o) { writer.println(o); }
			public void clear() { }
			public void clearBuffer() { }
			public void flush() { writer.flush(); }
			public void close() { }
			public int getRemaining() { return 0; }
		};
		// Each call makes a new context and writer, but page attributes live in one map on this
		// object and are shared by all of them.
		return new PageContext() {
			public void initialize(Servlet s, ServletRequest q, ServletResponse r, String e, boolean n, int b, boolean f) { }
			public void release() { }
			public HttpSession getSession() { return session; }
			public Object getPage() { return null; }
			public ServletRequest getRequest() { return request; }
			public ServletResponse getResponse() { return response; }
			public Exception getException() { return null; }
			public ServletConfig getServletConfig() { return null; }
			public ServletContext getServletContext() { return context; }
			public void forward(String url) { forwardedTo = url; }
			public void include(String url) { }
			public void include(String url, boolean flush) { }
			public void handlePageException(Exception e) { }
			public void handlePageException(Throwable t) { }
			public void setAttribute(String k, Object v) { pageAttributes.put(k, v); }
			// Every scope maps to the same page map, and findAttribute does not look in the
			// request or session attributes.
			public void setAttribute(String k, Object v, int scope) { pageAttributes.put(k, v); }
			public Object getAttribute(String k) { return pageAttributes.get(k); }
			public Object getAttribute(String k, int scope) { return pageAttributes.get(k); }
			public Object findAttribute(String k) { return pageAttributes.get(k); }
			public void removeAttribute(String k) { pageAttributes.remove(k); }
			public void removeAttribute(String k, int scope) { pageAttributes.remove(k); }
			public int getAttributesScope(String k) { return PAGE_SCOPE; }
			public Enumeration<String> getAttributeNamesInScope(int scope) { return Collections.enumeration(pageAttributes.keySet()); }
			public JspWriter getOut() { return out; }
			@SuppressWarnings("deprecation") public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() { return null; }
			@SuppressWarnings("deprecation") public javax.servlet.jsp.el.VariableResolver getVariableResolver() { return null; }
			public javax.el.ELContext getELContext() { return null; }
		};
	}
}
