package wfr.com;

import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

import wfr.database.DBConnection;

public class WFRDBFormTest {

	/** A system with no WFRE file, as the command-line start makes one. */
	private static WFRSystem system() throws Exception {
		return new CommandLineSystem(null) {
			@Override
			protected void create(WFREFile file, boolean newInstance) {
				forms = new HashMap<String, WFRForm>();
				formsByGuid = new HashMap<String, WFRForm>();
			}
		};
	}

	/**
	 * WFRForm's constructor loads the form through WFRDBForm's own SQL; the form reads the resources of its
	 * system first, and those stop at the emptied bundle name of Resources.
	 */
	@Test
	public void formLoadStopsAtTheSystemResources() throws Exception {
		DBConnection.DBConnectionProperties p = new DBConnection.DBConnectionProperties();
		p.url = System.getProperty("test.db.url");
		DBConnection db = new DBConnection(p);
		try {
			new WFRDBForm(system(), db, 1);
			fail();
		} catch (LinkageError e) {
		} finally {
			db.closeConnection();
		}
	}
}
