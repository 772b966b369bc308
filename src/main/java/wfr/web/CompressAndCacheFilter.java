/*
 * Serves static resources. It first adds the headers configured as filter init parameters, then
 * either streams cached copies from disk or gzip-wraps the normal chain output, depending on a
 * configuration flag. In the disk path, the request URL is mapped to a file under WFRConfig.dir();
 * files of one extension are minified once with JSMin into a temp directory, a gzip copy is built
 * once, and the chosen file is written directly without calling the chain. A shared lock with a
 * second existence check guards file creation. Canonical path checks keep the source and cached
 * files inside their base directories.
 */
package wfr.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.JSMin;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * effettua la compressione di alcuni file statici di un applicativi
 */
public class CompressAndCacheFilter implements Filter {
	
	// object for semaphore management
	private final static Object semaphore = new Object();

	/**
	 * Set by init and cleared by destroy; its init parameters become response headers on every
	 * request.
	 */
	private FilterConfig filterConfig = null;
	private static Logger logger = Logger.getLogger(CompressAndCacheFilter.class);
	
    /**
     * Shared by all requests; Locale.US fixes the language of the names in the formatted
     * modification date.
     */
    private static SimpleDateFormat format = new SimpleDateFormat(a.a(""), Locale.US);
	
	public void init(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	@SuppressWarnings("unchecked")
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		
		WFRConfig.setContext(httpRequest.getSession().getServletContext(), httpRequest);
		
		//a seconda di ciò impostato nel web.xml applica gli headers HTTP
		Enumeration e = filterConfig.getInitParameterNames(); 
		// Each init parameter is added as a header (name to value) before the filter's own
		// headers.
		while(e.hasMoreElements()) {
			String param = (String)e.nextElement();
			httpResponse.addHeader(param, filterConfig.getInitParameter(param));
		}
		
		// The URL is decoded before it is mapped to a file, so escapes such as %20 become real
		// path characters.
		URL url = new URL(URLDecoder.decode(httpRequest.getRequestURL().toString(), a.a("")));
		// type is the lower-cased text after the last occurrence of a separator in the path;
		// without a separator, lastIndexOf returns -1 and the whole path is kept. It selects the
		// content type.
		final String type = url.getFile().toLowerCase().substring(url.getFile().toLowerCase().lastIndexOf(a.a(""))+1);
		// replaceFirst treats the context path as a regular expression and removes its first
		// match; the rest is resolved under WFRConfig.dir().
		File originFile = new File(WFRConfig.dir()+url.getFile().replaceFirst(httpRequest.getContextPath(), ""));
		
		httpResponse.addHeader(a.a(""), Functions.getContentType(type));
		// File.lastModified returns 0 for a missing file, so such a request gets the epoch as its
		// date.
		httpResponse.addHeader(a.a(""), format.format(new Date(originFile.lastModified())));
		httpResponse.addHeader(a.a(""), String.valueOf(Math.abs(originFile.hashCode())));
		
		httpResponse.addHeader(a.a(""), a.a(""));
		httpResponse.addHeader(a.a(""), a.a("")); 
		
		if (!WFRConfig.config().getBoolean(a.a(""), a.a(""))) {
			
			String tempDirectory = WFRConfig.dir()+File.separatorChar+a.a("");

			File compressedDirFile = new File(new File(tempDirectory+File.separatorChar+url.getPath()).getParent());

			File compressedFile = null;
			File compressedGzipFile = null;

			String vRemoved = httpRequest.getParameter(a.a(""));
			// A non-empty request parameter overrides the path hash as uid. uid is appended to the
			// cached file names, so a new value produces fresh cached files instead of reusing old
			// ones.
			String uid = (vRemoved != null && vRemoved.length() > 0 ? vRemoved : String.valueOf(Math.abs(originFile.hashCode())));
			compressedFile = new File(tempDirectory+url.getFile()+uid+a.a(""));
			compressedGzipFile = new File(tempDirectory+url.getFile()+uid+a.a(""));

			// Resolved paths that fall outside WFRConfig.dir() or the temp directory, such as a
			// decoded ../ in the URL, are answered with 404 before anything is created.
			if (!isInside(WFRConfig.dir(), originFile)
					|| !isInside(tempDirectory, compressedDirFile)
					|| !isInside(tempDirectory, compressedFile)
					|| !isInside(tempDirectory, compressedGzipFile)) {
				httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			//crea le directory
			compressedDirFile.mkdirs();

			// effettuo la minificazione del file JS, se non esiste
			if (url.getFile().toLowerCase().endsWith(a.a(""))) {
				if (!compressedFile.exists()) {
					// The second existence check inside the lock keeps two requests that both saw
					// the file missing from minifying it twice.
					synchronized (semaphore) {
						// race condition
						if (!compressedFile.exists()) {

							InputStream in = null;
							OutputStream out = null;
							
							try {
								logger.debug("", "", a.a("")+compressedFile.getAbsolutePath());
								in = new FileInputStream(originFile);
								out = new FileOutputStream(compressedFile);

								JSMin obj = new JSMin(in, out);			
								obj.jsmin();
							} catch (Exception ex) {
								logger.error("", "", a.a("")+compressedFile.getAbsolutePath(), ex);
								// If minification fails, the original file is used from here on,
								// both for gzip and for the response.
								compressedFile = originFile;
							} finally {
								if (in != null)
									in.close();

								if (out != null)
									out.close();
							}
						}
					}
				} 
			} else
				compressedFile = originFile;
			
			// Other file types reach this point with compressedFile set to the original file, so
			// the gzip copy is made from it.
			boolean writeGzip = true;
			
			// crea il file gzip, se non esiste
			if (!compressedGzipFile.exists()) {
				synchronized (semaphore) {
					// race condition
					if (!compressedGzipFile.exists()) {
						try {
							logger.debug("", "", a.a("")+compressedGzipFile.getAbsolutePath());
							// written aside and renamed, so that no request reads a file still being written
							File partialGzipFile = new File(compressedGzipFile.getPath() + ".tmp");
							Functions.compressWithGZIP(compressedFile, partialGzipFile);
							// A failed rename is thrown as IOException, so the catch turns off
							// gzip for this request.
							if (!partialGzipFile.renameTo(compressedGzipFile))
								throw new IOException(partialGzipFile.getAbsolutePath());
							writeGzip = true;
						} catch (Exception ex) {
							logger.error("", "", a.a("")+compressedGzipFile.getAbsolutePath(), ex);
							writeGzip = false;
						}
					}
				}
			}
				
			// Even when a gzip copy exists, it is sent only if the request header contains the
			// token; otherwise the uncompressed file is sent.
			if (writeGzip)
				writeGzip = (httpRequest.getHeader(a.a("")) != null && httpRequest.getHeader(a.a("")).indexOf(a.a("")) != -1);
			
			InputStream inStream = null;

			if (!writeGzip) {
				inStream = new FileInputStream(compressedFile);
			} else {
				inStream = new FileInputStream(compressedGzipFile);
				httpResponse.addHeader(a.a(""), a.a(""));
			}
			
			// The length header comes from the file that is actually sent, whether the gzip copy
			// or the plain one.
			httpResponse.addHeader(a.a(""), String.valueOf(writeGzip ? compressedGzipFile.length() : compressedFile.length()));
			
			if (inStream != null) {

				int nTotalRead = 0;
				OutputStream output = httpResponse.getOutputStream();

				byte[] byteBuffer = new byte[1024];
				int nRead = 0;
				// Copies the file in 1024-byte chunks until read returns -1, and counts the bytes
				// for the content length.
				while((nRead = inStream.read(byteBuffer)) >= 0) {
		              // write it out.
					output.write(byteBuffer, 0, nRead);
					nTotalRead += nRead;
				}
				httpResponse.setContentLength(nTotalRead);
				inStream.close();
				output.close();
			}
			
		} else {
			
			String acceptEncoding = httpRequest.getHeader(a.a(""));
			boolean dontCompress = "".equalsIgnoreCase(request.getParameter(a.a("")));
				
			// Without the disk cache, the chain output is compressed on the fly when the client
			// accepts it and the opt-out parameter is absent; finishResponse completes the
			// compressed stream after the chain returns.
			if (acceptEncoding != null && (acceptEncoding.indexOf(a.a("")) != -1) && !dontCompress) {
			
				GZIPResponseWrapper wrappedResponse = new GZIPResponseWrapper(httpResponse);
				wrappedResponse.setContentType(Functions.getContentType(type));
	
				chain.doFilter(request,wrappedResponse);
				
				wrappedResponse.finishResponse();
				
			} else {
	
				chain.doFilter(httpRequest, httpResponse);
				
			}

		}
	}
	
	public void destroy() {
		this.filterConfig = null;
	}

	/**
	 * Both paths are made canonical, so .. and links are resolved before comparing. The trailing
	 * separator on the prefix stops a sibling from matching: with base /app, /app-old/f fails
	 * because the prefix is /app/.
	 */
	private static boolean isInside(String base, File file) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

}
