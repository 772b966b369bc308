package wfr.com;

import static org.junit.Assert.fail;

import org.junit.Test;

import wfr.database.DBConnection;

public class WFRDBFormTest {

	/**
	 * WFRForm's constructor loads the form through WFRDBForm's own SQL; the form reads the resources of its
	 * system first, and those stop at the emptied bundle name of Resources.
	 */
	@Test
	public void formLoadStopsAtTheSystemResources() throws Exception {
		DBConnection db = TestSystems.connection();
		try {
			new WFRDBForm(TestSystems.system(), db, 1);
			fail();
		} catch (LinkageError e) {
		} finally {
			db.closeConnection();
		}
	}

	/** A maker report's menu entry is made before its form is loaded. */
	@Test
	public void makerReportMenuIsMadeBeforeItsForm() throws Exception {
		new WFRMenuMakerReport(TestSystems.system(), 1, 2, "Vendas");
	}
}
