package wfr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.ResultSet;

import org.junit.Test;

import wfr.com.TestSystems;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;

public class ImportSystemDAOTest {

	/**
	 * An import step whose statement can't be run (its SQL is emptied) rolls back the import's transaction and
	 * answers false; a lookup whose query fails answers that nothing is there.
	 */
	@Test
	public void aFailedStepRollsTheImportBack() throws Exception {
		DBConnection db = TestSystems.connection();
		ImportSystemDAO dao = new ImportSystemDAO();
		try {
			db.executeQuery("CREATE TEMPORARY TABLE t_import (id INT)");
			db.startTransaction();
			db.executeQuery("INSERT INTO t_import VALUES (1)");
			assertFalse(dao.loadAcaoComponente(db, new WebrunProperties()));
			ResultSet rs = db.getResultSet("SELECT COUNT(*) FROM t_import");
			rs.next();
			assertEquals(0, rs.getInt(1));
			DBConnection.close(rs);
			assertFalse(dao.verifyTable(db, "id", "t_import", "1", 1));
		} finally {
			db.closeConnection();
		}
	}
}
