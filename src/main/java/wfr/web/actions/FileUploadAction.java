/*
 * Receives a file or a digital image for a form component and reports the outcome to the page as
 * script. Depending on the type, it saves a multipart upload under the web application's real
 * path, clears the component's file, or decodes Base64 image data for updateDigital. It then
 * prints the file id, a success flag, the absolute path and an MD5 of the saved file. On any
 * exception it prints the stack trace and message instead, and out is closed in both cases.
 */
package wfr.web.actions;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Functions;
import wfr.web.Action;

public class FileUploadAction extends Action {

	private static final long serialVersionUID = -8227471945131027502L;

	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
	}

	public FileUploadAction(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws Exception {
		super(request, response, ctx);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void execute() throws Exception {		
		final String componentId = getParameter(a.a(""));
		final String fileI = getParameter(a.a(""));
		String tipo = getParameter(a.a(""));
		// An empty type falls back to a fixed default.
		if( tipo.length() == 0 ){
			tipo = a.a("");
		}

		String absoluteFilePath = "";
		boolean sucesso = true;

		try{
			// Two type values take the multipart path, but only one of them passes the file to
			// updateFile; the other only stores it.
			if( tipo.equals(a.a("")) || tipo.equals(a.a("")) ){
				final File upload = new File(this.getServletContext().getRealPath("") + a.a("")); 
				upload.mkdirs();				
				// The maximum post size is Integer.MAX_VALUE bytes.
				final MultipartRequest multi = new MultipartRequest(this.request, this.getServletContext().getRealPath("") + a.a(""), Integer.MAX_VALUE);
				final Enumeration files = multi.getFileNames(); 

				File arquivo = null;
				// Only the last enumerated file is kept in arquivo, so with several uploads the
				// earlier ones stay on disk and are not reported.
				while (files.hasMoreElements()) {
					String file = (String) files.nextElement();
					arquivo = multi.getFile(file);
				}

				if(tipo.equals(a.a(""))){
					this.htmlInterface.updateFile(componentId, fileI, arquivo, out, this.request, this.response);
				}

				if( arquivo != null ){
					absoluteFilePath = arquivo.getAbsolutePath();
				}				
			}else if(tipo.equalsIgnoreCase(a.a("")) ){
				// Passing null as the file clears it, and the success flag sent to the page is
				// false for this branch.
				this.htmlInterface.updateFile(componentId, fileI, null, out, this.request, this.response);
				sucesso = false;
			}else{
				// A pattern in the Base64 text is replaced with newlines before decoding, and
				// removal is requested only when that parameter equals the empty string; null does
				// not count.
				final byte[] imagem = Base64Decoder.decodeToBytes(request.getParameter(a.a("")).replaceAll(a.a(""),"\n"));
				final String digitalName = request.getParameter(a.a(""));
				final boolean toRemove = "".equals(request.getParameter(a.a("")));
				this.htmlInterface.updateDigital(componentId, fileI, imagem, digitalName, toRemove, out, this.request, this.response);
			}

			String md5 = "";
			// The MD5 is computed only for a non-empty path to an existing file, so the clear and
			// digital branches send an empty path and an empty hash.
			if( absoluteFilePath != null && absoluteFilePath.length() > 0 && new File(absoluteFilePath).exists() ){
				md5 = Functions.MD5AsString( Functions.getBytesFromFile(absoluteFilePath));
			}

			// Termina o envio de dados
			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + Functions.stringToJs(fileI) + a.a("") + sucesso + a.a("") + Functions.stringToJs(absoluteFilePath) + a.a("") + md5 + a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println("");
		}catch(Exception e){
			out.println(a.a(""));
			out.println(a.a(""));
			// The stack trace is written into the response itself.
			e.printStackTrace(out);
			out.println(a.a(""));				
			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + Functions.stringToJs(e.getMessage()) + a.a(""));
			out.println(a.a(""));
			out.println("");
		}
		out.close();
	}
}
