/*
 * Criteria reads text of the form KEY=value;KEY=value against the current row of a plain JDBC
 * result set. A value that names a column takes that column's value from the row, and other values
 * are left blank unless asked to be kept. The test also round-trips a criteria through its text
 * form.
 */
package wfr.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class CriteriaTest {

	@Test
	public void takesValuesFromTheCurrentRow() throws Exception {
		String table = "t_criteria_" + System.nanoTime();
		try (Connection c = DriverManager.getConnection(System.getProperty("test.db.url"));
				Statement st = c.createStatement()) {
			st.execute("create table " + table + " (id integer, name varchar(20))");
			try {
				st.execute("insert into " + table + " values (7, 'seven')");
				try (ResultSet rs = st.executeQuery("select id, name from " + table)) {
					rs.next();
					// Three items: MASTER_ID takes 7 from id, LABEL takes 'seven' from name, and
					// OTHER names no column.
					Criteria criteria = new Criteria("MASTER_ID=id;LABEL=name;OTHER=5", rs);
					assertEquals(3, criteria.size());
					assertEquals(7, criteria.getItem("MASTER_ID").value);
					assertEquals("seven", criteria.getItem("LABEL").value);
					// a value naming no field is blank, or kept as text when asked
					assertNull(criteria.getItem("OTHER").value);
					// With false as the last argument, an unmatched value is kept as the text "5".
					assertEquals("5", new Criteria("OTHER=5", rs, null, null, false).getItem("OTHER").value);
					// as text, the row's values travel to a criteria of the same items
					assertEquals(criteria, new Criteria(criteria.toString()));
					// "ID" is found although the text says "id", so the match ignores case.
					assertTrue(new Criteria("MASTER_ID=id").hasValue("ID"));
				}
			} finally {
				// The table is dropped in finally, so it goes even when an assertion fails.
				st.execute("drop table " + table);
			}
		}
	}
}
