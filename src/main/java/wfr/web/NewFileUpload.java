/*
 * Takes a multipart upload and prepares the page that maps fixed-width file positions onto a
 * form's table columns. It loads the form named by a parameter and builds one Campo per column of
 * its table from query metadata. Start, end and mask values from a saved XStream layout under the
 * config directory are laid over those columns. Everything is forwarded to a fixed page as request
 * attributes. Any exception is only printed, and no response is written.
 */
package wfr.web;

import com.oreilly.servlet.MultipartRequest;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.importfile.Campo;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class NewFileUpload extends HttpServlet {

	private static final long serialVersionUID = -7528892880532551466L;

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

		
		try {

			// Building the multipart request stores the uploaded files in the directory named by a
			// system property.
			MultipartRequest multi = new MultipartRequest(request, System.getProperty(a.a("")));

			Enumeration<?> files = multi.getFileNames();			
			String tipoImportacao = multi.getParameter(a.a(""));
			File file = null;

			String formName = multi.getParameter(a.a(""));
			String importName = multi.getParameter(a.a(""));

			request.setAttribute(a.a(""), formName);
			request.setAttribute(a.a(""),importName);
			
			HTMLInterface htmlIn = HTMLInterface.getInstance(request);
			WFRSystem sistema = htmlIn.getSystem();
			WFRData d = htmlIn.getData();

			WFRForm form = sistema.getForm(formName, d.connection());

			form.getFieldsToUpdate();
			String tabela = form.getTable();

			// Only the metadata of this result set is used: one Campo per column, in column order,
			// with start and end 0 until a saved layout fills them.
			ResultSetMetaData rsmt = d.connection().getResultSet(a.a("") + tabela).getMetaData();

			List<Campo> colunas = new ArrayList<Campo>();

			int contaColunas = rsmt.getColumnCount();

			for (int i = 1; i <= contaColunas; i++) {
				Campo c = new Campo(rsmt.getColumnName(i), 0, 0, rsmt.getColumnTypeName(i));
				colunas.add(c);
			}

			String file_content = "";
			String file_name = "";
			// When several files are uploaded, only the last one's content and name are kept.
			while (files.hasMoreElements()) {

				String fileName = (String) files.nextElement();
				file = multi.getFile(fileName);
				file_content = Functions.getFileContent(file.getAbsolutePath()).toString();
				file_name = file.getName();
			}

			
			// getName strips any directory part from the two parameters before they are joined
			// into the layout file path.
			String path = WFRConfig.configDir().concat(a.a("") + new File(importName).getName() + a.a("") + new File(formName).getName()
					+ a.a(""));


			String content_json = Functions.getFileContent(path).toString();

			
			XStream xStream = new XStream();
			// An empty layout leaves every column at start and end 0.
			if(content_json!=null && !content_json.equals(""))
			{
				List<Campo> camposUsados = (List<Campo>) xStream.fromXML(content_json);

				Iterator<Campo> itUsados = camposUsados.iterator();
				while (itUsados.hasNext()) {
					Campo campoXmlUsado = itUsados.next();
					Iterator<Campo> itColunas = colunas.iterator();
					while (itColunas.hasNext()) {
						Campo campoTabela = itColunas.next();
						// Matches by exact column name; saved fields with no matching column are
						// ignored. A saved start of 0 becomes 1, so a field saved as 0 to 5 shows
						// as 1 to 5.
						if (campoTabela.getName().equals(campoXmlUsado.getName())) {
							// posição inicial 0 passa a ser 1
							if (campoXmlUsado.getInicio() == 0) campoTabela.setInicio(1);

							else
								campoTabela.setInicio(campoXmlUsado.getInicio());
							campoTabela.setFim(campoXmlUsado.getFim());
							campoTabela.setMascara(campoXmlUsado.getMascara());
						}

					}

				}
				
			}
			
			request.setAttribute(a.a(""), file_name);
			request.setAttribute(a.a(""), tabela);
			request.setAttribute(a.a(""), tipoImportacao);
			request.setAttribute(a.a(""), colunas);
			request.setAttribute(a.a(""), formName);
			request.setAttribute(a.a(""),importName);
			request.setAttribute(a.a(""), file_content);
			request.getRequestDispatcher(a.a("")).forward(request, response);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		processRequest(request, response);

	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		processRequest(request, response);

	}

}
