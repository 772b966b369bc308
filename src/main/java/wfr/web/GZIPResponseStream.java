package wfr.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Settings;

/**
 * @file   : GZIPResponseStream.java<br>
 *
 * @brief  : G&eacute;n&egrave;re un flux gzip en m&eacute;moire puis l'envoie &agrave; la fermeture<br>
 */
public class GZIPResponseStream extends ServletOutputStream 
{

	protected ByteArrayOutputStream baos = null;
	protected GZIPOutputStream gzipstream = null;
	protected boolean closed = false;
	protected HttpServletResponse response = null;
	protected ServletOutputStream output = null;

	public GZIPResponseStream(final HttpServletResponse response) throws IOException 
	{
		super();
		closed = false;
		this.response = response;
		this.output = response.getOutputStream();
		baos = new ByteArrayOutputStream();
		gzipstream = new GZIPOutputStream(baos);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException 
	{
		if (closed) 
		{
			throw new IOException(a.a(""));
		}
		gzipstream.finish();
		final byte[] bytes = baos.toByteArray();
		response.addHeader(a.a(""), Integer.toString(bytes.length));
		response.addHeader(a.a(""),a.a(""));
		output.write(bytes);
		output.flush();
		output.close();
		closed = true;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException 
	{
		if (closed) 
		{
			throw new IOException(a.a(""));
		}
		gzipstream.flush();
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(final int b) throws IOException 
	{
		if (closed) 
		{
			throw new IOException(a.a(""));
		}
		gzipstream.write((byte) b);
	}

	public void reset() {
	}

	public boolean isReady() {
		return !closed;
	}

	public void setWriteListener(WriteListener listener) {
		output.setWriteListener(listener);
	}

	/**
	 * Retour si le flux est ferm&eacute; ou non.<br>
	 *
	 * @return boolean - Retour si le flux est ferm&eacute; ou non <br>
	 */
	public boolean closed() 
	{
		return closed;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(final byte[] b, final int off, final int len) throws IOException 
	{
		if (closed) 
		{
			throw new IOException(a.a(""));
		}
		gzipstream.write(b, off, len);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write(final byte b[]) throws IOException 
	{
		final byte[] data = (new String(b)).getBytes(Settings.CHARSET);
		write(data, 0, data.length);
	}
}
