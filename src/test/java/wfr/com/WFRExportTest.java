package wfr.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import wfr.database.DBConnection;
import wfr.util.Settings;

public class WFRExportTest {

	/**
	 * The XML export runs the grid's query again and writes, row by row, each field the grid shows with its
	 * masked value (the markup around them is emptied); a field the grid hides is left out.
	 */
	@Test
	public void theXmlExportWritesTheShownFieldsOfEachRow() throws Exception {
		WFRSystem system = TestSystems.system();
		DBConnection db = TestSystems.connection();
		try {
			String sql = "SELECT 'x' AS a, 'h' AS b UNION ALL SELECT 'y', 'h'";
			ResultSet rs = db.getResultSet2(sql);
			List<WFRMetaData> metaData = new ArrayList<WFRMetaData>();
			for (String field : new String[] { "a", "b" }) {
				WFRMetaData meta = new WFRMetaData(field, field, 1, sql, rs);
				meta.setDataType(system, rs);
				metaData.add(meta);
			}
			metaData.get(1).setGridShow(false);
			StringWriter out = new StringWriter();
			new WFRExport(db, out).exportToXml(null, rs, metaData);
			assertEquals(Settings.CHARSET + "\n\n\naxa\n\n\naya\n\n\n", out.toString().replace("\r", ""));
		} finally {
			db.closeConnection();
		}
	}

	/** WFRDB2XML asks for the module by an emptied query: binding the module's name fails. */
	@Test
	public void theModuleTransformStopsAtItsEmptiedQuery() throws Exception {
		DBConnection db = TestSystems.connection();
		try {
			new WFRDB2XML(db).transform("MOD", "mod.xml");
			fail();
		} catch (SQLException e) {
		} finally {
			db.closeConnection();
		}
	}
}
