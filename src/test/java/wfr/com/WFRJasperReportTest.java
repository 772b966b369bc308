package wfr.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import wfr.database.DBConnection;
import wfr.sys.WFRData;
import wfr.util.WFRConfig;

/**
 * Runs the .jrxml shipped beside this test (it reads the table that the test makes) through WFRJasperReport.
 */
public class WFRJasperReportTest {

	private Connection conn;
	private File dir;
	private WFRSystem system;
	private WFRData data;

	@Before
	public void setUp() throws Exception {
		conn = DriverManager.getConnection(System.getProperty("test.db.url"));
		Statement st = conn.createStatement();
		st.execute("create table wfr_jasper_report_test (id integer, nome varchar(40))");
		st.execute("insert into wfr_jasper_report_test values (1, 'Alfa'), (2, 'Beta')");
		st.close();
		dir = Files.createTempDirectory("wfrjasper").toFile();
	}

	@After
	public void tearDown() throws Exception {
		WFRConfig.setContext((String) null);
		setConfig("reportsdir", null);
		setConfig("generateddir", null);
		if (data != null)
			data.connection().closeConnection();
		conn.createStatement().execute("drop table wfr_jasper_report_test");
		conn.close();
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	private static void setConfig(String name, String value) throws Exception {
		Field f = WFRConfig.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * The folders that WFRConfig.configDir() would set from its config folder, which it finds by a system property
	 * whose key is emptied (see emptiedLiteralsStopTheHtmlAndConfigPaths).
	 */
	private WFRJasperReport report() throws Exception {
		setConfig("reportsdir", new File(getClass().getResource("WFRJasperReportTest.jrxml").toURI()).getPath());
		setConfig("generateddir", dir.getPath() + File.separator);
		WFRJasperReport report = new WFRJasperReport(system(), new StringBuffer("WFRJasperReportTest.jrxml"));
		report.setName("rows");
		return report;
	}

	/**
	 * create() compiles the report on its first use; the path reaches Resources, whose bundle base name is an
	 * emptied literal, and stops there (ExceptionInInitializerError at first, NoClassDefFoundError after).
	 */
	@Test
	public void reportCompileStopsAtTheResourcesBundle() throws Exception {
		WFRJasperReport report = report();
		try {
			report.components();
			fail();
		} catch (LinkageError e) {
		}
	}

	/** Every content begins with the factory's emptied markers, so it makes a Maker report of it. */
	@Test
	public void factoryTakesEveryContentForAMakerReport() throws Exception {
		assertTrue(WFRReportFactory.getInstance(null, new StringBuffer("<jasperReport/>")) instanceof WFRMakerReport);
	}

	/** A system with no WFRE file: no subconnections, its connection on the test database. */
	private WFRSystem system() throws Exception {
		if (system == null) {
			system = new CommandLineSystem(null) {
				@Override
				protected void create(WFREFile file, boolean newInstance) {
					forms = new HashMap<String, WFRForm>();
					formsByGuid = new HashMap<String, WFRForm>();
				}

				@Override
				public String getConfig(String section) {
					return "";
				}

				@Override
				public DBConnection getNewDBConnection() {
					DBConnection.DBConnectionProperties p = new DBConnection.DBConnectionProperties();
					p.url = System.getProperty("test.db.url");
					return new DBConnection(p) {
						@Override
						public void createSubconnections(WFRSystem s) {
						}
					};
				}
			};
		}
		return system;
	}

	private WFRData data() throws Exception {
		if (data == null)
			data = new WFRData(system());
		return data;
	}
}
