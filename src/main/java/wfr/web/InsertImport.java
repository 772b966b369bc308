/*
 * Imports report forms described in an XML file under the web application's directory, adding one
 * form row and one menu row for each requested report. processRequest reads the request parameters
 * and parses the XML through getSysHeader, which sets the shared fields sysDate and system. It
 * then gets the starting menu position from getIndex and shifts existing entries with
 * allocateSpace. Next it queues inserts through insertReport and insertReportOnMenu and runs both
 * batches at the end. A success or failure message is written back as script text.
 */
package wfr.web;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Resources;

public class InsertImport extends HttpServlet {

	private static final long serialVersionUID = -979929266426917075L;

	/**
	 * Date text read from the XML root by getSysHeader and parsed into the timestamp of every
	 * inserted form, so getSysHeader must run before the insert loop.
	 */
	private String sysDate;

	/**
	 * Taken from the interface data on each request; allocateSpace and existeRelatorio read it
	 * from this field rather than from a parameter.
	 */
	private DBConnection conn = null;

	/**
	 * Child element of the XML root, set by getSysHeader; processRequest reads the form nodes
	 * beneath it.
	 */
	private Element system;



	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		processRequest(request, response);

	}

	/**
	 * Synchronized because conn, sysDate and system are instance fields overwritten on each call,
	 * so two imports at once would otherwise share them.
	 */
	public synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)

	throws ServletException {



		Resources res = Resources.getInstance(request);



		try {

			PrintWriter out = response.getWriter();



			// Parâmetros Direto do arquivo

			Integer painel_super = Integer.parseInt(request.getParameter(a.a("")));

			int posicao = Integer.parseInt(request.getParameter(a.a("")));

			int insercao = Integer.parseInt(request.getParameter(a.a("")));

			String nomeRelatorioInter = request.getParameter(a.a(""));

			// A value of -1 means no parent panel. With null, insertReportOnMenu binds SQL NULL,
			// and allocateSpace concatenates the word null into its SQL.
			if (painel_super == -1) {

				painel_super = null;

			}

			// Quantidade de relatórios a inserir

			int qtdInserir = Integer.parseInt(request.getParameter(a.a("")));



			// instance da interface

			HTMLInterface in = HTMLInterface.getInstance(request);

			conn = in.getData().connection();



			int cod_usuario = in.getAcessUser().getCode();



			// Query referente a forms que deve ser inseridas

			StringBuilder formInsert = new StringBuilder();

			formInsert.append(a.a(""));

			formInsert.append(a.a(""));

			formInsert.append(a.a(""));

			formInsert.append(a.a(""));



			// Query referente ao relatório no menu

			StringBuilder menuInsert = new StringBuilder();

			menuInsert.append(a.a(""));

			menuInsert.append(a.a(""));

			menuInsert.append(a.a(""));

			menuInsert.append(a.a(""));



			// Each statement is prepared once and reused for every report as a batch, so nothing
			// reaches the database until executeBatch.
			PreparedStatement insForm = null, insMenu = null;



			insForm = conn.getPreparedStatement(formInsert.toString());

			insMenu = conn.getPreparedStatement(menuInsert.toString());





			// Obtendo base do XML

			String baseDir = getServletContext().getRealPath("") + a.a("");

			File doc = new File(baseDir + a.a(""));

			// Must run before system and sysDate are read below.
			getSysHeader(doc);



			// Obtendo raiz e nós formulario

			Element root = system.getChild(a.a(""));

			List<?> formularios = root.getChildren(a.a(""));



			// Obter índice inicial de inserção

			int index = getIndex(posicao, conn.getStatement());



			// Alocar espaço em painel forms para os novos registros

			allocateSpace(index, painel_super, qtdInserir, nomeRelatorioInter, insercao);



			// Obter máximos para forms e menu

			int i = 0;

			// Each value is the highest existing code plus one, and report slot i gets that value
			// plus i. With a highest form code of 40, maxForm is 41, so slot 1 gets 42, or 41 when
			// insercao is -1 and the loop starts at i = 0.
			int maxForm = getMaxCode(conn.getStatement(), a.a(""), a.a("")) + 1;

			int maxMenu = getMaxCode(conn.getStatement(), a.a(""), a.a("")) + 1;



			Iterator<?> it = formularios.iterator();

			// 1-based position of the current XML form node, compared with the node number each
			// slot asks for.
			int iteracoes = 0;

			while (it.hasNext()) {

				iteracoes++;

				int aux = 1;

				// Deslocamento do número do parâmetro quando a inserção começa em 0

				int desloc = 0;

				Element form = (Element) it.next();



				// With insercao -1, i runs from 0 while the parameter suffix is still i+1. For
				// qtdInserir = 2 this reads suffixes 1 and 2 and places entries at index and
				// index+1. In other cases i runs over 1 and 2 and places them at index+1 and
				// index+2.
				if (insercao == -1) {

					aux = 0;

					desloc = 1;

				}



				// Every slot is checked against every node. A node named by several slots is
				// inserted several times, and a node named by none is skipped.
				for (i = aux; i + desloc <= qtdInserir; i++) {

					int entrada = Integer.parseInt(request.getParameter(a.a("") + (i + desloc)));



					if (entrada == iteracoes) {

						// Sequência para forms e menu

						int cod_form = maxForm + i;

						int cod_menu = maxMenu + i;



						// Parâmetros que não são modificados

						String descricao = getString(form, a.a(""));

						// The description is stored Base64-encoded in the XML and is decoded
						// before the insert.
						descricao = Base64Decoder.decode(descricao);

						int tipo_form = Integer.parseInt(getString(form, a.a("")));



						String nome_form = getString(form, a.a(""));

						String antigo = nome_form;

						int existeForm = 1;

						boolean auxInt = false;

						String candidato = nome_form;

						// Appends a counter, starting at 2, between fixed text pieces until no
						// report of this system has the name. antigo keeps the XML name, which is
						// what the menu entry gets.
						while (existeRelatorio(candidato, in.getSystem().getRealCode())) {

							existeForm++;

							candidato = antigo + a.a("") + existeForm + a.a("");

							auxInt = true;

						}

						if (auxInt) {

							nome_form = candidato;

						}



						String pattern = a.a("");

						SimpleDateFormat sdf = new SimpleDateFormat(pattern);

						// sysDate is parsed again for each report; a parse failure reaches the
						// generic catch and produces the failure message.
						Date dt = sdf.parse(sysDate);



						Timestamp time = new Timestamp(dt.getTime());



						// Inserir form

						insertReport(insForm, cod_form, in.getSystem(), descricao, time, cod_usuario, tipo_form,

								nome_form);



						// Inserindo relatório no menu

						insertReportOnMenu(insMenu, cod_menu, index + i, cod_form, antigo, in.getSystem(),

								painel_super);



					}

				}



			}

			// The form batch runs before the menu batch, and both statements are closed even if a
			// batch throws. The shift made by allocateSpace was already committed on its own.
			try {

				insForm.executeBatch();

				insMenu.executeBatch();

			}

			finally {

				// fechando recursos...............

				DBConnection.close(insMenu);

				DBConnection.close(insForm);

			}



			out.println(a.a("")

					+ Functions.stringToJs(res.getString(ExceptionMessage.INFO_FILE_IMPORTED_SUCCESSFULL), true)

					+ a.a("") + Functions.stringToJs(nomeRelatorioInter, true) + a.a(""));



		}

		catch (JDOMException e) {

			// XML parse errors propagate as ServletException; any other exception only writes the
			// failure message.
			throw new ServletException(e);

		}

		catch (Exception e) {



			try {

				// Reads the name from the request again because the variables of the try block are
				// out of scope here.
				response.getWriter()

						.println(a.a("")

								+ Functions.stringToJs(res.getString(ExceptionMessage.ERROR_REPORT_IMPORT_FAIL), true)

								+ a.a("") + Functions.stringToJs(request.getParameter(a.a("")), true) + a.a(""));



			}

			catch (Exception ex) {



				ex.printStackTrace();

			}



		}



	}



	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		processRequest(request, response);

	}



	/**
	 * Appends posicao to a fixed query and returns an integer column of the first row; it assumes
	 * at least one row comes back.
	 */
	public int getIndex(int posicao, Statement stmt) throws SQLException {

		ResultSet rs;

		rs = stmt.executeQuery(a.a("") + posicao);

		rs.next();

		return rs.getInt(a.a(""));



	}



	/**
	 * Builds an update by concatenating qtdInserir, painel_super and index into the SQL, and binds
	 * the label as its only parameter. insercao -1 selects a different text fragment placed before
	 * index. The change is committed at once.
	 */
	public void allocateSpace(int index, Integer painel_super, int qtdInserir, String formLabel, int insercao)

			throws Exception {

		PreparedStatement stmt = null;



		try {



			String aux = a.a("");

			if (insercao == -1) {

				aux = a.a("");

			}



			String allocate = a.a("") + qtdInserir + a.a("")

					+

					painel_super + a.a("") + "?" + a.a("") + aux + index

					+ a.a("");

			stmt = conn.getPreparedStatement(allocate);

			stmt.setString(1, formLabel);

			stmt.executeUpdate();



			conn.commit();



		}

		finally {



			DBConnection.close(stmt);



		}



	}



	/**
	 * Binds the seven values in the order the form insert expects and queues them without
	 * executing.
	 */
	public void insertReport(PreparedStatement ps, int cod_form, WFRSystem sistema, String desForm, Timestamp data,

			int cod_usuario, int tipo_form, String labForm) throws SQLException {



		ps.setLong(1, cod_form);

		ps.setString(2, sistema.getRealCode());

		ps.setString(3, desForm);

		ps.setTimestamp(4, data);

		ps.setLong(5, cod_usuario);

		ps.setInt(6, tipo_form);

		ps.setString(7, labForm);



		ps.addBatch();



	}



	/**
	 * Turns off external entities and external DTD loading before parsing, then replaces sysDate
	 * and system from the root.
	 */
	public void getSysHeader(File doc) throws JDOMException, IOException {



		SAXBuilder builder = new SAXBuilder();

		// Não resolver entidades nem DTDs externos

		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);

		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		Document document_xml = builder.build(doc);

		Element raiz = document_xml.getRootElement();



		sysDate = raiz.getChildText(a.a(""));



		system = raiz.getChild(a.a(""));



	}



	/**
	 * Gives each menu entry a new random GUID. When there is no parent, column 4 is bound as SQL
	 * NULL with type code 0, and the last two columns get fixed values.
	 */
	public void insertReportOnMenu(PreparedStatement ps, int cod_menu, int indice_menu, int cod_form,

			String nom_form, WFRSystem system, Integer painel_super) throws Exception {



		RandomGUID guidGenerator = new RandomGUID();



		String txtGuid = guidGenerator.toString();





		ps.setString(1, system.getRealCode());

		ps.setInt(2, cod_menu);

		ps.setString(3, nom_form);

		if (painel_super != null) ps.setInt(4, painel_super);

		else

			ps.setNull(4, 0);

		ps.setInt(5, indice_menu);

		ps.setString(6, txtGuid);

		ps.setInt(7, cod_form);

		ps.setString(8, a.a(""));

		ps.setString(9, "");

		ps.addBatch();



	}



	// Métodos getString

	private String getString(Element e, String expression) {



		// Wraps the expression in fixed XPath text and returns the text value of the first
		// matching element under e. It returns null when nothing matches or when XPath throws.
		XPath x;

		Element ex;

		String result = null;

		try {

			x = XPath.newInstance(a.a("") + expression + a.a(""));

			ex = (Element) x.selectSingleNode(e);

			if (ex != null) result = ex.getValue();



		}

		catch (Exception ep) {

			result = null;

		}



		return result;

	}



	/**
	 * Concatenates column and table into the query and reads one integer from the first row.
	 */
	public int getMaxCode(Statement stmt, String table, String column) throws SQLException {

		ResultSet rs;

		rs = stmt.executeQuery(a.a("") + column + a.a("") + table);

		rs.next();

		return (rs.getInt(a.a("")));



	}



	/**
	 * Returns true when the parameterized query yields any row for this name and system code; the
	 * result set is closed either way.
	 */
	private boolean existeRelatorio(String frmNome, String systemID) throws Exception {

		ResultSet rsExisteRelatorio = null;

		try {



			rsExisteRelatorio = conn.getResultSetParameterized(a.a(""), frmNome, systemID);



			return rsExisteRelatorio.next();



		}

		finally {

			DBConnection.close(rsExisteRelatorio);

		}

	}

}
