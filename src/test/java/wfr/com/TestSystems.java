package wfr.com;

import java.util.HashMap;

import wfr.database.DBConnection;

/** The system the tests run on: no WFRE file, its connection on the test database with no subconnections. */
public class TestSystems {

	public static WFRSystem system() throws Exception {
		return new CommandLineSystem(null) {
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
				return connection();
			}
		};
	}

	public static DBConnection connection() {
		DBConnection.DBConnectionProperties p = new DBConnection.DBConnectionProperties();
		p.url = System.getProperty("test.db.url");
		return new DBConnection(p) {
			@Override
			public void createSubconnections(WFRSystem s) {
			}
		};
	}
}
