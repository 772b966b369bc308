/*
 * Handles an upload request that attaches file or binary content to a property of an object
 * identified by request parameters. After configuration context is set and access is checked
 * through HTMLInterface, the type parameter selects one of three paths. The multipart path saves
 * the upload under the web root, the clear path calls updateFile with no file, and the default
 * path decodes Base64 data for updateDigital. Each path ends by writing a response with the
 * property id, a success flag and the saved path, and any exception instead writes its stack trace
 * and message.
 */
package wfr.web;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class FileUpload extends HttpServlet
{

	private static final long	serialVersionUID	= 4132415873948213320L;


	private static final String	CONTENT_TYPE	= "";


	public void doPost(HttpServletRequest request, HttpServletResponse res) throws ServletException, IOException
	{	
		WFRConfig.setContext(getServletContext(),request);
		String idOntology =  Functions.fromISOtoBASE(request.getParameter(a.a("")));
		String idProperty =  request.getParameter(a.a(""));
		String type =  request.getParameter(a.a(""));
		
		// A missing or empty type gets a default, so the equals calls below never run on null.
		if(type == null || type.length() == 0) type = a.a("");

		res.setContentType(CONTENT_TYPE);

		PrintWriter out = res.getWriter(); 
		boolean itsok = true;
		String absFile = "";
		try {
			HTMLInterface hi = HTMLInterface.getInstance(request);
			// Runs before any branch reads the request body or writes to disk.
			hi.checkAccess(true);
			if( type.equals(a.a("")) || type.equals(a.a("")))
			{
				File dir = new File(getServletContext().getRealPath("") + a.a(""));
				// The directory must exist before MultipartRequest saves parts into it, which it
				// does during construction; Integer.MAX_VALUE as the size limit leaves the post
				// size effectively unbounded.
				dir.mkdirs();
				MultipartRequest r  = new MultipartRequest(request, getServletContext().getRealPath("") + a.a(""), Integer.MAX_VALUE);
				File f = null;
				// f is overwritten on each pass, so it ends up holding the last enumerated file,
				// or null when the request has no file parts.
				for (Enumeration en =  r.getFileNames();en.hasMoreElements();)
				{
					String file =  (String)en.nextElement();
					f = r.getFile(file);
				}

				// Only one of the two multipart types hands the file to updateFile; the other only
				// saves it and reports its path.
				if(type.equals(a.a(""))) hi.updateFile(idOntology, idProperty, f, out,request, res);

				// absFile stays empty when no file was received.
				if(f!= null) absFile = f.getAbsolutePath();
				
			}
			else if(type.equalsIgnoreCase(a.a("")))
			{
				hi.updateFile(idOntology, idProperty, null, out,request, res);
				// This path reports itsok as false to the client.
				itsok = false;
			}else
			{
				
				String b64Data = request.getParameter(a.a("")).replaceAll(a.a(""), "\n");
				byte [] data = Base64Decoder.decodeToBytes(b64Data);
				
				// When decoding yields null or no bytes, the content is read from a file under the
				// web root instead.
				if(data == null ||data.length == 0) data = Functions.getBytesFromFile(getServletContext().getRealPath("") + a.a(""));
				
				 // type is reassigned here, so updateDigital receives this parameter's value
				 // rather than the value that chose this branch.
				 type = request.getParameter(a.a(""));
				boolean deleteInCascad =  "".equals(request.getParameter( a.a("")));
				hi.updateDigital(idOntology, idProperty, data, type,deleteInCascad, out,request, res);
			}
			
			out.println("");
			out.println(a.a(""));
			// idProperty and absFile are escaped with stringToJs before being embedded next to the
			// itsok flag.
			out.println(a.a("") +  Functions.stringToJs(idProperty) + a.a("") + itsok +a.a("") + Functions.stringToJs(absFile) + a.a(""));
			out.println(a.a("")); 
			out.println(a.a(""));
			out.println("");
		} catch (Exception e) {
			out.println(a.a(""));
			out.println(a.a(""));
			e.printStackTrace(out); 
			out.println(a.a("")); 
			out.println("");
			out.println(a.a(""));
			// The exception message is escaped the same way as the values in the success output.
			out.println(a.a("")+ Functions.stringToJs(e.getMessage()) + a.a(""));
			out.println(a.a(""));
			out.println("");
		}
		out.close();
	}

}
