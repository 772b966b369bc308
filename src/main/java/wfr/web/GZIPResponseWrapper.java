/*
 * Response wrapper whose output stream and writer go through a GZIPResponseStream, which
 * compresses into memory and sends the result with its length header only on close. The stream is
 * created lazily, and getWriter wraps a fresh one in a PrintWriter using Settings.CHARSET.
 * sendError records the status, and after a 403 getWriter returns the underlying uncompressed
 * writer. finishResponse must be called once the servlet has finished writing.
 */
package wfr.web;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import wfr.util.Settings;

/**
 * @file   : GZIPResponseWrapper.java<br>
 *
 * @brief  : R&eacute;ponse dont la sortie est compress&eacute;e en gzip<br>
 */
public class GZIPResponseWrapper extends HttpServletResponseWrapper 
{

	protected HttpServletResponse origResponse = null;
	protected ServletOutputStream stream = null;
	protected PrintWriter writer = null;
	/**
	 * Last status passed to sendError, and zero until then.
	 */
	protected int error = 0;

	public GZIPResponseWrapper(final HttpServletResponse response) 
	{
		super(response);
		origResponse = response;
	}

	public ServletOutputStream createOutputStream()	throws IOException 
	{
		return (new GZIPResponseStream(origResponse));
	}

	public PrintWriter createWriter() throws IOException 
	{
		// Wraps the current stream field, so the stream must be created first.
		return (new PrintWriter(new OutputStreamWriter(stream,Settings.CHARSET)));
	}

	public void finishResponse() {
		try 
		{
			// Closing the writer also closes the stream beneath it, and a second close on
			// GZIPResponseStream throws, so the stream is closed directly only when no writer
			// exists.
			if (writer != null) 
			{
				writer.close();
			} else 
			{
				if (stream != null) 
				{
					stream.close();
				}
			}
		} catch (final IOException e) {}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponseWrapper#flushBuffer()
	 */
	public void flushBuffer() throws IOException 
	{
		if (stream != null) 
		{
			stream.flush();
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponseWrapper#getOutputStream()
	 */
	public ServletOutputStream getOutputStream() throws IOException 
	{
		// The same compressed stream is returned on every call once created.
		if (stream == null)
			stream = createOutputStream();
		return (stream);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponseWrapper#getWriter()
	 */
	public PrintWriter getWriter() throws IOException
	{
		// After a 403 the container's error output is used uncompressed.
		if(error == HttpServletResponse.SC_FORBIDDEN) return super.getWriter();

		if (writer != null) 
		{
			return (writer);
		}
		// This replaces any stream created earlier by getOutputStream with a new one.
		stream = createOutputStream();
		writer = createWriter();
		return (writer);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponseWrapper#sendError(int, java.lang.String)
	 */
	public void sendError(int sc, String msg) throws IOException
	{
		super.sendError(sc, msg);
		// Set after the container call, so it holds the status only if super.sendError did not
		// throw.
		this.error = sc;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponseWrapper#setContentLength(int)
	 */
	public void setContentLength(final int length) 
	{
	}
}
