package wfr.com;

import java.util.HashMap;

import wfr.database.DBConnection;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;

/**
 * The system the tests run on: no WFRE file, code TST, its connection on the test database with no subconnections,
 * its rule managers as the system makes them.
 */
public class TestSystems {

	public static WFRSystem system() throws Exception {
		return new CommandLineSystem(null) {
			@Override
			protected void create(WFREFile file, boolean newInstance) throws Exception {
				code = realCode = "TST";
				forms = new HashMap<String, WFRForm>();
				formsByGuid = new HashMap<String, WFRForm>();
				defaults = new HashMap<String, WFRField>();
				db = connection();
				ruleManager = new WFRRuleManager(this);
				jsManager = new WFRRuleJSSystemManager(this);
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
