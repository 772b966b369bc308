package wfr.database;

import java.io.File;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import wfr.com.WFRAccessUser;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

/**
 * The connection of a system (or of one of its sub-connections) to its database.
 * A pooled connection takes its JDBC connection from DBPool when it needs one and gives it back
 * at the end of each request (endWork), unless a transaction is open.
 * Outside a transaction each statement is committed as it runs.
 */
public class DBConnection implements Serializable {

  private static final long serialVersionUID = 4625370178317604617L;

  private static Logger logger = Logger.getLogger(DBConnection.class);

  private static AtomicInteger connectionCount = new AtomicInteger();

  private static final Pattern SERVER_PATTERN = Pattern.compile("//(\\[[^\\]]*\\]|[^:/;?]+)|@([^:/;?]+)");

  /**
   * Where and how to connect, and what the database needs in the SQL the system writes.
   * createConnection(WFREFile) fills it from the section of the database type in WFRConfig.database().
   */
  public static class DBConnectionProperties implements Cloneable, Serializable {
    private static final long serialVersionUID = -1785950203981002493L;
    public String dbType = "";
    public String driver = "";
    public String url = "";
    public String user = "";
    public String password = "";
    /** JNDI name of a data source of the container to take connections from, instead of url */
    public String dataSource = "";
    public String server = "";
    /** rows read for each page of the result sets of forms */
    public int pageSize = 100;
    /** milliseconds after which a query of a form is cancelled, 0 for none */
    public int timeout = 0;
    /** most rows a query of a form reads, -1 for no limit */
    public int maxRows = -1;
    public String modify4MetaData = "";
    public String append4MetaData = "";
    public String insert4MeataData = "";
    public String addCondition4MeataData = "";
    public boolean removeOrderBy4MeataData = false;
    /** parts of the error messages of the database when a primary key is repeated */
    public List<String> exceptionPrimaryKey = null;
    /** parts of the error messages of the database when a foreign key fails */
    public List<String> exceptionForeignKey = null;
    /** query that takes the next value of a generator, whose name stands in it as {generator} */
    public String genIDSQL = "";
    /** statement run by setSession with the system code, user name, login, session id and remote address */
    public String sessionSQL = "";
    public boolean removeNonAsciiCharsOnTextSearch = false;

    @Override
    public DBConnectionProperties clone() {
      try {
        return (DBConnectionProperties) super.clone();
      } catch (CloneNotSupportedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private DBConnectionProperties properties;
  private transient DBPool.DBPoolProperties poolProperties;
  private transient Connection connection;
  private boolean shared = false;
  private int transactions = 0;
  private int works = 0;
  private boolean openCursorOnNewPage = false;
  private int maxPages = 0;
  private WFRAccessUser accessUser;
  private String sessionID = "";
  private int connectionID = connectionCount.incrementAndGet();
  private String connectionGUID = RandomGUID.newGUID();
  private DBMetadata metadata;
  private Map<String, DBConnection> subconnections = new HashMap<String, DBConnection>();
  private Map<String, WFREFile> subconnectionFiles = new HashMap<String, WFREFile>();

  /**
   * A connection of its own, opened on first use
   */
  public DBConnection(DBConnectionProperties properties) {
    this.properties = properties;
  }

  /**
   * A connection taken from the pool of poolProperties
   */
  public DBConnection(DBConnectionProperties properties, DBPool.DBPoolProperties poolProperties) {
    this.properties = properties;
    this.poolProperties = poolProperties;
  }

  /**
   * Connection to the database described by a system's (or sub-connection's) file: the section of its
   * database type in WFRConfig.database() gives the driver, the URL (with the file's parameters in braces),
   * the names of the file's parameters holding the user and the password, and the settings of
   * DBConnectionProperties.
   */
  public static DBConnection createConnection(WFREFile file) throws Exception {
    return new DBConnection(readProperties(convert(file)));
  }

  private static DBConnectionProperties readProperties(WFREFile file) throws Exception {
    Config config = WFRConfig.database();
    String type = file.getDBType();
    DBConnectionProperties p = new DBConnectionProperties();
    p.dbType = type;
    p.driver = config.get(type, "driver");
    p.url = config.get(type, "url");
    Object[] keys = file.getKeys();
    for (int i = 0; i < keys.length; i++) {
      p.url = p.url.replace("{" + keys[i] + "}", file.getParameter(keys[i].toString()));
    }
    p.user = file.getParameter(config.get(type, "user"));
    p.password = file.getParameter(config.get(type, "password"));
    p.dataSource = file.getParameter(config.get(type, "datasource"));
    p.server = file.getParameter(config.get(type, "server"));
    p.pageSize = config.getInt(type, "pagesize", p.pageSize);
    p.timeout = config.getInt(type, "timeout", p.timeout);
    p.maxRows = config.getInt(type, "maxrows", p.maxRows);
    p.modify4MetaData = config.get(type, "modify4metadata");
    p.append4MetaData = config.get(type, "append4metadata");
    p.insert4MeataData = config.get(type, "insert4metadata");
    p.addCondition4MeataData = config.get(type, "addcondition4metadata");
    p.removeOrderBy4MeataData = config.getBoolean(type, "removeorderby4metadata");
    p.exceptionPrimaryKey = config.getList(type, "exceptionprimarykey");
    p.exceptionForeignKey = config.getList(type, "exceptionforeignkey");
    p.genIDSQL = config.get(type, "genid");
    p.sessionSQL = config.get(type, "session");
    p.removeNonAsciiCharsOnTextSearch = config.getBoolean(type, "removenonascii");
    return p;
  }

  /**
   * @return a copy of the file whose database type is the one the database configuration names for
   *         its type (older files name the same database otherwise), or the file itself
   */
  public static WFREFile convert(WFREFile file) throws Exception {
    String type = WFRConfig.database().get(file.getDBType(), "type");
    if (type.length() == 0 || type.equals(file.getDBType())) {
      return file;
    }
    WFREFile converted = (WFREFile) file.clone();
    converted.setDBType(type);
    return converted;
  }

  public static DataSource getDataSource(String name) throws Exception {
    InitialContext context = new InitialContext();
    try {
      return (DataSource) context.lookup(name);
    } finally {
      context.close();
    }
  }

  public DBConnectionProperties getProperties() {
    return properties;
  }

  public boolean isPooled() {
    return poolProperties != null;
  }

  /**
   * @return the JDBC connection, opened (or taken from the pool) if there is none now
   */
  public Connection getConnection() throws SQLException {
    if (connection == null) {
      try {
        if (isPooled()) {
          connection = DBPool.getConnection(properties, poolProperties);
        } else if (properties.dataSource != null && properties.dataSource.length() > 0) {
          connection = getDataSource(properties.dataSource).getConnection();
        } else {
          if (properties.driver != null && properties.driver.length() > 0) {
            Class.forName(properties.driver);
          }
          if (properties.user != null && properties.user.length() > 0) {
            connection = DriverManager.getConnection(properties.url, properties.user, properties.password);
          } else {
            connection = DriverManager.getConnection(properties.url);
          }
        }
      } catch (SQLException e) {
        throw e;
      } catch (Exception e) {
        throw new SQLException(e.getMessage(), e);
      }
      connection.setAutoCommit(transactions == 0);
    }
    return connection;
  }

  /**
   * @return the DBMetadata of the database this connection is on
   */
  public DBMetadata getMetaData() throws SQLException {
    if (metadata == null) {
      String url = properties.url.toLowerCase();
      String type = (properties.dbType + " " + properties.driver).toLowerCase();
      if (url.startsWith("jdbc:postgresql") || type.contains("postgre")) {
        metadata = new DBPostgreSQLMetadata();
      } else if (url.startsWith("jdbc:oracle") || type.contains("oracle")) {
        metadata = new DBOracleMetadata();
      } else if (url.startsWith("jdbc:interbase") || url.startsWith("jdbc:firebirdsql") || type.contains("interbase")
          || type.contains("firebird")) {
        metadata = new DBInterbaseMetadata();
      } else if (url.startsWith("jdbc:sqlserver") || url.startsWith("jdbc:jtds") || type.contains("sqlserver")
          || type.contains("mssql")) {
        metadata = new DBMSSQLMetadata();
      } else {
        throw new SQLException(properties.dbType + " " + properties.driver);
      }
      metadata.setConnection(this);
    }
    return metadata;
  }

  /**
   * @return the database type, which also names the files and classes the system has for it
   */
  public String getDriverName() {
    return properties.dbType;
  }

  /**
   * @return the host of the database server
   */
  public String getServer() {
    if (properties.server != null && properties.server.length() > 0) {
      return properties.server;
    }
    Matcher m = SERVER_PATTERN.matcher(properties.url);
    if (m.find()) {
      return m.group(1) != null ? m.group(1) : m.group(2);
    }
    return "";
  }

  public String getModify4MetaData() {
    return properties.modify4MetaData;
  }

  public String getAppend4MetaData() {
    return properties.append4MetaData;
  }

  public String getInsert4MeataData() {
    return properties.insert4MeataData;
  }

  public List<String> getExceptionPrimaryKey() {
    return properties.exceptionPrimaryKey;
  }

  public List<String> getExceptionForeignKey() {
    return properties.exceptionForeignKey;
  }

  public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
    this.openCursorOnNewPage = openCursorOnNewPage;
  }

  public void setMaxPages(int maxPages) {
    this.maxPages = maxPages;
  }

  public WFRAccessUser getAccessUser() {
    return accessUser;
  }

  public void setAccessUser(WFRAccessUser accessUser) {
    this.accessUser = accessUser;
  }

  public int getConnectionID() {
    return connectionID;
  }

  public String getConnectionGUID() {
    return connectionGUID;
  }

  public String getSessionID() {
    return sessionID;
  }

  /**
   * Records the session of the user on this connection and tells it to the database where its
   * configuration has a statement for it.
   */
  public void setSession(String systemCode, String userName, String login, String sessionID, String remoteAddress)
      throws SQLException {
    this.sessionID = sessionID;
    if (properties.sessionSQL != null && properties.sessionSQL.length() > 0) {
      PreparedStatement st = getPreparedStatement(properties.sessionSQL);
      try {
        Functions.setParams(st, Arrays.asList(systemCode, userName, login, sessionID, remoteAddress));
        execStatement(st);
      } finally {
        close(st);
      }
    }
  }

  /* ------------------------------------------------------------------ new connections */

  /**
   * @return a new connection to the same database, as the same user
   */
  public DBConnection getNewDBConnection() throws Exception {
    return getNewDBConnection(false, poolProperties, false, properties.user, properties.password);
  }

  /**
   * @param newConnection a connection of its own, out of any pool
   * @param poolProperties the pool to take it from (a pool for each user other than this connection's)
   * @param sharedConnection the new one works on this one's JDBC connection
   */
  public DBConnection getNewDBConnection(boolean newConnection, DBPool.DBPoolProperties poolProperties,
      boolean sharedConnection, String user, String password) throws Exception {
    DBConnectionProperties p = properties.clone();
    p.user = user;
    p.password = password;
    DBConnection db;
    if (sharedConnection) {
      db = new DBConnection(p);
      db.connection = getConnection();
      db.shared = true;
    } else if (newConnection || poolProperties == null) {
      db = new DBConnection(p);
    } else {
      DBPool.DBPoolProperties pool = (DBPool.DBPoolProperties) poolProperties.clone();
      if (!Functions.objectEquals(user, properties.user)) {
        pool.id = poolProperties.id + user;
      }
      db = new DBConnection(p, pool);
    }
    db.openCursorOnNewPage = openCursorOnNewPage;
    db.maxPages = maxPages;
    return db;
  }

  /**
   * Opens a connection for each sub-connection file of the system; a pooled connection takes them from a
   * pool of each sub-connection.
   */
  public void createSubconnections(WFRSystem system) throws Exception {
    closeSubconnections();
    Map<String, WFREFile> files = system.getFile().getConnections();
    for (String name : files.keySet()) {
      WFREFile file = files.get(name);
      DBConnectionProperties p = readProperties(convert(file));
      DBConnection db;
      if (isPooled()) {
        DBPool.DBPoolProperties pool = (DBPool.DBPoolProperties) poolProperties.clone();
        pool.id = poolProperties.id + file.getName();
        db = new DBConnection(p, pool);
      } else {
        db = new DBConnection(p);
      }
      db.accessUser = accessUser;
      subconnections.put(name, db);
      subconnectionFiles.put(name, file);
    }
  }

  /**
   * Writes the files of the sub-connections into folder
   * @return the names of the sub-connections, separated by commas
   */
  public String saveSubConnections(String folder) throws Exception {
    List<String> names = new ArrayList<String>(subconnectionFiles.keySet());
    Collections.sort(names);
    StringBuilder list = new StringBuilder();
    for (String name : names) {
      WFREFile file = subconnectionFiles.get(name);
      File dest = new File(folder, file.getFile());
      dest.getParentFile().mkdirs();
      file.saveOtherCopy(dest);
      if (list.length() > 0) {
        list.append(',');
      }
      list.append(name);
    }
    return list.toString();
  }

  /**
   * @return the sub-connection of that name, or this connection when there is none
   */
  public DBConnection getDBConnection(String name) {
    if (name != null && subconnections.containsKey(name)) {
      return subconnections.get(name);
    }
    return this;
  }

  private void closeSubconnections() {
    for (DBConnection db : subconnections.values()) {
      db.closeConnection();
    }
    subconnections.clear();
    subconnectionFiles.clear();
  }

  /* ------------------------------------------------------------------ queries */

  public Statement getStatement() throws SQLException {
    return getConnection().createStatement();
  }

  public PreparedStatement getPreparedStatement(String SQL) throws SQLException {
    return getConnection().prepareStatement(SQL);
  }

  public ResultSet getResultSet(String SQL) throws SQLException {
    return getResultSet(SQL, 0);
  }

  /**
   * @param maxRows most rows to read, 0 for all
   */
  public ResultSet getResultSet(String SQL, int maxRows) throws SQLException {
    return getResultSet(SQL, Collections.emptyList(), maxRows);
  }

  public ResultSet getResultSet(String SQL, List<?> params) throws SQLException {
    return getResultSet(SQL, params, 0);
  }

  public ResultSet getResultSet(PreparedSQL SQL) throws SQLException {
    return getResultSet(SQL.getSQL(), SQL.getValues());
  }

  private ResultSet getResultSet(String SQL, List<?> params, int maxRows) throws SQLException {
    PreparedStatement st = getConnection().prepareStatement(SQL, ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY);
    try {
      st.setMaxRows(maxRows);
      Functions.setParams(st, params);
      return st.executeQuery();
    } catch (SQLException e) {
      close(st);
      throw e;
    }
  }

  /**
   * @return the rows of SQL, whose ? take values in order
   */
  public ResultSet getResultSetParameterized(String SQL, Object... values) throws SQLException {
    return getResultSet(SQL, Arrays.asList(values));
  }

  /**
   * @return a result set of no rows that tells the columns of SQL
   */
  public ResultSet getResultSet4Metadata(String SQL) throws SQLException {
    return getResultSet(WFRData.modifySQL(SQL, this));
  }

  /**
   * @return the rows of SQL read a page at a time, which a form can change and insert into
   */
  public CachedResultSet getResultSet2(String SQL) throws Exception {
    return getResultSet2(SQL, new ArrayList<Object>());
  }

  public CachedResultSet getResultSet2(PreparedSQL SQL) throws Exception {
    return getResultSet2(SQL.getSQL(), SQL.getValues());
  }

  public CachedResultSet getResultSet2(String SQL, List<?> params) throws Exception {
    CachedResultSet rs = new CachedResultSet(SQL, new ArrayList<Object>(params), this, properties.pageSize,
        properties.timeout, properties.maxRows);
    if (openCursorOnNewPage) {
      rs.setOpenCursorOnNewPage(true);
    }
    rs.setMaxPages(maxPages);
    rs.open();
    return rs;
  }

  /**
   * @return the result set read again from the start
   */
  public CachedResultSet refreshResultSet(WFRResultSet rs) throws Exception {
    return getResultSet2(rs.getSQL(), rs.getParams());
  }

  /**
   * Runs SQL, a statement that returns no rows
   */
  public void executeQuery(String SQL) throws SQLException {
    Statement st = getStatement();
    try {
      st.execute(SQL);
      commit();
    } finally {
      close(st);
    }
  }

  public void execStatement(PreparedStatement st) throws SQLException {
    st.execute();
    commit();
  }

  public void execStatement(CallableStatement st) throws SQLException {
    st.execute();
    commit();
  }

  /**
   * @return the rows the procedure hands back, null when it hands back none
   */
  public ResultSet execQueryStatement(CallableStatement st) throws SQLException {
    ResultSet rs = st.execute() ? st.getResultSet() : null;
    commit();
    return rs;
  }

  /**
   * Runs an INSERT whose values come from the form data
   * @return the value the database gave autoincField, null when there is none
   */
  public Object execInsertStatement(String SQL, String table, String autoincField, WFRFormData data,
      StringBuffer logSQL) throws SQLException {
    PreparedStatement st = prepareInsert(SQL, autoincField);
    try {
      data.setParams(st, logSQL);
      return execInsert(st, autoincField);
    } finally {
      close(st);
    }
  }

  /**
   * Runs an INSERT whose ? take params in order
   * @return the value the database gave autoincField, null when there is none
   */
  public Object execInsertStatement(String SQL, String table, String autoincField, List<?> params,
      StringBuffer logSQL) throws SQLException {
    PreparedStatement st = prepareInsert(SQL, autoincField);
    try {
      if (logSQL != null) {
        Functions.setParams(st, params, logSQL);
      } else {
        Functions.setParams(st, params);
      }
      return execInsert(st, autoincField);
    } finally {
      close(st);
    }
  }

  private PreparedStatement prepareInsert(String SQL, String autoincField) throws SQLException {
    if (autoincField != null) {
      return getConnection().prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
    }
    return getConnection().prepareStatement(SQL);
  }

  private Object execInsert(PreparedStatement st, String autoincField) throws SQLException {
    st.executeUpdate();
    Object key = null;
    if (autoincField != null) {
      ResultSet keys = st.getGeneratedKeys();
      try {
        if (keys.next()) {
          key = keys.getMetaData().getColumnCount() > 1 ? keys.getObject(autoincField) : keys.getObject(1);
        }
      } finally {
        close(keys);
      }
    }
    commit();
    return key;
  }

  /**
   * @return the next value of the generator (named after an '@'), or the next of field in table where the
   *         database has no query for generators
   */
  public String getGenID(String generator, String field, String table) throws SQLException {
    if (generator.startsWith("@")) {
      generator = generator.substring(1);
    }
    if (properties.genIDSQL != null && properties.genIDSQL.length() > 0 && generator.length() > 0) {
      ResultSet rs = getResultSet(properties.genIDSQL.replace("{generator}", generator));
      try {
        rs.next();
        return rs.getString(1);
      } finally {
        close(rs);
      }
    }
    return String.valueOf(getSelectMax(field, table));
  }

  /**
   * @return the highest value of field in table plus one (1 for an empty table)
   */
  public int getSelectMax(String field, String table) throws SQLException {
    ResultSet rs = getResultSet("SELECT MAX(" + field + ") FROM " + table);
    try {
      return rs.next() ? rs.getInt(1) + 1 : 1;
    } finally {
      close(rs);
    }
  }

  public boolean hasData(ResultSet rs) {
    return resultSetHasData(rs);
  }

  public static boolean resultSetHasData(ResultSet rs) {
    return DBMSSQLMetadata.hasData(rs);
  }

  /* ------------------------------------------------------------------ transactions */

  /**
   * Opens a transaction, or a transaction inside the one open: only the commit of the outermost commits
   */
  public void startTransaction() throws SQLException {
    if (transactions == 0) {
      getConnection().setAutoCommit(false);
    }
    transactions++;
  }

  /**
   * Opens a transaction when the JDBC connection is in none (whatever was counted before), else joins
   * the one open
   */
  public void startTransactionIfNecessary() throws SQLException {
    if (getConnection().getAutoCommit()) {
      transactions = 0;
    }
    startTransaction();
  }

  public void commitTransaction() throws SQLException {
    if (transactions > 0 && --transactions == 0) {
      getConnection().commit();
      getConnection().setAutoCommit(true);
    }
  }

  /**
   * Undoes all that was done since the outermost transaction started
   */
  public void rollbackTransaction() throws SQLException {
    if (connection != null && !connection.getAutoCommit()) {
      connection.rollback();
      connection.setAutoCommit(true);
    }
    transactions = 0;
  }

  /**
   * Commits what was done, unless a transaction is open: then its commit does
   */
  public void commit() throws SQLException {
    if (transactions == 0 && !getConnection().getAutoCommit()) {
      getConnection().commit();
    }
  }

  /* ------------------------------------------------------------------ requests and closing */

  public void beginWork(HttpServletRequest request) {
    works++;
  }

  /**
   * At the end of the last request working on it, a pooled connection gives its JDBC connection back to the
   * pool, unless a transaction is open
   */
  public void endWork(HttpServletRequest request) {
    if (works > 0) {
      works--;
    }
    if (works == 0 && isPooled() && transactions == 0) {
      releaseConnection();
    }
    for (DBConnection db : subconnections.values()) {
      db.endWork(request);
    }
  }

  private void releaseConnection() {
    if (connection != null && !shared) {
      closeObject(connection);
    }
    connection = null;
  }

  /**
   * Closes the connection and its sub-connections, undoing a transaction left open
   */
  public void closeConnection() {
    try {
      if (transactions > 0) {
        rollbackTransaction();
      }
    } catch (Exception e) {
      logger.error("", "", e);
    }
    transactions = 0;
    releaseConnection();
    closeSubconnections();
  }

  /**
   * Closes rs while no other thread works on this connection
   */
  public synchronized void syncClose(ResultSet rs) {
    close(rs);
  }

  /**
   * Closes a result set, with the statement that made it
   */
  public static void close(ResultSet rs) {
    if (rs != null) {
      Statement st = null;
      try {
        st = rs.getStatement();
      } catch (Exception e) {
        // result sets of no statement
      }
      closeObject(rs);
      if (st != null) {
        closeObject(st);
      }
    }
  }

  public static void close(ResultSet rs1, ResultSet rs2) {
    close(rs1);
    close(rs2);
  }

  public static void close(ResultSet rs1, ResultSet rs2, ResultSet rs3) {
    close(rs1);
    close(rs2);
    close(rs3);
  }

  public static void close(Statement st) {
    closeObject(st);
  }

  public static void close(PreparedStatement st) {
    closeObject(st);
  }

  public static void close(CallableStatement st) {
    closeObject(st);
  }

  /**
   * Closes a result set, statement, JDBC connection or DBConnection, ignoring errors
   */
  public static void closeObject(Object obj) {
    try {
      if (obj instanceof ResultSet) {
        ((ResultSet) obj).close();
      } else if (obj instanceof Statement) {
        ((Statement) obj).close();
      } else if (obj instanceof Connection) {
        ((Connection) obj).close();
      } else if (obj instanceof DBConnection) {
        ((DBConnection) obj).closeConnection();
      }
    } catch (Exception e) {
      logger.error("", "", e);
    }
  }
}
