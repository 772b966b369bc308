/*
 * Reads one row of a three-row in-memory result set into WebrunProperties by column name, then
 * builds WFRNavigation at the first, second and last row to check which moves it offers. The
 * database comes from the test.db.url system property, and both that connection and the one
 * WFRData opens for the test system are closed in the finally block.
 */
package wfr.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import wfr.com.TestSystems;
import wfr.com.WebrunProperties;

public class WFRNavigationTest {

	/** The row's columns go into WebrunProperties, and the navigation bar follows the row of the result set. */
	@Test
	public void propertiesAndNavigationOverAResultSet() throws Exception {
		Connection conn = DriverManager.getConnection(System.getProperty("test.db.url"));
		// Scrollable, since rs.last() below jumps straight to the third row, which a forward-only
		// result set refuses.
		Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		WFRData data = new WFRData(TestSystems.system());
		try {
			ResultSet rs = st.executeQuery("select * from (values ('A', 1), ('B', 2), ('C', 3)) t (nome, codigo)");
			rs.next();
			WebrunProperties props = new WebrunProperties();
			props.putRsString("nome", rs);
			props.putRsInt("codigo", rs);
			assertEquals("A", props.getString("nome"));
			assertEquals(1, props.getInt("codigo"));

			WFRNavigation first = new WFRNavigation(rs, data);
			assertFalse(first.hasFirst() || first.hasPrev());
			assertTrue(first.hasNext() && first.hasLast());
			rs.next();
			WFRNavigation middle = new WFRNavigation(rs, data);
			assertTrue(middle.hasPrev() && middle.hasNext());
			rs.last();
			WFRNavigation last = new WFRNavigation(rs, data);
			// At row 3 of 3, first is still offered but next and last are not.
			assertTrue(last.hasFirst() && !last.hasNext() && !last.hasLast());
		} finally {
			data.connection().closeConnection();
			conn.close();
		}
	}
}
