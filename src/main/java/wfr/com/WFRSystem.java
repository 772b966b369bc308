/*
 * Builds and runs one application system from a connection file. Construction goes through
 * create(), which opens the database connection and then, in a fixed order, loads the advanced
 * properties, the data dictionary, translations, flow functions, rules, the licence state, forms,
 * menus, access, skin, an optional flow job and the external form, report and rule lists. Forms
 * and reports are cached in maps keyed by code and by GUID, and forms not yet cached are loaded
 * through the abstract loadForm. Access objects are kept per data-connection GUID taken from the
 * current HTTP request. logon() checks the licence, authenticates the user through a rule or the
 * user table, and classifies the remote address as internal or external before attaching the user
 * to the returned WFRData.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.database.DBMetadata;
import wfr.database.DBPool;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.exceptions.WFRSystemExpired;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.FlowMethodsManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.rules.WebServiceExporter;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.ApplicationResources;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public abstract class WFRSystem implements Serializable, ComponentInterface {

	public static final long NEW_PERMISSIONS_SUPPPORT = 1000600000000l;

	public static final String DEFAULT_SYSTEM = "";

	/**
	 * Read from the system properties in loadSystem and fed into passportCalculate together with
	 * realCode and description.
	 */
	protected String resume;

	protected WebrunProperties properties = new WebrunProperties();

	private static final long serialVersionUID = -2139687594612026194L;

	/**
	 * Cleared by endReload.
	 */
	protected boolean reloading;

	/**
	 * Licence key text compared through extractPassword in loadSystem and used to build a
	 * WFRSerial in checkSerial.
	 */
	protected String check;

	protected WFRDigitalCapture cap;

	/**
	 * Data dictionary fields keyed by upper-case table, separator and field name, as built in
	 * loadDefaults and read by both getField overloads.
	 */
	protected HashMap<String, WFRField> defaults;

	protected List<String> externalReports;

	/**
	 * Default used when the system properties give no version or when the version text fails to
	 * convert in loadSystem.
	 */
	protected long dbVersion = 1000000000000L;

	/**
	 * Forms keyed by code string. Created in create() only when createMenu is true, and filled by
	 * createForms, addForm and loadForm callers.
	 */
	protected HashMap<String, WFRForm> forms;

	protected List<WFRMenu> menus;

	protected boolean closed;
	
	/**
	 * Set once the authentication rule has failed before it could be obtained, so that later
	 * logons skip it. A compile failure sets it back to false.
	 */
	private boolean authenticationRuleChecked;

	/**
	 * Keyed by the report's database code as a string, which is the map reportIsLoaded reads for
	 * numeric codes.
	 */
	public void addReport(WFRMenuReport rep) throws Exception {

		reports.put(String.valueOf(rep.getDBCode()), rep);

	}

	protected HashMap<String, Integer> formGuid = new HashMap<String, Integer>();

	protected HashMap<String, WFRMenu> menuByCode = new HashMap<String, WFRMenu>();

	/**
	 * True when the licence key matched one of the computed passports in loadSystem. It selects
	 * the rule-based serial check in checkSerial and is the default answer of isLegacy.
	 */
	protected boolean freePassport;

	private DBMetadata metadata;

	public static final String WEBRUN_VERSION = "";

	protected boolean importAllJSScripts = true;

	protected WFRImage iconImage;

	public boolean defaultAuthentication;

	public static final String DEFAULT_USER = "";

	protected static final String ENTERPRISE = "";

	protected String SQLLimitDate;

	protected HashMap<String, WFRDataType> dataTypesByName;

	protected boolean externalAccess;

	protected WFRForm serialForm;
	
	public static final String []API_VERSION = new String[] {a.a("")};

	protected boolean hasEmbeddedReports;

	protected String entityTable;

	protected List<String> externalForms;

	/**
	 * Forms keyed by GUID, kept alongside forms so that getForm and formIsLoaded accept either
	 * kind of key.
	 */
	protected HashMap<String, WFRForm> formsByGuid;

	/**
	 * Result of the serial-check rule in checkSerial. It is reset to true before each check, so
	 * when no rule is configured the check passes.
	 */
	public boolean serialVerify = true;

	protected String entityName;

	protected static final String LEGACY = "";

	protected FlowMethodsManager flowMethodsManager;

	protected String realCode;

	protected String subConnectionsList = "";

	protected boolean dbAuthentication;

	protected String code;

	protected WFREFile file;

	protected boolean editable;

	protected ApplicationResources applicationResources;

	protected HashMap<String, WFRDataType> dataTypes;

	protected WFRRuleJSSystemManager jsManager;

	protected DBConnection db;

	protected String SQLInfoData;

	protected WFRSkin skin;

	protected String entityField;

	protected Config config;

	protected WFRImage image;

	protected static final String STANDARD = "";

	private static Logger logger = Logger.getLogger(WFRSystem.class);

	public static final long REPORTS_MENU_SUPPORT = 1000600000000l;

	protected List<String> webServicesRules;

	protected WFRRuleManager ruleManager;

	/**
	 * Reports keyed by name. reportIsLoaded reads this map only for non-numeric codes.
	 */
	protected HashMap<String, Object> reportsByName = new HashMap<String, Object>();

	protected SystemSecurityProperties securityProperties;

	protected List<String> webRules;

	protected static final String PROFESSIONAL = "";

	protected String SQLEntityData;

	protected FlowJobController flowJob;

	/**
	 * Access objects keyed by data-connection GUID, plus one default entry created in create().
	 * Entries are added under a lock on this map in getAccess(String, WFRData).
	 */
	protected Map<String, WFRAccess> access = new HashMap<String, WFRAccess>();

	protected HashMap<String, Object> reports = new HashMap<String, Object>();

	public static final String WEBRUN_TYPE = "";

	/**
	 * Unlike the single-argument overload, this returns the caller's default when the property is
	 * missing.
	 */
	public String getAdvancedProperty(String name, String defaultValue) {
		if (advancedProperties.containsKey(name)) {
			return advancedProperties.get(name);
		}

		return defaultValue;
	}

	protected String encoding;

	protected DBPool.DBPoolProperties poolProperties;

	/**
	 * Filled in create() from the configured default lines followed by the system's own advanced
	 * property lines.
	 */
	protected Map<String, String> advancedProperties = new HashMap<String, String>();

	protected String description;

	protected SystemAdvancedProperties systemAdvancedProperties = new SystemAdvancedProperties();

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Reads three advanced properties once, at construction. Later changes to advancedProperties
	 * are not reflected here.
	 */
	public class SystemSecurityProperties {
		protected boolean permissionRemoveInvisibleFields;

		protected boolean formValidateNavigatorAction;

		protected boolean formRemoveDBName;

		SystemSecurityProperties(WFRSystem system) {
			permissionRemoveInvisibleFields = Functions.stringToBoolean(system
					.getAdvancedProperty(a.a("")));
			formRemoveDBName = Functions.stringToBoolean(system.getAdvancedProperty(a.a("")));
			formValidateNavigatorAction = Functions.stringToBoolean(system.getAdvancedProperty(a
					.a("")));
		}

		public boolean permissionRemoveInvisibleFields() {
			return permissionRemoveInvisibleFields;
		}

		public boolean formValidateNavigatorAction() {
			return formValidateNavigatorAction;
		}

		public boolean formRemoveDBName() {
			return formRemoveDBName;
		}
	}

	/**
	 * Flags filled in create() from advanced properties after the property map is built.
	 */
	public class SystemAdvancedProperties {
		public boolean disableShortcuts;
		public boolean callOnClickOnFormEnter = false;

		public SystemAdvancedProperties() {
			disableShortcuts = false;
		}
	}

	/**
	 * Chooses the connection source: a named connection from the system file when it exists,
	 * otherwise a new or pooled connection from the main connection. Advanced properties decide
	 * whether the pool is shared and whether a new physical connection is forced. Any non-empty
	 * value of the checked file parameter also forces a new connection.
	 */
	public DBConnection getNewDBConnection(String nomeUsuario, String senhaUsuario, String connectionName,
			WFRData data) throws Exception {
		boolean newConnection = false;
		boolean sharedConnection = false;

		if (getAdvancedProperty(a.a("")).length() > 0) {
			sharedConnection = Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		}

		if (getAdvancedProperty(a.a("")).length() > 0) {
			newConnection = Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		}

		if (file.getParameter(a.a("")).length() > 0) {
			newConnection = true;
		}

		DBConnection db = null;
		// A connection name that is not among the file's connections is ignored, and the main
		// connection is used instead.
		if (connectionName != null && connectionName.length() > 0 && file.getConnections().containsKey(connectionName)) {
			db = DBConnection.createConnection((WFREFile) file.getConnections().get(connectionName));

			// Points the data object at the named connection file so that later work through data
			// uses the same database.
			if (data != null) {
				data.setFile((WFREFile) file.getConnections().get(connectionName));
			}

			logger.debug("", code, a.a("") + ((WFREFile) file.getConnections().get(connectionName)).getFile() + a.a(""));

		}

		if (db == null) {
			db = this.db.getNewDBConnection(newConnection, getPoolProperties(), sharedConnection, nomeUsuario,
					senhaUsuario);
		}

		// Both options apply only when the property is set. The page limit is applied only when
		// its value is numeric, so non-numeric text is ignored instead of failing parseInt.
		if ((getAdvancedProperty(a.a("")).length() > 0) && (Functions.stringToBoolean(getAdvancedProperty(a.a(""))))) {
			db.setOpenCursorOnNewPage(true);
		}

		if ((getAdvancedProperty(a.a("")).length() > 0) && (Functions.isNumeric(getAdvancedProperty(a.a(""))))) {
			db.setMaxPages(Integer.parseInt(getAdvancedProperty(a.a(""))));
		}

		return db;
	}

	/**
	 * Writes the new serial key and entity name through two concatenated statements on a fresh
	 * connection. The fields are updated only after both statements succeed. On failure the
	 * connection is closed and the exception is rethrown.
	 */
	public void setSerial(String entityName, String check) throws Exception {
		DBConnection db = this.db.getNewDBConnection();

		try {
			WFRSerial serial = new WFRSerial();
			serial.setNomeEntidade(entityName);
			serial.setCodigoSistema(realCode);
			serial.setChaveSerial(check);
			db.executeQuery(a.a("")+check+a.a("")+realCode+a.a(""));
			db.executeQuery(a.a("")+entityTable+a.a("")+entityField+a.a("")+entityName+a.a(""));

			this.entityName = entityName;
			this.check = check;
		} catch (Exception e) {
			db.closeConnection();
			throw e;
		}
	}

	public String getCode() {
		return this.code;
	}

	/**
	 * Any error while parsing or creating rules is logged and swallowed, so a bad XML file leaves
	 * the rules that were created before the failure in place.
	 */
	protected void createXMLRules(String path, boolean addAsExternal) throws Exception {
		// Lazily created, because this can run before create() assigns externalRules from the
		// system property.
		if (externalRules == null) {
			externalRules = new ArrayList<String>();
		}

		try {
			Document document = Functions.parseXML(path, null, false);
			XPath xp = XPath.newInstance(a.a(""));
			List<Element> list;

			list = xp.selectNodes(document);
			if (list != null) {
				for (Element elem : list) {
					// Every selected element is turned into a rule, whether or not it is also
					// recorded as external.
					ruleManager.createFromXML(db, elem);
					if (addAsExternal) {
						xp = XPath.newInstance(a.a(""));
						// A second XPath, evaluated relative to the rule element, yields the rule
						// name. A missing node causes a NullPointerException, which the outer
						// catch logs.
						String ruleName = ((Element) xp.selectSingleNode(elem)).getTextTrim();
						externalRules.add(ruleName);
					}
				}
			}
		} catch (Exception e) {
			logger.error("", code, Functions.handleUserErrorMessage(e, this.getResources()), e);
		}
	}
	
	public Map<String,WFRDataType> getAllDataTypesByName() {
		return this.dataTypesByName;
	}

	protected void createXMLRules(File file, boolean addAsExternal) throws Exception {
		createXMLRules(file.getCanonicalPath(), addAsExternal);
	}
	
	public Resources getResources() {
		return Resources.getThreadResources();
	}

	public Map<String,WFRField> getAllFields() {
		return this.defaults;
	}

	/**
	 * Looks in the code map, then the GUID map, and only then asks the subclass to load the form.
	 * Whether loaded forms are cached depends on loadForm.
	 */
	public WFRForm getForm(String guidOrCode, DBConnection db) throws Exception {
		WFRForm form = null;

		form = forms.get(guidOrCode);
		if (form == null) {
			form = formsByGuid.get(guidOrCode);
		}

		if (form == null) {
			form = loadForm(db, guidOrCode);
		}

		return form;
	}

	/**
	 * Synchronized so that concurrent reloads do not interleave. It also replaces the system's
	 * stored connection with the one passed in.
	 */
	public synchronized void reloadMenus(DBConnection db) throws Exception {
		logger.info("", code, a.a(""));

		this.db = db;
		this.menus = createSystemMenus(db);
	}

	protected abstract List<WFRMenu> createSystemMenus(DBConnection db) throws Exception;

	/**
	 * Rebuilds the serial from entity name, real code and key to get its expiry date. It throws
	 * WFRSystemExpired when the current time is past that date, or when any row of the
	 * SQLLimitDate query holds a date later than it. Null dates in the result are skipped.
	 */
	public void checkSerial(DBConnection db) throws Exception {
		WFRSerial serial = new WFRSerial();
		serial.setNomeEntidade(entityName);
		serial.setCodigoSistema(realCode);
		serial.setChaveSerial(check);

		Date now = Calendar.getInstance().getTime();

		Date checkDate = serial.getDataValidade().getTime();

		if (now.compareTo(checkDate) > 0) {
			throw new WFRSystemExpired(ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED);
		} else {
			ResultSet rs = null;

			try {
				rs = db.getResultSet(SQLLimitDate);
				while (rs.next()) {
					Date newDate = rs.getDate(1);
					if (newDate != null && newDate.compareTo(checkDate) > 0) {
						throw new WFRSystemExpired(ExceptionMessage.ERROR_REGISTER_SYSTEM_EXPIRED);
					}
				}
			} finally {
				DBConnection.close(rs);
			}
		}
	}

	public Map<String, WFRDataType> getAllDataTypes(){
		return this.dataTypes;
	}

	public static boolean isEnterpriseType() {
		return ((ENTERPRISE.equals(ENTERPRISE)));
	}

	public WFRForm getFormByGuid(String guid) {
		return formsByGuid.get(guid);
	}

	public void setDbAuthentication(boolean dbAuthentication) {
		this.dbAuthentication = dbAuthentication;
	}

	/**
	 * Loads descriptive data and images, decides the licence state, then creates forms and menus.
	 * It is called from create() after the rule manager exists and before access forms are added.
	 */
	protected void loadSystem(WebrunProperties systemProperties) throws Exception {
		// A missing or unconvertible version keeps the default dbVersion, because the exception is
		// swallowed.
		try {
			if (systemProperties.getString(a.a("")) != null) {
				dbVersion = Functions.convertVersion(systemProperties.getString(a.a("")));
			}
		} catch (Exception e) {

		}

		logger.info("", code, a.a("") + systemProperties.getString(a.a("")) + a.a(""));

		description = systemProperties.getString(a.a(""));

		resume = systemProperties.getString(a.a(""));
		image = new WFRImage(this, db, systemProperties.getInt(a.a("")));

		iconImage = new WFRImage(this, db, systemProperties.getInt(a.a("")));
		SQLLimitDate = systemProperties.getString(a.a(""));
		SQLEntityData = systemProperties.getString(a.a(""));
		SQLInfoData = WEBRUN_TYPE;
		SQLInfoData = systemProperties.getString(a.a(""), true);

		check = systemProperties.getString(a.a(""));

		// Stays true unless a 25-character key is seen, which leaves the passport undetermined
		// instead of rejecting the system.
		boolean hasDeterminedPassport = true;

		if (isEnterpriseType()) {
			// A 24-character key is tried against each version constant in turn. The comparison is
			// between character-code sums, as computed by extractPassword.
			if (check.length() == 24) {
				freePassport = ((passportCalculate(PROFESSIONAL, realCode, description, resume) == extractPassword(check)));
				if (!freePassport) {
					freePassport = ((passportCalculate(LEGACY, realCode, description, resume) == extractPassword(check)));
				}

				if (!freePassport) {
					freePassport = ((passportCalculate(STANDARD, realCode, description, resume) == extractPassword(check)));
				}

				if (!freePassport) {
					freePassport = ((passportCalculate(WEBRUN_VERSION, realCode, description, resume) == extractPassword(check)));
				}
			} else if (check.length() == 25) {
				freePassport = false;
				hasDeterminedPassport = false;
			}
		} else if (isProfessionalType()) {
			freePassport = ((passportCalculate(PROFESSIONAL, realCode, description, resume) == extractPassword(check)));
			if (!freePassport) {
				freePassport = ((passportCalculate(LEGACY, realCode, description, resume) == extractPassword(check)));
			}
		} else if (WEBRUN_TYPE.equals(LEGACY)){
			freePassport = ((passportCalculate(LEGACY,realCode, description, resume) == extractPassword(check)));
		}

		
		// A key that matched nothing is fatal unless the passport was left undetermined. In that
		// case the customer and expiry queries become mandatory.
		if (!freePassport && hasDeterminedPassport) {
			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION,WEBRUN_VERSION);
		} else {
			if (!freePassport) {
				// Three characters or fewer count as empty, which matches the length of the
				// signature prefix tested by isSignatured.
				if ((SQLEntityData == null) || (SQLEntityData.trim().length() <= 3)) {
					throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);
				} else if ((SQLLimitDate == null) || (SQLLimitDate.trim().length() <= 3)) {
					throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
				} else {
					// Both queries are decoded only when both carry the prefix. The prefix is
					// stripped, and the rest is Base64-decoded and then XOR-decrypted.
					if (isSignatured(SQLEntityData) && isSignatured(SQLLimitDate)) {
						SQLEntityData = Base64Decoder.decode(SQLEntityData.substring(3));
						SQLEntityData = Functions.xorDecrypt(SQLEntityData);

						SQLLimitDate = Base64Decoder.decode(SQLLimitDate.substring(3));
						SQLLimitDate = Functions.xorDecrypt(SQLLimitDate);
					}

					ResultSet rsEntity = null;

					// The entity name is the first column of the first row, and entityField is
					// that column's name. They are later used by setSerial to update the same
					// table.
					try {
						rsEntity = db.getResultSet(SQLEntityData);
						if (rsEntity.next()) {
							entityName = rsEntity.getString(1);
							entityField = rsEntity.getMetaData().getColumnName(1);
						}

						entityTable = WFRData.getMainTable(SQLEntityData);
					} finally {
						DBConnection.close(rsEntity);
					}
				}
			}

		}

		// Forms come before menus because menu creation can refer to forms already in the maps.
		createForms(createFormList());
		this.menus = createSystemMenus(db);

		logger.info("", code, a.a("") + systemProperties.getString(a.a("")) + a.a(""));
	}

	protected void create(WFREFile file) throws Exception {
		this.create(file, true);
	}

	/**
	 * With ignoreConnectionParameter the database-backed system is always used. Otherwise a
	 * subclass compiled for this system is loaded by name when its class folder exists. When
	 * neither applies, the chosen file parameter selects the command-line system or the database
	 * system.
	 */
	public static WFRSystem getInstance(WFREFile file, boolean ignoreConnectionParameter) throws Exception {
		try {
			WFRSystem _system = null;
			if (ignoreConnectionParameter) {
				_system = new WFRDBSystem(file);
			} else {
				// The folder path is built from the lower-case code and the upper-case real code,
				// the same parts used for the class name below.
				File systemFileFolder = new File(Functions.classFolder() + File.separatorChar + a.a("") + file.getCode().toLowerCase() + File.separatorChar + file.getRealCode().toUpperCase() + a.a(""));

				if (systemFileFolder.exists()) {
					String systemClassName = a.a("") + file.getCode().toLowerCase() + a.a("") + file.getRealCode().toUpperCase();
					Class<?> systemClass = Class.forName(systemClassName);

					// The subclass must have a public constructor taking a WFREFile.
					_system = (WFRSystem) systemClass.getConstructor(new Class[] { WFREFile.class }).newInstance(new Object[] { file });
				}
			}

			if (_system == null) {
				if (Functions.stringToBoolean(file.getParameter(a.a("")))) {
					_system = new CommandLineSystem(file);
				} else {
					_system = new WFRDBSystem(file);
				}
			}

			return _system;
		} catch (Exception e) {
			// Reflection wraps constructor failures, so the cause is rethrown to keep the original
			// exception type, such as WFRSystemExpired, visible to callers.
			if (e instanceof InvocationTargetException) {
				InvocationTargetException i = (InvocationTargetException) e;
				if (i.getCause() != null && i.getCause() instanceof Exception) {
					throw (Exception) i.getCause();
				}
			}

			throw e;
		}
	}

	/**
	 * Replaces the access entry of the current request's connection and rebuilds the skin from the
	 * access that getAccess now returns.
	 */
	public void redoAccess(DBConnection db) throws Exception {
		logger.info("", this.code, a.a(""));

		newAccess(db);
		this.skin = new WFRSkin(this, getAccess());
	}

	public static boolean isStandardType() {
		return (STANDARD.equals(STANDARD));
	}

	/**
	 * Rebuilds the dictionary from scratch. Data types are indexed twice, by the trimmed type key
	 * and by name, and each field is linked to the data type its row names. A field whose type key
	 * is null or unknown gets a null data type.
	 */
	public void loadDefaults(List<WebrunProperties> types, List<WebrunProperties> list) throws Exception {
		logger.info("", code, a.a(""));

		defaults = new HashMap<String, WFRField>();
		dataTypes = new HashMap<String, WFRDataType>();
		dataTypesByName =  new HashMap<String, WFRDataType>();

		for (WebrunProperties props : types) {
			WFRDataType dt = new WFRDataType(props.getInt(a.a("")), props.getString(a.a("")), props.getString(a.a("")), props.getString(a.a("")), this);

			dataTypes.put(props.getString(a.a("")).trim(), dt);
			// A null name falls back to WEBRUN_TYPE as the key, so all unnamed types share one
			// entry and the last one wins.
			dataTypesByName.put(props.getString(a.a("")) != null ? props.getString(a.a("")).trim() : WEBRUN_TYPE, dt);
		}

		for (WebrunProperties props : list) {
			WFRDataType dt = null;

			if (props.getString(a.a("")) != null) {
				dt = dataTypes.get(props.getString(a.a("")).trim());
			}

			WFRField field = new WFRField(this, props.getString(a.a("")), props.getString(a.a("")), props.getString(a.a("")), props.getString(a.a("")), dt);
			// The key must match the one built in getField(table, field): trimmed table,
			// separator, trimmed field, all upper-cased.
			defaults.put((field.getTable().trim() + a.a("") + field.getField().trim()).toUpperCase(), field);
		}
	}

	/**
	 * Splits both versions and compares them part by part up to the shorter length. Each part is
	 * compared on its own: with version parts 3,0 and thisVersion parts 2,5 the first pair passes,
	 * but 5 > 0 throws. A non-numeric part throws NumberFormatException. A null or blank argument
	 * skips the check.
	 */
	public void checkAPIVersion(String version, String thisVersion) throws Exception {
		if (version != null && version.trim().length() > 0) {
			if (thisVersion != null && thisVersion.trim().length() > 0) {
				String []sVersion = version.split(a.a(""));
				String [] sThisVersion = thisVersion.trim().split(a.a(""));

				for (int i = 0, j = 0; (i < sVersion.length && j < sThisVersion.length); i++, j++) {
					int iVersion = Integer.parseInt(sVersion[j].trim());

					int iThisVersion = Integer.parseInt(sThisVersion[j].trim());

					if (iThisVersion > iVersion) {
						throw new WFRException(ExceptionMessage.ERROR_INCOMPATIBLE_API_VERSION, thisVersion,version);
					}
				}
			}
		}
	}

	/**
	 * An explicit advanced property decides. Otherwise a system without a matched passport is
	 * treated as legacy.
	 */
	public boolean isLegacy() {
		if (getAdvancedProperty(a.a("")).length() > 0) {
			return Functions.stringToBoolean(getAdvancedProperty(a.a("")));
		} else {
			return !freePassport;
		}
	}

	public static boolean isProfessionalType() {
		return PROFESSIONAL.equals(PROFESSIONAL);
	}

	public FlowMethodsManager getFlowMethodsManager() {
		return this.flowMethodsManager;
	}

	public String getSQLInfoData(){
		return this.SQLInfoData;
	}

	/**
	 * Derives a non-negative integer code from the GUID text.
	 */
	public int getGuidCode(String guid) {
		return Math.abs(guid.hashCode());
	}

	public String getFolderSettingsCode() {
		return this.code + a.a("");
	}

	public boolean formIsLoaded(String codeOrGuid) throws Exception {
		return forms.containsKey(codeOrGuid) || formsByGuid.containsKey(codeOrGuid);
	}

	public WFRSkin getSkin() {
		return skin;
	}

	public abstract WFRReport getReport(String reportName, DBConnection db) throws Exception;

	/**
	 * The map is chosen by the form of the code, not by which map matched. A numeric code found
	 * only in reportsByName therefore reads null from reports and returns false. Menu reports can
	 * be registered but not yet loaded, so their own flag decides.
	 */
	public boolean reportIsLoaded(String code) throws Exception {
		boolean loaded = reports.containsKey(code) || reportsByName.containsKey(code);

		if (loaded) {
			Object report = null;

			if (Functions.isNumeric(code)) {
				report = reports.get(code);
			} else {
				report = reportsByName.get(code);
			}

			if (report instanceof WFRMenuReport) {
				return ((WFRMenuReport) report).isLoaded();
			} else {
				return (report != null);
			}
		} else {
			return loaded;
		}
	}

	/**
	 * Returns WEBRUN_TYPE instead of null when the property is absent, so callers can test
	 * length() directly.
	 */
	public String getAdvancedProperty(String property) {
		if (advancedProperties.containsKey(property)) {
			return advancedProperties.get(property);
		}

		return WEBRUN_TYPE;
	}

	/**
	 * Deletes cached image files in the configured folder whose names start with the prefix and
	 * this system's code. When the code lacks the marker, only files without the marker in their
	 * names are deleted. Failed deletions are ignored.
	 */
	protected void deleteImages() throws Exception {
		File[] files;

		File file = new File(WFRConfig.dir() + a.a(""));
		files = file.listFiles();

		boolean deleteOnlyThisSystem = (this.code.indexOf(a.a("")) == -1);

		if (files != null) {
			for (File curr : files) {
				if (curr.getName().startsWith(a.a("")+this.code)) {
					if (!deleteOnlyThisSystem || (deleteOnlyThisSystem && curr.getName().indexOf(a.a("")) == -1)) {
						try {
							curr.delete();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	public void checkAPIVersion(String[] version, String thisVersion) throws Exception {
		if (version != null && version.length > 0) {
			for (String v : version) {
				checkAPIVersion(v, thisVersion);
			}
		}
	}

	public WFRField getField(String table, String field) {
		return defaults.get((table + a.a("") + field).toUpperCase());
	}

	public List<String> getExternalRules() {
		return this.externalRules;
	}

	public List<String> getWebServicesRules() {
		return this.webServicesRules;
	}

	public String getRealCode() {
		return realCode;
	}

	/**
	 * Uses the data-connection GUID of the current request's interface when there is one,
	 * otherwise the default key, and replaces any existing entry. Lookup errors are logged and the
	 * default key is used.
	 */
	private void newAccess(DBConnection db) throws Exception {
		WFRData data = null;
		String guid = a.a("");

		try {
			HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();
			if (request != null) {
				HTMLInterface htmlInterface = (HTMLInterface) request.getAttribute(a.a(""));
				if (htmlInterface != null) {
					if (htmlInterface.getData() != null) {
						data = htmlInterface.getData();
						guid = data.getDataConnection();
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}

		access.put(guid, new WFRAccess(this, db));
	}

	/**
	 * Stores under the form code in forms only. formsByGuid is not updated, and an existing form
	 * with the same code is replaced.
	 */
	public void addForm(WFRForm form, WFRMenuItem menu) {
		forms.put(String.valueOf(form.getCode()), form);
	}

	/**
	 * Returns the sum of the upper-cased character codes. For a 24-character key the characters at
	 * positions 5, 11, 17 and 23 are left out, so only 20 characters count. For example "ab"
	 * becomes "AB", which gives 65 + 66 = 131.
	 */
	public static int extractPassword(String passport) {
		passport = passport.toUpperCase();

		int total = 0;

		for (int i = 0 ; i < passport.length() ; i++) {
			if ((passport.length() == 24) && ((i == 5) || (i == 11) || (i == 17) || (i == 23))) {
				;
			} else {
				total += passport.charAt(i);
			}
		}

		return total;
	}


	protected void afterCreate() throws Exception {
	}

	public long getDBVersion() {
		return this.dbVersion;
	}

	/**
	 * Same dictionary reload that create() performs, exposed for reloading without rebuilding the
	 * system.
	 */
	public void loadDataDictonary() throws Exception {
		loadDefaults(createSystemDataTypes(), createSystemDataDictionary());
	}
	
	public Map<String,WFRForm> getForms() {
		return this.forms;
	}

	public static WFRSystem getInstance(WFREFile file) throws Exception {
		return getInstance(file, false);
	}

	public List<WFRMenu> getMenus() {
		return this.menus;
	}

	public String getSQLLimitDate() {
		return SQLLimitDate;
	}

	/**
	 * Trims the inputs, then builds a serial by joining five-character prefixes of MD5 digests
	 * chosen by the version argument, and returns its extractPassword sum. A system code shorter
	 * than three characters, or a null one, which is replaced by WEBRUN_TYPE, throws WFRException.
	 */
	public static int passportCalculate(String version, String systemCode, String systemDescription, String systemResume) throws WFRException {
		if (systemCode != null) {
			systemCode = systemCode.trim();
		}

		if (systemDescription != null) {
			systemDescription = systemDescription.trim();
		}

		if (systemResume != null) {
			systemResume = systemResume.trim();
		}

		if (systemCode == null) {
			systemCode = WEBRUN_TYPE;
		}

		String serial = WEBRUN_TYPE;

		if (systemCode.length() >= 3) {
			if (version.equals(WEBRUN_VERSION)) {
				String md5Temp = WEBRUN_TYPE;

				// Digests each of the first three code characters separately, so only those
				// characters of the code affect this variant.
				for (int i = 0; i < 3; i++) {
					String md51 = Functions.MD5AsString(String.valueOf(systemCode.charAt(i)));

					md5Temp += md51.substring(0, 5);
				}

				String md52 = Functions.MD5AsString(md5Temp).substring(0, 5);

				serial = md5Temp + md52;
			}

			if (version.equals(ENTERPRISE)) {
				String md5Temp = WEBRUN_TYPE;
				// 1 passo
				String md5 = Functions.MD5AsString(systemCode + systemDescription + version);
				// 2 passo
				String invertedResume = Functions.invert(systemResume);

				md5 = Functions.MD5AsString(md5 + invertedResume);

				// 3 passo
				for (int i = 1; i < 4; i++) {
					String md5Part = Functions.MD5AsString(md5.substring(md5.length() - (i * 2)));
					md5Temp += md5Part.substring(0, 5);
				}
				// 4 passo

				String md5Second = Functions.MD5AsString(md5Temp + Functions.invert(systemCode) + String.valueOf(systemResume.length() * 1024));

				md5Second = md5Second.substring(0, 5);

				serial = md5Temp + md5Second;
			}
			if (version.equals(STANDARD)) {
				String md5Temp = WEBRUN_TYPE;
				// 1 passo
				for (int i = 0; i < 3; i++) {
					// Each new fragment is put in front, so the fragments end up in reverse order
					// of the code characters.
					String md5 = Functions.MD5AsString(String.valueOf(systemCode.charAt(i)) + Functions.invert(systemDescription) + systemResume + String.valueOf(systemDescription.length() * 3142));

					md5Temp = md5.substring(0, 5) + md5Temp;
				}
				// 2 passo
				String md5Second = Functions.MD5AsString(md5Temp + Functions.MD5AsString(md5Temp + Functions.invert(systemResume) + version)).substring(0, 5);

				serial = md5Temp + md5Second;

			}

			if (version.equals(PROFESSIONAL)) {
				String md5Temp = WEBRUN_TYPE;
				// 1 passo
				String resumeInv = Functions.MD5AsString(Functions.invert(systemCode));
				// 2 e 3 passo
				resumeInv += Functions.MD5AsString(Functions.invert(systemResume) + Functions.invert(systemDescription));
				// 4 passo
				resumeInv = Functions.MD5AsString(resumeInv + systemCode).toUpperCase();
				// 5 passo
				for (int i = 0; i < 3; i++) {
					// resumeInv.substring(i) drops the first i characters, giving three different
					// inputs for i = 0, 1 and 2.
					String md5Second = Functions.MD5AsString(resumeInv.substring(i) + systemCode);
					md5Temp += md5Second.substring(0, 5);
				}
				// 6 passo
				String md52 = Functions.MD5AsString(md5Temp).substring(0, 5);
				serial = md5Temp + md52;
			}

			// Only the character sum of the serial is returned, so loadSystem compares sums and
			// not the serial text.
			return extractPassword(serial);
		} else {
			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION,WEBRUN_VERSION);
		}
	}

	public DBConnection getNewDBConnection(String nomeUsuario, String senhaUsuario) throws Exception {
		return getNewDBConnection(nomeUsuario, senhaUsuario, null, null);
	}

	/**
	 * True when the text starts with the three-character prefix that loadSystem strips before
	 * decoding.
	 */
	private boolean isSignatured(String text) {
		return text.length() >= 3 && text.substring(0, 3).equals(a.a(""));
	}

	/**
	 * The steps depend on one another in this order. createConnection must run before getProperty
	 * and the advanced properties are read, loadSystem needs ruleManager, and access forms are
	 * added after the system's own forms. With createMenu false the form maps are not created
	 * here.
	 */
	protected void create(WFREFile file, boolean createMenu) throws Exception {
		beforeCreate();

		this.file = file;
		this.code = file.getCode();
		// A code shorter than three characters throws StringIndexOutOfBoundsException here.
		this.realCode = code.substring(0, 3);
		this.dbAuthentication = Functions.stringToBoolean(file.getParameter(a.a("")));

		if (createMenu) {
			this.forms = new HashMap<String, WFRForm>();
			this.formsByGuid = new HashMap<String, WFRForm>();
		}

		this.editable = (WFRConfig.config().getList(a.a(""),a.a("")).contains(this.realCode));

		deleteImages();

		createConnection();

		// Configured default lines come first and the system's own lines follow on a new line, so
		// the parsed map holds both sets.
		String defaultProperties = Functions.mapToString(WFRConfig.config().getMapStringItems(a.a("")), "", "\n").trim();
		String properties = getProperty(ComponentProperty.AVANCADO).trim();

		if (defaultProperties.length() > 0) {
			if (properties.length() > 0) {
				properties = "\n" + properties;
			}

			properties = defaultProperties + properties;
		}

		advancedProperties = Functions.stringToMap(properties, "\n", "");
		securityProperties = new SystemSecurityProperties(this);
		systemAdvancedProperties.disableShortcuts = Functions.stringToBoolean(getAdvancedProperty(a.a(""), a.a("")));
		systemAdvancedProperties.callOnClickOnFormEnter = Functions.stringToBoolean(getAdvancedProperty(a.a(""), a.a("")));
		importAllJSScripts = Functions.stringToBoolean(getAdvancedProperty(a.a(""), ""));

		loadDefaults(createSystemDataTypes(), createSystemDataDictionary());

		applicationResources = new ApplicationResources(this, db);
		applicationResources.generateTranslationsFile();

		flowMethodsManager = new FlowMethodsManager(this);
		flowMethodsManager.setWebrunFunctions(db);
		flowMethodsManager.compileJavaFunctions();
		flowMethodsManager.compileJavascriptFunctions();
		flowMethodsManager.removeFromSession();

		jsManager = new WFRRuleJSSystemManager(this);
		// JavaScript rules are processed at creation only for the database-backed system.
		if (this instanceof WFRDBSystem) {
			this.jsManager.processRules(db);
		}

		ruleManager = new WFRRuleManager(this);

		loadSystem(this.properties);

		createAccessForms();

		// Default access entry, used by getAccess when no request connection is found.
		access.put(a.a(""), new WFRAccess(this, db));
		this.skin = new WFRSkin(this, getAccess());

		String activateJobConfig = WFRConfig.config().get(a.a(""), a.a(""));

		boolean activateJob = activateJobConfig.trim().length() > 0 ? Functions.stringToBoolean(activateJobConfig)
				: false;

		// The job runs only when the configuration enables it and both required tables exist on
		// this connection.
		activateJob = activateJob && Functions.tableExists(a.a(""), db) && Functions.tableExists(a.a(""), db);

		isJobActivated = activateJob;

		if (activateJob) {
			flowJob = new FlowJobController(this);
			flowJob.setPriority(Thread.MAX_PRIORITY);
			flowJob.start();
		}

		externalForms = Functions.stringToList(this.getProperty(ComponentProperty.FORMULARIOS_EXTERNOS), "\n");
		externalReports = Functions.stringToList(this.getProperty(ComponentProperty.RELATORIOS_EXTERNOS), "\n");

		this.externalRules = Functions.stringToList(this.getProperty(ComponentProperty.FLUXOS_EXTERNOS), "\n");
		this.webServicesRules = Functions.stringToList(this.getProperty(ComponentProperty.WEB_SERVICES), "\n");
		this.webRules = Functions.stringToList(this.getProperty(ComponentProperty.FLUXOS_WEB), "\n");

		// The serial form is loaded eagerly and made external so that checkSerial can open it
		// before any user is logged on.
		String serialFormProperty = this.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL);
		if (serialFormProperty.length() > 0 && !serialFormProperty.equals(WEBRUN_TYPE)) {
			this.serialForm = this.getForm(serialFormProperty, db);
			this.setFormAsExternal(serialForm);
		}

		logger.debug(a.a(""));

		WebServiceExporter exporter = new WebServiceExporter(this, db);
		exporter.export();

		// The bound t is fixed before the loop, so codes appended inside it are not visited again.
		// Entries that fail to load are skipped silently.
		for (int i = 0, t = externalForms.size(); i < t; i++) {
			try {
				WFRForm form = this.getForm(externalForms.get(i), db);
				externalForms.add(form.getCodeStr());
			} catch (Exception e) {
			}
		}

		// Each listed report is looked up by real code and report code, and a column of the match
		// is appended. Unlike the form loop, a query error here aborts create().
		for (int i = 0, t = externalReports.size(); i < t; i++) {
			String externalReportCode = externalReports.get(i);
			ResultSet rs = null;
			try {
				rs = db.getResultSetParameterized(a.a(""), this.realCode, externalReportCode);
				if (rs.next()) {
					externalReports.add(rs.getString(a.a("")));
				}
			} finally {
				DBConnection.close(rs);
			}
		}

		if (this.isReloadable()) {
			AutoDeploy autoDeploy = new AutoDeploy(this);
			autoDeploy.process();
		}

		// Embedded reports exist when a folder named after the lower-case real code is present
		// under the configured directory.
		String jasperReportsPath = WFRConfig.dir()+File.separator+a.a("")+File.separator+a.a("")+this.getRealCode().toLowerCase();

		this.hasEmbeddedReports = (new File(jasperReportsPath).exists());

		afterCreate();

		// The connection opened in createConnection is closed once creation finishes. Later work
		// asks for new connections through getNewDBConnection.
		db.closeConnection();
	}

	public String getDescription() {
		String description = Functions.translate(this.description, (String) null, applicationResources);

		return description;
	}

	public String getSubConnectionsList() {
		return this.subConnectionsList;
	}

	public WFREFile getFile(){
		return this.file;
	}

	public void endReload() {
		this.reloading = false;

	}

	/**
	 * All construction goes through create(file), with menu and form maps created.
	 */
	public WFRSystem(WFREFile file) throws Exception {
		create(file);
	}

	public boolean isReloadable() {
		return true;
	}

	public WFRDigitalCapture getDigitalCapture() {
		return cap;
	}

	public abstract WFRForm getForm();

	/**
	 * HashMap.clone copies the map but shares the form objects.
	 */
	public Map<String, WFRForm> getFormsClone() {
		return (HashMap<String, WFRForm>) forms.clone();
	}

	protected abstract List<WFRForm> createFormList() throws Exception;

	/**
	 * Resolves a named system constant by case-insensitive comparison with a fixed series of names
	 * and prefixes. The first match wins, and an unknown code returns null. Some branches need
	 * data, request or an access user on db, and fail with a NullPointerException when those are
	 * missing.
	 */
	public Object getSystemConstant(DBConnection db, WFRData data, boolean developmentVersion, String code, HttpServletRequest request) throws Exception {
		// Falls back to the request bound to the current thread, so callers outside a servlet call
		// may still reach session and parameter constants.
		if (request == null) {
			request = HTMLInterface.CURRENT_REQUEST.get();
		}

		Object object = null;

		if (code.equalsIgnoreCase(a.a(""))) {
			object = new java.sql.Date((new Date()).getTime());
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = new Timestamp((new Date()).getTime());
		} else if ((code.equalsIgnoreCase(a.a(""))) || (code.equalsIgnoreCase(a.a(""))) || (code.equalsIgnoreCase(a.a("")))) {
			object = db.getAccessUser().getCode();
		} else if ((code.equalsIgnoreCase(a.a(""))) || (code.equalsIgnoreCase(a.a("")))) {
			object = db.getAccessUser().getLogin();
		} else if (code.equalsIgnoreCase(a.a("")) || code.equalsIgnoreCase(a.a(""))) {
			object = (db.getAccessUser().isRootManager() ? "" : "");
		} else if (code.equalsIgnoreCase(a.a(""))) {
			SimpleDateFormat format = new SimpleDateFormat("");
			object = format.format(new Date());
		} else if (code.equalsIgnoreCase(a.a(""))) {
			SimpleDateFormat format = new SimpleDateFormat("");
			object = format.format(new Date());
		} else if (code.equalsIgnoreCase(a.a(""))) {
			SimpleDateFormat format = new SimpleDateFormat(a.a(""));
			object = format.format(new Date());
		} else if (code.equalsIgnoreCase(a.a(""))) {
			SimpleDateFormat format = new SimpleDateFormat(a.a(""));
			object = format.format(new Date());
		} else if (code.equalsIgnoreCase(a.a(""))) {
			SimpleDateFormat format = new SimpleDateFormat(a.a(""));
			object = format.format(new Date());
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = new RandomGUID().toString();
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = data.connection().getConnectionID();
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = data.connection().getConnectionGUID();
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = data.getHtmlInterface().getRemoteAddress();
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = data.getHtmlInterface().getRemoteHost();
		} else if (code.equalsIgnoreCase(a.a(""))) {
			// Rounding a random value scaled by 9 gives 0 to 9, with 0 and 9 each half as likely
			// as the middle digits. The wider ranges below behave the same way.
			object = Math.round(Math.random() * 9d);
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = Math.round(Math.random() * 99d);
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = Math.round(Math.random() * 999d);
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = Math.round(Math.random() * 99999d);
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = Math.round(Math.random() * 999999d);
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = Math.round(Math.random() * 9999999d);
		} else if ((code.equalsIgnoreCase(a.a(""))) || (code.equalsIgnoreCase(a.a("")))) {
			object = this.getRealCode();
		} else if (code.equalsIgnoreCase(a.a(""))) {
			object = this.getDescription();
		} else if (code.toLowerCase().startsWith(a.a(""))) {
			// Element 1 of the split code is used as the configuration name. A code without that
			// element throws ArrayIndexOutOfBoundsException.
			String configName = code.split("")[1].trim();
			object = getConfig(configName);
		} else if (code.toLowerCase().startsWith(a.a(""))) {
			String configSection = code.split("")[1].trim();
			String configOption = code.split("")[2].trim();

			object = WFRConfig.config().get(configSection, configOption);
		} else if (code.toLowerCase().startsWith(a.a(""))) {
			String propertyName = code.split("")[1].trim();
			object = this.getProperty(ComponentProperty.getByDescription(propertyName));
		} else if (code.toLowerCase().startsWith(a.a(""))) {
			String advancedPropertyName = code.split("")[1].trim();
			object = getAdvancedProperty(advancedPropertyName);
		} else if (code.toLowerCase().startsWith(a.a(""))) {
			// Element 1 names the form, and elements 2 onwards are joined back into the column
			// name read from the form's current result set.
			String []components = code.split("");

			String formGuidOrCode = components[1].trim();
			String bindString = WEBRUN_TYPE;

			for (int i = 2; i < components.length; i++) {
				if (bindString.length() != 0) {
					bindString += a.a("");
				}

				bindString += components[i].trim();
			}

			WFRForm form = null;

			if (!Functions.isNumeric(formGuidOrCode)) {
				if (!formGuidOrCode.startsWith(a.a("")) && (formGuidOrCode.length() == 32)) {
					// Rebuilds the dashed GUID form from a 32 character hex GUID
					String mask = a.a("")+formGuidOrCode.subSequence(0, 8)+a.a("")+formGuidOrCode.subSequence(8, 12)+a.a("")+formGuidOrCode.subSequence(12, 16)+a.a("")+formGuidOrCode.subSequence(16, 20)+a.a("")+formGuidOrCode.substring(20)+a.a("");
					formGuidOrCode = mask;
				}
			}

			form = this.getForm(formGuidOrCode,db);

			ResultSet rs = data.getFormResultSet(form.getCodeStr());

			// Without data on the form's result set the constant stays null.
			if (data.hasData(rs)) {
				object = rs.getObject(bindString);
			}
		} else if (code.toLowerCase().startsWith(a.a(""))) {
			String sessionKey = code.split("")[1].trim();

			object = request.getSession().getAttribute(sessionKey);

			// Session values stored as Variant are unwrapped so that callers get the plain object.
			if (object instanceof Variant) {
				Variant v = (Variant) object;
				object = v.getObject();
			}
		} else if (code.toLowerCase().startsWith(a.a(""))) {
			String ruleName = code.split("")[1].trim();

			// The rule runs in its own transaction. On any failure the transaction is rolled back,
			// the error is logged and the constant stays null instead of propagating.
			try {
				WFRRuleClient client = new WFRRuleClient(this, data, new PrintWriter(new StringWriter()), request);
				WFRFormData _data = new WFRFormData();
				WFRRule rule = ruleManager.getRuleClass(ruleName, client, data.connection(), _data, developmentVersion);

				data.connection().startTransactionIfNecessary();
				Variant result = rule.execute();
				data.connection().commitTransaction();

				object = result.getObject();
			} catch (Exception e) {
				data.connection().rollbackTransaction();

				logger.error("", this.code, a.a("")+ruleName+a.a(""), e);
			}
		} else if (code.toLowerCase().startsWith(a.a("")) && request != null) {
			String paramName = code.split("")[1].trim();

			WFRForm wfrForm = data.getSystem().getForm(request.getParameter(a.a("")), data.connection());

			if (wfrForm != null) {
				WFRComponent field = wfrForm.getComponentByName(paramName);

				if (field != null) {
					String value = request.getParameter(a.a("") + field.getCode());

					// An empty parameter value is reported as null, the same as a missing one.
					if (value != null && value.length() == 0) {
						value = null;
					}

					object = value;
				}
			}
		}

		return object;
	}

	abstract public void reloadForm(String code, DBConnection db) throws Exception;

	public boolean hasEmbeddedReports() {
		return this.hasEmbeddedReports;
	}

	public List<String> getExternalReports() {
		return this.externalReports;
	}

	public String getEntityName() {
		return this.entityName;
	}

	protected void createXMLForms(File xmlFile, boolean addExternal) throws Exception {
		createXMLForms(xmlFile.getCanonicalPath(), addExternal);
	}

	/**
	 * Registers each form under both its code and its GUID, replacing earlier entries with the
	 * same keys.
	 */
	private void createForms(List<WFRForm> forms) throws Exception {
		for (WFRForm form : forms) {
			this.forms.put(form.getCodeStr(), form);

			this.formsByGuid.put(form.getGuid(), form);
		}
	}

	/**
	 * The caller passes the already joined key. It is only trimmed and upper-cased, so it must use
	 * the same separator as loadDefaults.
	 */
	public WFRField getField(String strField) {
		return defaults.get(strField.trim().toUpperCase());
	}

	public Object getSystemConstant(DBConnection db, HTMLInterface htmlInterface, String code,
			HttpServletRequest requestAux) throws Exception {
		return getSystemConstant(db, htmlInterface.getData(), htmlInterface.isDevelopmentMode(), code, requestAux);
	}

	public WFRImage getImage() {
		return image;
	}

	abstract public void reloadReport(String code) throws Exception;

	/**
	 * Opens a connection with the main connection's user and password, optionally on a named
	 * connection.
	 */
	public DBConnection getNewDBConnection(String connectionName, WFRData data) throws Exception {
		return getNewDBConnection(this.db.getProperties().user, this.db.getProperties().password, connectionName, data);
	}

	public Object getSystemConstant(DBConnection db, WFRData data, boolean developmentVersion, String code)
			throws Exception {
		return getSystemConstant(db, data, developmentVersion, code, null);
	}

	/**
	 * A type counts as a web flow when it is listed in webRules or when either of two advanced
	 * properties named after the type is true. Null or blank types are never web flows.
	 */
	public boolean ruleTypeIsWebFlow(String type) {
		boolean isWebFlow = false;

		if (type != null && type.trim().length() > 0) {
			isWebFlow = webRules.contains(type);

			if (!isWebFlow) {
				isWebFlow = Functions.stringToBoolean(advancedProperties.get(a.a("") + type));
			}

			if (!isWebFlow) {
				isWebFlow = Functions.stringToBoolean(advancedProperties.get(a.a("") + type));
			}
		}

		return isWebFlow;
	}

	public ApplicationResources getApplicationResources() {
		return applicationResources;
	}

	/**
	 * Uses the driver-specific XML file when it exists, otherwise the generic one. Each form is
	 * marked manager-only and given a base language. addForm keeps forms already registered under
	 * the same code. Errors are logged, not thrown.
	 */
	protected void createAccessForms() {
		try {
			XPath xp = XPath.newInstance(a.a(""));

			String xmlFile = WFRConfig.dir() + a.a("") + db.getDriverName() + a.a("");

			if (!(new File(xmlFile).exists())) {
				xmlFile = WFRConfig.dir() + a.a("");
			}

			Document document = Functions.parseXML(xmlFile, null, false);

			List<Element> list = xp.selectNodes(document);

			for (int i = 0; i < list.size(); i++) {
				Element element = list.get(i);
				WFRForm form = new WFRXMLForm(this, db, element);
				form.setOnlyManager(true);
				form.setProperty(ComponentProperty.IDIOMA_BASE, a.a(""));
				addForm(form);
			}
		} catch (Exception e) {
			logger.error("", code, e);
		}
	}

	public WFRImage getIconImage() {
		return this.iconImage;
	}

	public boolean getFreePassport() {
		return freePassport;
	}

	protected boolean isJobActivated;

	public WFRSystem() {
	}

	protected abstract void createSystemProperties() throws Exception;

	/**
	 * Runs the check only when the system declares an API version, comparing that version against
	 * each entry of API_VERSION.
	 */
	public void checkAPIVersion() throws Exception {
		if (getProperty(ComponentProperty.CURRENT_API_VERSION).trim().length() > 0) {
			checkAPIVersion(API_VERSION, getProperty(ComponentProperty.CURRENT_API_VERSION));
		}
	}

	public WFRRuleManager getRuleManager() {
		return this.ruleManager;
	}

	protected List<String> externalRules;

	/**
	 * Parsing errors are logged and swallowed. Forms added before the failure stay registered, and
	 * the addExternal flag makes each new form external as well.
	 */
	protected void createXMLForms(String xmlPath, boolean addExternal) throws Exception {
		try {
			Document document = Functions.parseXML(xmlPath, null, false);
			XPath xp = XPath.newInstance(a.a(""));
			List<Element> list;

			list = xp.selectNodes(document);

			if (list != null) {
				for (Element element : list) {
					WFRForm form = new WFRXMLForm(this, db, element);
					addForm(form);

					if (addExternal) {
						this.setFormAsExternal(form);
					}
				}
			}
		} catch (Exception e) {
			logger.error("", code, Functions.handleUserErrorMessage(e, this.getResources()), e);
		}
	}

	public List<String> getExternalForms() {
		return this.externalForms;
	}

	/**
	 * Closes the pools of up to ten numbered sub-connections, then the main pool, then stops the
	 * flow job, and marks the system closed. Errors on each sub-connection are logged and the loop
	 * continues. Sub-connection pools are identified by the main pool id followed by the
	 * connection name, so nothing is closed for them before a pool has been created.
	 */
	public void close() {
		for (int i = 1; i <= 10; i++) {
			ComponentProperty componentProperty = ComponentProperty.getByDescription(a.a("")+i+a.a(""));

			if (componentProperty != null && getProperty(componentProperty).length() > 0) {
				try {
					String connectionName = getProperty(ComponentProperty.getByDescription(a.a("")+i+a.a("")));
					StringBuilder fileStr = new StringBuilder(getProperty(ComponentProperty.getByDescription(a.a("")+i+a.a(""))));

					WFREFile file = new WFREFile(fileStr);
					file.setName(connectionName);

					if (poolProperties != null) {
						DBPool.close(poolProperties.id + file.getName());
					}

				} catch (Exception e) {
					logger.error("",this.getCode(), e);
				}
			}
		}

		// Failures closing the main pool are ignored so that the flow job is still stopped.
		try {
			DBPool.close(poolProperties);
		} catch (Exception e) {
		}

		if (flowJob != null) {
			flowJob.killAll();
		}

		closed = true;
	}

	public abstract Map<String,List<WFRAction>> getAllActions();

	public abstract String getProperty(ComponentProperty componentProperty);

	/**
	 * Returns the access object of the current request's data connection, creating it on first
	 * use. It falls back to the default entry when there is no request, interface or data, or when
	 * the lookup throws.
	 */
	public WFRAccess getAccess() {
		WFRData data = null;
		HttpServletRequest request;

		String guid = a.a("");

		try {
			request = HTMLInterface.CURRENT_REQUEST.get();
			if (request != null) {

				HTMLInterface htmlInterface = (HTMLInterface) request.getAttribute(a.a(""));
				if (htmlInterface != null) {
					if (htmlInterface.getData() != null) {
						data = htmlInterface.getData();
						guid = data.getDataConnection();
						return getAccess(guid, data);
					}
				}
			}

		} catch (Exception e) {
			logger.error(e);
		}

		return this.access.get(a.a(""));
	}

	/**
	 * A blank GUID maps to the default key. Creation is checked again inside the lock, so two
	 * threads asking for the same new GUID create only one WFRAccess.
	 */
	private WFRAccess getAccess(String guid, WFRData data) throws Exception {
		if (guid == null || guid.trim().length() == 0) {
			guid = a.a("");
		}

		if (!access.containsKey(guid)) {
			synchronized (access) {
				if (!access.containsKey(guid)) {
					WFRAccess wfrAccess = new WFRAccess(this, data.connection());
					access.put(guid, wfrAccess);
					return wfrAccess;
				}
			}
		}

		return access.get(guid);
	}

	/**
	 * Reads the database-type section of the configuration. Both config and database are set in
	 * createConnection, so this is usable only after create() has reached that step.
	 */
	public String getConfig(String section) {
		return config.get(database, section);
	}

	/**
	 * Created once and reused. The random id names the main pool, and close() also uses it as the
	 * prefix for sub-connection pools. Each size property is applied only when set, and a
	 * non-numeric value throws NumberFormatException.
	 */
	private DBPool.DBPoolProperties getPoolProperties() {
		if (poolProperties == null) {
			poolProperties = new DBPool.DBPoolProperties();
			poolProperties.id = RandomGUID.newGUID();

			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.initialSize = Integer.parseInt(getAdvancedProperty(a.a("")));
			}

			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.maxActive = Integer.parseInt(getAdvancedProperty(a.a("")));
			}

			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.maxWait = Integer.parseInt(getAdvancedProperty(a.a("")));
			}

			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.minIdle = Integer.parseInt(getAdvancedProperty(a.a("")));
			}

			if (getAdvancedProperty(a.a("")).length() > 0) {
				poolProperties.maxIdle = Integer.parseInt(getAdvancedProperty(a.a("")));
			}
		}

		return poolProperties;
	}

	public DBConnection getNewDBConnection() throws Exception {
		return getNewDBConnection(this.db.getProperties().user, this.db.getProperties().password);
	}

	public WFRRuleJSSystemManager getJSManager() {
		return this.jsManager;
	}

	public List<String> getWebRules() {
		return webRules;
	}

	public boolean getExternalAccess() {
		return externalAccess;
	}

	public abstract void updateSubconection(Integer strSubConnection, String subConnectionDescription,
			WFREFile connectionFile, Boolean externConnection) throws Exception;

	public SystemSecurityProperties getSecurityProperties() {
		return this.securityProperties;
	}

	/**
	 * Opens the main connection first, because createSystemProperties and the sub-connection setup
	 * read through it. The capture host comes from configuration or, if that is empty, from the
	 * database server, and the port falls back to 9192 when the configured value is not an
	 * integer.
	 */
	private void createConnection() throws Exception {
		this.db = DBConnection.createConnection(file);
		this.createSystemProperties();

		this.db.createSubconnections(this);
		this.subConnectionsList = this.db.saveSubConnections(WFRConfig.systemsDir() + a.a("") + this.getCode() + a.a(""));

		this.config = WFRConfig.database();
		this.database = DBConnection.convert(this.file).getDBType();

		String ip = WFRConfig.config().get(a.a(""), a.a(""));
		String porta = WFRConfig.config().get(a.a(""), a.a(""));

		String host = ip.length() > 0 ? ip : this.db.getServer().trim();
		Integer port = 9192;

		try {
			port = new Integer(porta);
		} catch (Exception e) {
		}

		cap = new WFRDigitalCapture(host, port);
		this.metadata = this.db.getMetaData();
	}

	/**
	 * Runs the info query for at most one row and wraps the first column. Query errors are logged
	 * and give an empty result, as does an empty query.
	 */
	public String getInfoData(DBConnection db) throws Exception {
		if (SQLInfoData.length() > 0) {
			String info = "";

			try {
				ResultSet rs = null;

				try {
					rs = db.getResultSet(SQLInfoData, 1);
					if (rs.next()) {
						info = a.a("") + rs.getString(1) + a.a("");
					}
				} finally {
					DBConnection.close(rs);
				}
			} catch (Exception e) {
				logger.error("", code, a.a(""), e);
			}

			return info;
		}

		return "";
	}

	public Object getSystemConstant(DBConnection db, HTMLInterface htmlInterface, String code)
			throws Exception {
		return getSystemConstant(db, htmlInterface.getData(), htmlInterface.isDevelopmentMode(), code, null);
	}
	
	public DBMetadata getMetadata(){
		return this.metadata;
	}
	
	protected abstract WFRForm loadForm(DBConnection db, String guidOrCodeForm) throws Exception;

	protected void beforeCreate() throws Exception {
	}

	/**
	 * Logon without an HTML interface or request, sending any output to a discarded writer.
	 */
	public WFRData logon(String nomeUsuario, String senhaUsuario, String connectionName, boolean checkPassword,
			String sessionId, String remoteAddr) throws Exception {
		return logon(nomeUsuario, senhaUsuario, connectionName, checkPassword, sessionId, remoteAddr, false,
				new PrintWriter(new StringWriter()), null, null);
	}

	/**
	 * With a matched passport, the first action of the event names a rule whose boolean result
	 * decides the serial state. When it fails and a serial form exists, HTML to open that form is
	 * written and an info exception stops the logon. Without a passport the date-based check runs
	 * instead.
	 */
	private void checkSerial(WFRData data, PrintWriter out, HttpServletRequest request, boolean developmentVersion,
			HTMLInterface htmlInterface) throws Exception {
		if (freePassport) {
			List<WFRAction> actions = getActions(a.a(""));
			serialVerify = true;

			if (actions != null && !actions.isEmpty()) {
				WFRAction action = actions.get(0);
				String ruleName = action.getParam(a.a(""));

				try {
					WFRRuleClient client = new WFRRuleClient(this, data, out, request);
					WFRFormData _data = new WFRFormData();
					WFRRule rule = ruleManager.getRuleClass(ruleName, client, data.connection(), _data, developmentVersion);

					data.connection().startTransactionIfNecessary();
					serialVerify = rule.execute().getBoolean();
					data.connection().commitTransaction();
				} catch (Exception e) {
					logger.error("", code, a.a("") + ruleName + a.a(""), e);

					try {
						if (data != null) {
							data.connection().rollbackTransaction();
						}
					} catch (Exception e2) {
						logger.error("", code, a.a("") + ruleName + a.a(""), e2);
					}

					throw new WFRRuleException(ExceptionMessage.ERROR_RULE_EXECUTION_ON_SERIAL_CHECK, ruleName);
				}
			}

			if (!serialVerify && serialForm != null) {
				HTMLForm htmlForm = new HTMLForm(htmlInterface, this, serialForm.getCodeStr(), data, out, true, true, request);
				out.println("");
				out.println(htmlForm.getFormOpenCommand());
				out.println("");

				throw new WFRException(ExceptionMessage.INFO_SYSTEM_SERIAL_DEFINITION_TRY, getCode());
			}
		} else {
			checkSerial(data.connection());
		}
	}

	/**
	 * Builds the WFRData, checks the licence, authenticates the user and applies the address and
	 * group rules. It returns the data with the user set. On any failure the data is closed and
	 * the exception is rethrown, and all statements and result sets are closed in every case.
	 */
	public WFRData logon(String nomeUsuario, String senhaUsuario, String connectionName, boolean checkPassword,
			String sessionId, String remoteAddr, boolean developmentVersion, PrintWriter out,
			HttpServletRequest request, HTMLInterface htmlInterface) throws Exception {
		boolean isNumericGroup = true;

		WFRData data = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		PreparedStatement pss = null;
		ResultSet rss = null;

		try {
			// For database authentication a copy of the connection file with the user's
			// credentials is saved once per content digest in the temporary folder and reused
			// afterwards. The password check is skipped, since the database itself validates the
			// credentials.
			if (this.dbAuthentication) {
				data = new WFRData(this, htmlInterface, nomeUsuario, senhaUsuario, connectionName);
				checkPassword = false;

				WFREFile connectionFile = new WFREFile(file.getLocalFile());
				connectionFile.setParameter(config.get(database, a.a("")), nomeUsuario);
				connectionFile.setParameter(config.get(database, a.a("")), senhaUsuario);

				File f = new File(Functions.temporaryFolder() + File.separatorChar + a.a("") + File.separatorChar + connectionFile.caculateMemoryMD5() + a.a(""));

				if (!f.exists()) {
					connectionFile.saveAs(f);
				} else {
					connectionFile = new WFREFile(f);
				}

				data.setFile(connectionFile);
			} else {
				data = new WFRData(this, htmlInterface, connectionName);
			}

			checkSerial(data, out, request, developmentVersion, htmlInterface);

			Variant result = null;

			WFRAccessUser accessUser = null;

			boolean internal = Boolean.TRUE.booleanValue();

			// Only this branch skips the rule, the user table and the address checks, and it
			// assigns the shared default user.
			if (getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a("")) && nomeUsuario.equals(a.a("")) && senhaUsuario.equals(a.a(""))) {
				accessUser = WFRAccessUser.DEFAULT_USER;
			} else {
				if (senhaUsuario.indexOf(a.a("")) != -1 || nomeUsuario.indexOf(a.a("")) != -1) {
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_LOGON_INVALID_CHARACTERS);
				}

				if (nomeUsuario.length() == 0 || senhaUsuario.length() == 0) {
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, nomeUsuario, senhaUsuario);
				}

				// -1 means denied if a rule runs but its result is left unchanged.
				result = new Variant(Integer.valueOf(-1));

				defaultAuthentication = true;

				WFRRule rule = null;

				String authenticationRuleName = null;

				List<WFRAction> actions = getActions(a.a(""));
				if (actions != null && actions.size() > 0) {
					WFRAction action = actions.get(0);
					authenticationRuleName = action.getParam(a.a(""));
				}

				// Rule outcomes: a non-numeric result is taken as the login name, with the
				// password check skipped. 0 falls back to the user table. -1 denies access, -9
				// marks a root manager, and any other number is passed to getUser as the numeric
				// user argument.
				if (! authenticationRuleChecked && authenticationRuleName != null) {
					try {
						WFRRuleClient client = new WFRRuleClient(this, data, out, request);
						WFRFormData _data = new WFRFormData();

						rule = ruleManager.getRuleClass(authenticationRuleName, client, data.connection(), _data, developmentVersion);

						defaultAuthentication = false;

						data.connection().startTransactionIfNecessary();
						result = rule.execute(VariantPool.get(nomeUsuario), VariantPool.get(senhaUsuario));
						data.connection().commitTransaction();
					} catch (WFRCompileException e) {
						logger.error("", code,	a.a("") + authenticationRuleName + a.a(""), e);

						try {
							if (data != null) {
								data.connection().rollbackTransaction();
							}
						} catch (Exception e2) {
							logger.error("", code, a.a("") + authenticationRuleName + a.a(""), e2);
						}
						
						authenticationRuleChecked = false;
						
						throw e;
					} catch (Exception e) {
						logger.error("", code,	a.a("") + authenticationRuleName + a.a(""), e);
						
						try {
							if (data != null) {
								data.connection().rollbackTransaction();
							}
						} catch (Exception e2) {
							logger.error("", code, a.a("") + authenticationRuleName + a.a(""), e2);
						}
						
						// A failure while executing an obtained rule denies the logon. A failure
						// before the rule was obtained sets authenticationRuleChecked, so later
						// logons skip the rule and use the user table.
						if (rule != null) {
							throw new WFRUserNotLogged(e);
						}

						authenticationRuleChecked = true;
					}
				} 

				if (!Functions.isNumeric(result.getString())) {
					nomeUsuario = result.getString();
					checkPassword = false;
					defaultAuthentication = true;
				} else if (result.getLong() == 0L) {
					defaultAuthentication = true;
				}

				if (!defaultAuthentication) {
					if (result.getLong() == -1L) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, nomeUsuario, senhaUsuario, getDescription());
					}

					boolean isRootManager = false;

					if (result.getLong() == -9L) {
						isRootManager = true;
					}

					data.connection().setSession(getRealCode(), nomeUsuario, nomeUsuario, sessionId, remoteAddr);

					accessUser = getAccess(connectionName, data).getUser(nomeUsuario, data.connection(), result.getLong().intValue(), 'N',-1, new java.sql.Date((new Date()).getTime()), isRootManager);
				} else {
					ps = data.connection().getConnection().prepareStatement(a.a(""));
					ps.setString(1, nomeUsuario);

					rs = ps.executeQuery();
					if (!rs.next()) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, nomeUsuario, senhaUsuario);
					}

					// The stored hash is MD5 of one column value followed by the entered password,
					// compared with a second column.
					if (checkPassword && !(Functions.MD5AsString(rs.getString(a.a(""))+senhaUsuario).equals(rs.getString(a.a(""))))) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, nomeUsuario, senhaUsuario);
					}

					data.connection().setSession(getRealCode(), nomeUsuario, nomeUsuario, sessionId, remoteAddr);
					accessUser = getAccess(connectionName, data).getUser(nomeUsuario, data.connection());

					// Managers of this system skip the per-system access query. For others, a
					// missing row or a mismatched column value denies access.
					if (!accessUser.isManagerOf(this.getCode())) {
						pss = data.connection().getConnection().prepareStatement(a.a(""));
						pss.setInt(1, rs.getInt(a.a("")));
						pss.setString(2, getRealCode());

						rss = pss.executeQuery();
						if (!rss.next()) {
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, nomeUsuario, senhaUsuario, getDescription());
						} else {
							if (!rss.getString(a.a("")).equals("")) {
								throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED, nomeUsuario, senhaUsuario, getDescription());
							} else {
								isNumericGroup = rss.getString(a.a("")).equals("");
							}
						}
					}
				}

				internal = true;

				// An address matching the first configured list is external. Otherwise, when a
				// second list is configured, only addresses matching it stay internal. With both
				// lists empty every address is internal.
				List<String> ips = WFRConfig.config().getList(a.a(""), a.a(""));

				for (int i = 0; i < ips.size(); i++) {
					Pattern pattern = Pattern.compile(ips.get(i));
					Matcher matcher = pattern.matcher(remoteAddr);
					if (matcher.matches()) {
						internal = false;
						break;
					}
				}

				if (internal) {
					ips = WFRConfig.config().getList(a.a(""), a.a(""));

					if (ips.size() > 0) {
						internal = false;
					}

					for (int i = 0; i < ips.size(); i++) {
						Pattern pattern = Pattern.compile(ips.get(i));
						Matcher matcher = pattern.matcher(remoteAddr);
						if (matcher.matches()) {
							internal = true;
							break;
						}
					}
				}

				// Non-managers need at least one group. When the group check leaves isNumericGroup
				// false, only internal addresses may log on, and blocked addresses are rejected.
				if (!accessUser.isManagerOf(this.getCode())) {
					if (accessUser.getGroups().isEmpty()) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_GROUP_NOT_ASSOCIATED, nomeUsuario, senhaUsuario);
					} else {
						if (isNumericGroup || internal) {
							ips = WFRConfig.config().getList(a.a(""), a.a(""));

							boolean found = false;
							for (int i = 0; i < ips.size(); i++) {
								Pattern pattern = Pattern.compile(ips.get(i));
								Matcher matcher = pattern.matcher(remoteAddr);
								if (matcher.matches()) {
									found = true;
									break;
								}
							}

							if (found) {
								throw new WFRUserNotLogged(ExceptionMessage.ERROR_BLOCKED_IP, nomeUsuario, senhaUsuario);
							}
						} else {
							throw new WFRUserNotLogged(ExceptionMessage.ERROR_INTERNAL_ACCESS_ONLY, nomeUsuario, senhaUsuario);
						}
					}
				}

				accessUser.checkAccessPeriodExpiredAtLogon();

				accessUser.setInternal(internal);
			}
			
			data.setUser(accessUser);
		} catch (Exception e) {
			if (data != null) {
				data.close();
			}
			throw e;
		} finally {
			DBConnection.close(pss);
			DBConnection.close(ps);
			DBConnection.close(rs);
			DBConnection.close(rss);
		}

		return data;
	}

	public boolean importAllJSScripts() {
		return this.importAllJSScripts;
	}

	public WFRForm getSerialForm() {
		return this.serialForm;
	}

	public WebrunProperties getProperties() {
		return this.properties;
	}

	protected abstract List<WebrunProperties> createSystemDataTypes() throws Exception;

	protected abstract List<WebrunProperties> createSystemDataDictionary() throws Exception;

	public String getSQLEntityData() {
		return this.SQLEntityData;
	}

	public SystemAdvancedProperties getAdvancedProperties() {
		return this.systemAdvancedProperties;
	}

	public boolean isClosed() {
		return this.closed;
	}

	public boolean isDbAuthentication() {
		return this.dbAuthentication;
	}

	/**
	 * Removing before adding keeps a value that was present once from being listed twice. Both the
	 * code and the GUID are listed, because callers may check either.
	 */
	public synchronized void setFormAsExternal(WFRForm form) {
		externalForms.remove(form.getCodeStr());
		externalForms.remove(form.getGuid());
		externalForms.add(form.getCodeStr());
		externalForms.add(form.getGuid());
	}

	/**
	 * The first form registered under a code wins, and its GUID entry is added only together with
	 * the code entry.
	 */
	public void addForm(WFRForm form) {
		if (!forms.containsKey(form.getCodeStr())) {
			forms.put(form.getCodeStr(), form);
			formsByGuid.put(form.getGuid(), form);
		}
	}

	@Override
	public String toString() {
		return code;
	}

	public abstract List<WFRAction> getActions(String event);

	protected String database;

}
