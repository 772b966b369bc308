/*
 * Runs a system for command-line use, loading its definition straight from the database. create
 * opens the connection, fills properties from the database and the form component of type 'S', and
 * builds the translation, flow-method and rule managers. It then checks the stored check value,
 * registers access and runs auto-deploy before closing the connection. Forms are loaded on request
 * by code or numeric id and cached by id and by GUID. Lookups for reports, menus, actions, data
 * types and the form list return null or empty results, and the reload methods do nothing.
 */
package wfr.com;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.rules.FlowMethodsManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.WFRConfig;

@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "MismatchedReadAndWriteOfArray", "ResultOfMethodCallIgnored", "unchecked"})
public class CommandLineSystem extends WFRSystem {

    private static final long serialVersionUID = -1930832069020419907L;
    // Set by createSystemProperties; stays null when no loaded form owns a component of type 'S',
    // and getProperty then returns an empty string.
    protected WFRComponent systemComponent;

    @Override
    public synchronized void reloadReport(String reportCode) throws Exception {
    }

    @Override
    public WFRForm getForm() {
        return null;
    }

    @Override
    protected void loadSystem(WebrunProperties systemProperties) throws Exception {
        // Cleared only for a check value of length 25, which suppresses the invalid-version
        // exception below.
        boolean checkPass = true;
        check = systemProperties.getString(a.a(""));
        description = systemProperties.getString(a.a(""));
        resume = systemProperties.getString(a.a(""));

       
        // Each condition compares two string literals, so the outcome is fixed and only the final
        // "Standard" branch runs.
        if ("Standard".equals("Enterprise")) {
            // A 24-character check is compared against passports computed for four edition names
            // in turn, stopping at the first match; other lengths leave freePassport as it was.
            if (check.length() == 24) {
                freePassport = passportCalculate("Legacy", realCode, description, resume) == extractPassword(check);
                if (!freePassport) {
                    freePassport = passportCalculate("Enterprise", realCode, description, resume) == extractPassword(check);
                }
                if (!freePassport) {
                    freePassport = passportCalculate("Professional", realCode, description, resume) == extractPassword(check);
                }
                if (!freePassport) {
                    freePassport = passportCalculate("Standard", realCode, description, resume) == extractPassword(check);
                }
            } else if (check.length() == 25) {
                freePassport = false;
                checkPass = false;
            }
        } else if ("Standard".equals("Professional")) {
            freePassport = passportCalculate("Professional", realCode, description, resume) == extractPassword(check);
            if (!freePassport) {
                freePassport = passportCalculate("Standard", realCode, description, resume) == extractPassword(check);
            }
        } else if ("Standard".equals("Standard")) {
            freePassport = passportCalculate("Standard", realCode, description, resume) == extractPassword(check);
        }

        // The version error is raised only when no passport matched and the check was not the
        // 25-character kind.
        if (!freePassport && checkPass) {
            throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, "Standard");
        }

        // Without a free passport, both SQL strings must be longer than three characters after
        // trimming; for example, " abc " trims to "abc", which has three characters and is
        // rejected.
        if (!freePassport) {
            SQLEntityData = systemProperties.getString(a.a(""));
            if (SQLEntityData == null || SQLEntityData.trim().length() <= 3) {
                throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);
            }
            SQLLimitDate = systemProperties.getString(a.a(""));
            if (SQLLimitDate == null || SQLLimitDate.trim().length() <= 3) {
                throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
            }
        }
    }

    @Override
    public WFRReport getReport(String fullReportCode, DBConnection conn) throws Exception {
        return null;
    }

    /**
     * Returns the first system component found in the system's forms, if there is any.
     */
    protected WFRComponent createSystemComponent() throws Exception {
        WFRComponent systemComponent = null;
        ResultSet rs = null;
        try {
            rs = db.getResultSetParameterized(a.a(""), realCode);

            // Each row holds a form code that is loaded through getForm with the system
            // connection, so forms are cached as a side effect.
            while (rs.next()) {

                WFRForm form = getForm(rs.getString(1), db);
                List<WFRComponent> ownComponents = form.getOwnComponents();

                for (int i = 0; i < ownComponents.size(); i++) {
                    if (ownComponents.get(i).getType() == 'S') {
                        systemComponent = ownComponents.get(i);
                        // Returning inside the try still runs the finally, so the result set is
                        // closed on this path too.
                        return systemComponent;
                    }

                }
            }

        } finally {
            DBConnection.close(rs);
        }
        return systemComponent;
    }

    @Override
    protected void createSystemProperties() throws Exception {
        // The component is found first so that its properties can be added after the database
        // values at the end.
        systemComponent = createSystemComponent();
        ResultSet rs = null;
        try {
            rs = db.getResultSetParameterized(a.a(""), realCode);
            // No row for realCode means the system code is unknown.
            if (!rs.next()) {
                throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, new Object[]{realCode});
            }

            ResultSet rs0 = null;
            try {
                // This extra query is optional, and any failure is swallowed so that its property
                // simply stays unset.
                rs0 = db.getResultSet(a.a(""));
                if (rs0.next()) {
                    properties.putRsString(a.a(""), rs0);
                }
            } catch (Exception e) {

            } finally {
                DBConnection.close(rs0);
            }

            properties.putRsString(a.a(""), rs);
            properties.putRsString(a.a(""), rs);
            properties.putRsInt(a.a(""), rs);
            properties.putRsInt(a.a(""), rs);
            properties.putRsString(a.a(""), rs);
            properties.putRsString(a.a(""), rs);
            // This column may not exist in every schema, and it is copied only when it is present
            // and not blank.
            if (WFRData.hasColumn(a.a(""), rs)) {
                if (rs.getString(a.a("")) != null && rs.getString(a.a("")).trim().length() > 0) {
                    properties.putRsString(a.a(""), rs);
                }
            }

            properties.putRsString(a.a(""), rs);
        } finally {
            DBConnection.close(rs);
        }
        if (systemComponent != null) {
            // Component properties are added last, after every database-derived property.
            properties.putAll(systemComponent.getComponentProperties());
        }
    }

    @Override
    protected List<WebrunProperties> createSystemDataTypes() throws Exception {
        // Collections.emptyList is immutable, so callers cannot add data types to it.
        List<WebrunProperties> dataTypes = Collections.emptyList();
        return dataTypes;
    }

    public CommandLineSystem(WFREFile webrunEFile) throws Exception {
        super(webrunEFile);
    }

    @Override
    protected List<WFRMenu> createSystemMenus(DBConnection conn) throws Exception {
        return null;
    }

    @Override
    protected void afterCreate() throws Exception {

    }

    @Override
    protected WFRForm loadForm(DBConnection conn, String code) throws Exception {
        int formId = -1;
        // A numeric code is used directly as the form id, so "12" loads form 12. Any other code is
        // looked up, and a code with no row raises ERROR_FORM_CODE_NOT_FOUND.
        if (!Functions.isNumeric(code)) {
            ResultSet rs = null;
            try {


                rs = conn.getResultSetParameterized(a.a(""), code);
                if (!rs.next()) {
                    throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, code);
                }
                formId = rs.getInt(a.a(""));
            } finally {
                DBConnection.close(rs);
            }
        } else {
            formId = Integer.parseInt(code);
        }
        WFRForm form = new WFRDBForm(this, conn, formId);
        // The form is cached under its id text and its GUID, replacing any earlier entry with the
        // same key.
        forms.put(String.valueOf(formId), form);
        formsByGuid.put(form.getGuid(), form);
        return form;
    }

    @Override
    protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
        List<WebrunProperties> dataTypes = Collections.emptyList();
        return dataTypes;
    }

    @Override
    public Map<String, List<WFRAction>> getAllActions() {
        return null;

    }

    @Override
    protected void create(WFREFile webrunEFile, boolean newInstance) throws Exception {
        this.file = webrunEFile;
        this.code = webrunEFile.getCode();
        // realCode is the first three characters of the code, so "ABC12" gives "ABC"; a code
        // shorter than three characters makes substring throw.
        this.realCode = code.substring(0, 3);

        // When newInstance is false, the existing form caches are kept.
        if (newInstance) {
            forms = new HashMap<>();
            formsByGuid = new HashMap<>();
        }

        
        // This must come first, because it opens db and fills the properties that loadSystem
        // reads.
        createConnection();
        applicationResources = new ApplicationResources(this, db);
        applicationResources.generateTranslationsFile();

        //create flow methods manager
        flowMethodsManager = new FlowMethodsManager(this);
        flowMethodsManager.setWebrunFunctions(db);

        //compile java functions
        flowMethodsManager.compileJavaFunctions();
        flowMethodsManager.removeFromSession();

        //create rules manager
        ruleManager = new WFRRuleManager(this);

        this.jsManager = new WFRRuleJSSystemManager(this);

        //load system and user data
        loadSystem(properties);

        access.put(a.a(""), new WFRAccess(this, db));

        AutoDeploy ad = new AutoDeploy(this);
        // Auto-deploy runs after the managers exist, because it hands this system the extracted
        // files to build forms and rules.
        ad.process();

        // The connection is closed only when every earlier step succeeds.
        db.closeConnection();
    }

    private void createConnection() throws Exception {
        // The connection is opened before the properties are created, because
        // createSystemProperties queries through db.
        db = DBConnection.createConnection(file);
        createSystemProperties();

        db.createSubconnections(this);
        // The subconnection list is saved to a path under the systems directory that is built
        // around this system's code.
        subConnectionsList = db.saveSubConnections(WFRConfig.systemsDir() + a.a("") + getCode() + a.a(""));

        this.config = WFRConfig.database();
        this.database = DBConnection.convert(file).getDBType();
    }

    @Override
    public synchronized void reloadForm(String formCode, DBConnection connection) throws Exception {
    }

    @Override
    public List<WFRAction> getActions(String componentName) {
        return null;
    }

    @Override
    public void updateSubconection(Integer id, String comment, WFREFile file, Boolean publicAccess) throws Exception {
    }

    @Override
    public String getProperty(ComponentProperty componentProperty) {
        // Without a system component, every property reads as an empty string.
        return systemComponent == null ? "" : systemComponent.getProperty(componentProperty);
    }

    @Override
    protected List<WFRForm> createFormList() throws Exception {
        return Collections.emptyList();
    }
}
