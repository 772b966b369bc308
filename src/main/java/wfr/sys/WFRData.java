/*
 * Runs form queries on a per-instance DBConnection and keeps the open result sets in registries
 * keyed by form code, by component code and by the result set itself. It also builds INSERT,
 * UPDATE and DELETE statements from values posted in a request. Query text is changed by string
 * splicing: system tokens are replaced, search criteria become conditions whose bound values are
 * collected in placeholder order, and queries are re-run with a new ordering text. Edits flow from
 * checkFields into a WFRFormData, then through triggers and rules, then into SQL from getUpdateSQL
 * or getInsertSQL, with checkCompetition checking a version column before writes and
 * checkException mapping key violations to messages. Binary columns are held in two BinaryData
 * buffers, original and new, until they are written or rolled back. close runs last: it closes
 * every registered result set and then the connection.
 */
package wfr.sys;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Each instance owns one main DBConnection and the registries of the result sets opened through
 * it, so it has to be closed once its screen work ends.
 */
public class WFRData implements Serializable, ResultSetModes {
    /**
     * The SEARCH_TYPE_* codes are the values of Criteria.CriteriaItem.type that doOperator
     * switches on; each one picks a comparison sign, optional upper-case wrapping, text placed
     * around the value placeholder, or date or number parsing of the value.
     */
    public static final int SEARCH_TYPE_GREATER_NUMERIC_NEW = 18;
    /**
     * Registry of result sets opened for components, keyed by component code string;
     * setObjectResultSet fills it, and closeObjectResultSet, closeFormResultSet and close empty
     * it.
     */
    private Map<String, ResultSetProperties> objectProperties;
    public static final int SEARCH_TYPE_LOWER_NUMERIC_NEW = 19;
    /**
     * Main connection, created in every constructor; connections for other data sources are
     * obtained from it by name, and close shuts it last.
     */
    private DBConnection db;
    public static final int SEARCH_TYPE_EQUAL_NUMERIC = 15;
    /**
     * Set once in the constructor by comparing a system configuration value; when true, the
     * case-insensitive and pattern searches wrap the column in the database's upper function and
     * upper-case the value.
     */
    private boolean databaseIsCaseSensitive;
    /**
     * Set by close so that closeFormResultSet ignores the session attribute that would otherwise
     * keep a form's result set open.
     */
    private boolean isClosing = false;
    public static final int SEARCH_TYPE_LOWER_OR_EQUAL_DATE = 14;
    public static final int SEARCH_TYPE_EQUAL_CASE_SENSITIVE = 5;
    public static final int SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW = 20;
    public static final int SEARCH_TYPE_LIKE_FULL = 2;
    public static final int SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW = 21;
    /**
     * Copy of a binary column's value from before the first staged write of the current edit,
     * keyed by column name, a separator and form code; rollBackImages writes it back.
     */
    private BinaryData originalData;
    public static final int SEARCH_TYPE_GREATER_DATE = 11;
    public static final int SEARCH_TYPE_EQUAL_DATE = 10;
    public static final int SEARCH_TYPE_LIKE_PRE = 4;
    private WFRSystem sys;
    private WFRAccessUser user;
    private HTMLInterface htmlInterface;
    public static final int SEARCH_TYPE_LOWER = 7;
    /**
     * Per-column strings stored by setCachedValue under column name, separator and form code;
     * closeFormResultSet also removes entries keyed by component code.
     */
    private HashMap cache;
    /**
     * A rule result whose text equals this constant cancels the statement in doUpdate, doDelete
     * and doInclude, and a sub-form code equal to it is not followed on close.
     */
    private static final String CANCELPOST = "";
    /**
     * Data-connection name kept by the constructors that take one; the other constructors leave it
     * at its initial value. getDataConnection returns it.
     */
    private String dataConnection;
    public static final int SEARCH_TYPE_GREATER = 6;
    public static final int SEARCH_TYPE_LOWER_DATE = 12;
    /**
     * Reverse index from a registered result set to its properties; createResultSetProperties
     * keeps it in step with formProperties and objectProperties, so isBrowse, isInEdit and
     * isInInsert can start from a bare ResultSet.
     */
    private Map<ResultSet, ResultSetProperties> resultSetPropertiesByRs;
    private static final long serialVersionUID = 2071112251852839067L;
    /**
     * Binary values staged by writeBytesToStream, writeFileToStream and writeDigitalToStream;
     * checkFields and doUpdateStream consume them and clear the entry after use.
     */
    private BinaryData newData;
    public static final int SEARCH_TYPE_GREATER_OR_EQUAL = 8;
    public static final int SEARCH_TYPE_EQUAL_NUMERIC_NEW = 17;
    public static final int SEARCH_TYPE_LOWER_OR_EQUAL = 9;
    private WFREFile file;
    /**
     * Compiled once in the static block with DOTALL; getMainTable keeps only its first match
     * inside the word it extracted.
     */
    private static final Pattern TABLE_NAME_PATTERN;
    public static final int SEARCH_TYPE_LIKE_POS = 3;
    private static Logger logger;
    public static final int SEARCH_TYPE_EQUAL_CASE_INSENSITIVE = 1;
    public static final int SEARCH_TYPE_GREATER_OR_EQUAL_DATE = 13;
    public static final int SEARCH_TYPE_EQUAL_OLD_NUMERIC = 16;
    /**
     * Registry of form result sets keyed by form code string; once a code is present,
     * getFormResultSet returns the stored set instead of running the query again.
     */
    private Map<String, ResultSetProperties> formProperties = new TreeMap<String, ResultSetProperties>();

    /**
     * Replaces fixed tokens in the SQL with the current user's code, the login wrapped in fixed
     * text and the root-manager flag, and always with the system's real code; with no user set,
     * only the system token is replaced. replaceAll reads each token as a regular expression.
     */
    public String parseSystemParams(String string) {
        String modfieldedSql = string;
        if (user != null) {
            modfieldedSql = modfieldedSql.replaceAll(a.a(""), user.getCode() + "");
            modfieldedSql = modfieldedSql.replaceAll(a.a(""), a.a("") + user.getLogin() + a.a(""));
            modfieldedSql = modfieldedSql.replaceAll(a.a(""), user.isRootManager() + "");
        }

        modfieldedSql = modfieldedSql.replaceAll(a.a(""), a.a("") + sys.getRealCode() + a.a(""));

        return modfieldedSql;
    }

    /**
     * Opens a metadata-only result set for the table, reads every column name in order,
     * upper-cased when asked, and closes the result set in the finally block whether or not
     * reading fails.
     */
    public static List<String> getAllFields(String table, DBConnection db, boolean isUpperCase) throws Exception {

        List result = new ArrayListCI();

        String SQL = a.a("") + table;

        //Abre um ResultSet de Pesquisa de Campos
        ResultSet rs = null;
        try {
            rs = db.getResultSet4Metadata(SQL);
            //Adiciona todos os campos na lista de retorno
            ResultSetMetaData metadata = rs.getMetaData();
            int cols = metadata.getColumnCount();
            for (int i = 1; i <= cols; ++i) {
                if (isUpperCase) {
                    result.add(metadata.getColumnName(i).toUpperCase());
                } else {
                    result.add(metadata.getColumnName(i));
                }
            }
        } finally {
            DBConnection.close(rs);
        }
        return result;
    }

    /**
     * True when the text contains any list entry as a substring; null text gives false.
     * checkException uses it to match a driver error message against the key-violation fragments
     * the connection supplies.
     */
    private boolean containsString(List<String> a2, String string) {
        if (string != null)
            for (Iterator iterator = a2.iterator(); iterator.hasNext(); ) {
                String string2 = (String) iterator.next();
                if (string.contains(string2))
                    return true;
            }
        return false;
    }

    /**
     * Loads lazily: the first call for a form code runs the form's SQL on the form's data source,
     * moves to the first row and registers the set, and later calls return the registered set
     * without running it again. A form with empty SQL returns null and registers nothing, so the
     * next call tries again.
     */
    public ResultSet getFormResultSet(String string, HttpServletRequest request) throws Exception {
        ResultSet result = null;
        if (!formProperties.containsKey(string)) {
            WFRForm form = sys.getForm(string, db);
            if (form.getSQL().length() > 0) {
                String SQL = form.getSQL();
                SQL = parseSystemParams(SQL);
                // Depending on this form property, a fixed extra condition is added before the
                // query runs.
                if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("")) {
                    SQL = addSQLCondition(SQL, a.a(""));
                }
                DBConnection _db = db.getDBConnection(form.getProperty(ComponentProperty.FONTEDEDADOS));
                result = _db.getResultSet2(new PreparedSQL(SQL, this, request));
                // The cursor is moved to the first row before registration, so the returned set is
                // already positioned.
                result.next();
                createFormResultSetProperties(string, result);
            }
        } else {
            result = ((ResultSetProperties) formProperties.get(string)).getResultSet();
        }
        return result;
    }

    /**
     * Collects the names of colon-prefixed parameters outside single-quoted text. A colon outside
     * quotes opens a name, and the characters after it are appended until one found in breakChars
     * closes it; each single quote flips the quoted flag. In x = ':a' the quote before the colon
     * has set quoted, so no name is collected.
     */
    public static List<String> getParams(String SQL) {
        SQL = (new StringBuilder(String.valueOf(SQL))).append(a.a("")).toString();
        String breakChars = a.a("");
        List result = new ArrayList();
        boolean quoted = false;
        boolean params = false;
        String paramName = "";
        for (int i = 0; i < SQL.length(); i++) {
            char c = SQL.charAt(i);
            if (params) {
                if (breakChars.indexOf(c) >= 0) {
                    params = false;
                    result.add(paramName);
                    paramName = "";
                } else {
                    paramName = String.valueOf(paramName) + c;
                }
            }
            if (c == '\'')
                quoted = !quoted;
            // Each colon outside quotes starts a fresh name and drops any partial name that a
            // break character has not yet closed.
            if (!quoted && c == ':') {
                paramName = "";
                params = true;
            }
        }

        // A name still open when the text ends is kept even though no break character closed it.
        if (paramName.length() > 0)
            result.add(paramName);
        return result;
    }

    public ResultSetProperties getResultSetProperties(ResultSet rs) {
        return (ResultSetProperties) resultSetPropertiesByRs.get(rs);
    }

    /**
     * Splices a condition into SQL. If the text contains a certain token, three replaceAll calls
     * put the condition in its place; otherwise the SQL is split at the first pattern match, with
     * the match and everything after it as the tail, and the condition goes between head and tail,
     * using a fixed tail when nothing matched. addSQLCondition and search repeat this logic.
     */
    public static String addCondition(String condition, String originalSQL) {
        String SQL = originalSQL;
        if (SQL.indexOf(a.a("")) >= 0) {
            SQL = SQL.replaceAll(a.a(""), (new StringBuilder(String.valueOf(a.a("")))).append(condition).append(a.a("")).toString());
            SQL = SQL.replaceAll(a.a(""), (new StringBuilder(String.valueOf(a.a("")))).append(condition).append(a.a("")).toString());
            SQL = SQL.replaceAll(a.a(""), a.a(""));
        } else {
            Pattern p = Pattern.compile(a.a(""));
            // The pattern runs on an upper-cased copy, so it only needs upper-case letters, and
            // the match offset is then applied to the original text.
            Matcher m = p.matcher(SQL.toUpperCase());
            String restSQL = "";
            if (m.find()) {
                restSQL = SQL.substring(m.start());
                SQL = SQL.substring(0, m.start());
            }
            if (restSQL.length() == 0)
                restSQL = a.a("");
            SQL = (new StringBuilder(String.valueOf(SQL))).append(a.a("")).append(a.a("")).append(condition).append(a.a("")).append(a.a("")).append(restSQL).toString();
        }
        return SQL;
    }

    public ResultSetProperties getFormResultSetProperties(String string) {
        return (ResultSetProperties) formProperties.get(string);
    }

    /**
     * Builds the registries and binary buffers, reads the case-sensitivity flag, opens a
     * connection for the given data source and sysGen, and then lets that connection create its
     * sub-connections from the system.
     */
    public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dataSource, String sysGen) throws Exception {
        resultSetPropertiesByRs = new HashMap();
        objectProperties = new TreeMap<String, ResultSetProperties>();
        originalData = new BinaryData();
        newData = new BinaryData();
        databaseIsCaseSensitive = false;
        dataConnection = "";
        this.sys = sys;
        this.htmlInterface = htmlInterface;
        databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
        db = sys.getNewDBConnection(dataSource, sysGen);
        cache = new HashMap();
        db.createSubconnections(sys);
    }

    /**
     * Delegates to the SQL overload with the component's form SQL and its bound field.
     */
    public static boolean isReadOnly(WFRComponent c, ResultSet rs) throws Exception {
        return isReadOnly(c.getForm().getSQL(), rs, c.getProperty(ComponentProperty.CAMPO));
    }

    /**
     * The search overloads differ only in defaults: no filter, mode 0, the main connection or a
     * null request.
     */
    public ResultSet search(ResultSet rs, Object object, Criteria criteria, String join, boolean isMasterDetail, Criteria filter, int mode, DBConnection connection) throws Exception {
        return search(rs, object, criteria, join, isMasterDetail, filter, mode, connection, null);
    }

    public ResultSet getFormResultSet(WFRForm f, Criteria criteria) throws Exception {
        return getFormResultSet(f, criteria, null);
    }

    /**
     * Loads the form by code on the main connection and runs the WFRForm overload; sub-forms are
     * closed through here during recursion.
     */
    public void closeFormResultSet(String formCodeAsString, HttpSession session) throws Exception {
        closeFormResultSet(sys.getForm(formCodeAsString, db), session);
    }

    /**
     * Lists columns the same way as the table variant, but from an open result set, which is left
     * open.
     */
    public static List<String> getAllFields(ResultSet rs, boolean upperCase) throws Exception {
        List result = new ArrayListCI();
        ResultSetMetaData metadata = rs.getMetaData();
        int cols = metadata.getColumnCount();
        for (int i = 1; i <= cols; ++i)
            if (upperCase)
                result.add(metadata.getColumnName(i).toUpperCase());
            else
                result.add(metadata.getColumnName(i));

        return result;
    }

    /**
     * Opens a detail form's set as a master-detail search against the master set rs, registers it
     * under the form code and keeps the link criteria for getFormLink.
     */
    public ResultSet getFormResultSet(ResultSet rs, WFRForm f, Criteria link) throws Exception {
        String SQL = parseSystemParams(f.getSQL());
        ResultSet result = doMasterDetail(rs, SQL, link, true, f.getConnection(db));
        createFormResultSetProperties(f.getCodeStr(), result).setLink(link);
        return result;
    }

    /**
     * Shuts down in a fixed order: every form set, with isClosing set so session guards are
     * ignored, then every component set, then everything left in the reverse index, then the
     * connection. Each loop walks an array copy of the keys, because entries are removed from the
     * maps while it runs.
     */
    public void close(HttpSession session) throws Exception {
        isClosing = true;
        Object forms[] = formProperties.keySet().toArray();
        for (int i = 0; i < forms.length; i++)
            closeFormResultSet((String) forms[i], session);

        forms = objectProperties.keySet().toArray();
        for (int i = 0; i < forms.length; i++) {
            String objCode = (String) forms[i];
            ResultSetProperties entry = (ResultSetProperties) objectProperties
                    .get(objCode);
            entry.close();
            objectProperties.remove(objCode);
        }

        // Every set still in the reverse index is closed through its properties and through
        // db.syncClose, then removed.
        forms = resultSetPropertiesByRs.keySet().toArray();
        for (int i = 0; i < forms.length; i++) {
            ResultSet _rs = (ResultSet) forms[i];
            ResultSetProperties entry = (ResultSetProperties) resultSetPropertiesByRs
                    .get(_rs);
            entry.close();
            db.syncClose(_rs);
            resultSetPropertiesByRs.remove(_rs);
        }

        db.closeConnection();
    }

    /**
     * In master-detail mode the criteria values are column names in rs, and their current values
     * are bound; isHR is passed on as isMasterDetail and criteria are joined with AND.
     */
    public ResultSet doMasterDetail(ResultSet rs, Object object, Criteria criteria, boolean isHR, DBConnection connection) throws Exception {
        return search(rs, object, criteria, "AND", isHR, null, 0, connection);
    }

    /**
     * Same setup as the other constructors, on the system's default new connection.
     */
    public WFRData(WFRSystem sys, HTMLInterface htmlInterface) throws Exception {
        resultSetPropertiesByRs = new HashMap();
        objectProperties = new TreeMap<String, ResultSetProperties>();
        originalData = new BinaryData();
        newData = new BinaryData();
        databaseIsCaseSensitive = false;
        dataConnection = "";
        this.sys = sys;
        this.htmlInterface = htmlInterface;
        databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
        db = sys.getNewDBConnection();
        cache = new HashMap();
        db.createSubconnections(sys);
    }

    /**
     * Registers the set under the component code, which closes any other set already registered
     * there, and then tries to move to the first row; any exception from next is ignored, so the
     * registration stands.
     */
    public void setObjectResultSet(String code, ResultSet rs) throws Exception {
        createObjectResultSetProperties(code, rs);
        try {
            rs.next();
        } catch (Exception _ex) {
        }
    }

    /**
     * Removes and closes only the form's own entry; unlike closeFormResultSet it does not touch
     * components, sub-forms, cache or session, and leaves the reverse index as it is.
     */
    public void justCloseFormResultSet(String formCode) throws Exception {
        ResultSetProperties properties = (ResultSetProperties) formProperties
                .get(formCode);
        if (properties != null) {
            formProperties.remove(formCode);
            properties.close();
        }
    }

    public ResultSet search(ResultSet rs, Object object, Criteria criteria, String join, boolean isMasterDetail, DBConnection connection) throws Exception {
        return search(rs, object, criteria, join, isMasterDetail, null, 0, connection);
    }

    public void setFile(WFREFile file) {
        this.file = file;
    }

    /**
     * Mode 1 of the registered properties; a set that is not registered counts as not in edit.
     */
    public boolean isInEdit(ResultSet rs) {
        if (resultSetPropertiesByRs.containsKey(rs)) {
            ResultSetProperties entry = (ResultSetProperties) resultSetPropertiesByRs
                    .get(rs);
            return entry.getMode() == 1;
        } else {
            return false;
        }
    }

    /**
     * Rewrites the SQL for a new ordering text: it replaces a first token if present, else a
     * second token, else it appends the order with fixed text around it. With a blank order, two
     * tokens are removed and everything from the first pattern match on is replaced by fixed text.
     * The result is moved to its first row; a failure is logged with the SQL, and null is returned
     * instead of throwing.
     */
    public ResultSet order2(String SQL, String order) throws Exception {
        String newOrder = order;
        if (newOrder.trim().length() > 0) {
            if (SQL.indexOf(a.a("")) >= 0) {
                SQL = SQL.replaceAll(a.a(""), (new StringBuilder(String.valueOf(a.a("")))).append(newOrder).append(a.a("")).toString());
            } else if (SQL.indexOf(a.a("")) >= 0) {
                SQL = SQL.replaceAll(a.a(""), (new StringBuilder(String.valueOf(a.a("")))).append(newOrder).append(a.a("")).toString());
            } else {
                SQL = (new StringBuilder(String.valueOf(SQL))).append(a.a("")).append(order).append(a.a("")).toString();
            }
        } else {
            SQL = SQL.replaceAll(a.a(""), "");
            SQL = SQL.replaceAll(a.a(""), "");
            Pattern p = Pattern.compile(a.a(""));
            Matcher m = p.matcher(SQL.toUpperCase());
            if (m.find())
                SQL = SQL.substring(0, m.start()) + a.a("");
        }
        ResultSet result = null;
        try {
            result = db.getResultSet2(SQL);
            result.next();
        } catch (Exception e) {
            logger.info("", sys.getCode(), (new StringBuilder(String.valueOf(a.a("")))).append(SQL).toString());
            logger.error("", "", e);
        }
        return result;
    }

    /**
     * Throws only when checking is switched on and the permission is missing; with checking off,
     * every action passes.
     */
    public void checkActionPermission(boolean needCheckAction, boolean hasPermission) throws WFRException {
        if (needCheckAction && !hasPermission)
            throw new WFRException(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
    }

    /**
     * Session-less close for callers that cannot handle exceptions; any failure is swallowed, so a
     * partly closed instance gives no signal.
     */
    public void close() {
        try {
            close(null);
        } catch (Exception _ex) {
        }
    }

    /**
     * Always ends by throwing. Primary-key matches are tested first: the form's own message,
     * translated, is used when set, otherwise a WFRException naming the action type. Foreign-key
     * matches are handled the same way, and anything else rethrows the original exception. A null
     * list from the connection or a null driver message matches nothing.
     */
    public void checkException(WFRForm form, Exception e, ExceptionMessage type, DBConnection _db) throws Exception {
        if (_db.getExceptionPrimaryKey() != null && containsString(_db.getExceptionPrimaryKey(), e.getMessage())) {
            String msg = "";
            if ((msg = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim()).length() > 0) {
                msg = Functions.translate(msg, form, sys.getApplicationResources());
                throw new Exception(msg, e);
            } else {
                throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST, new ExceptionMessage[]{type});
            }
        }
        String msg = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim();
        if (_db.getExceptionForeignKey() != null && containsString(_db.getExceptionForeignKey(), e.getMessage())) {
            if (msg.length() > 0) {
                msg = Functions.translate(msg, form, sys.getApplicationResources());
                throw new Exception(msg, e);
            } else {
                throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT, new ExceptionMessage[]{type});
            }
        } else {
            throw e;
        }
    }

    /**
     * Calls the stored procedure triggerName on the form's connection when it exists, binding each
     * IN parameter from the form data value of the same name. With readReturn the call runs as a
     * query and the columns of the first returned row are copied back into the form data;
     * otherwise it is just executed. When the procedure does not exist, nothing runs and true is
     * returned.
     */
    public boolean execTriggerBefore(WFRForm form, WFRFormData formData, String triggerName, boolean readReturn) throws Exception {
        CallableStatement cstmt = null;
        boolean result = true;
        try {
            DBConnection _db = form.getConnection(connection());
            boolean throwException = triggerName.endsWith("");
            StringBuffer log = new StringBuffer();
            if (_db.getMetaData().procedureExists(triggerName)) {
                List paramFields = _db.getMetaData().procedureINFields(triggerName);
                String params = "";
                // One placeholder per IN parameter, joined by fixed text, so three IN fields give
                // three placeholders bound at indexes 1 to 3 in the loop below.
                for (int i = 0; i < paramFields.size(); i++) {
                    if (params.length() > 0)
                        params = String.valueOf(params) + a.a("");
                    params = (new StringBuilder(String.valueOf(params))).append(a.a("")).toString();
                }

                cstmt = _db.getConnection().prepareCall((new StringBuilder(String.valueOf(a.a("")))).append(triggerName).append(a.a("")).append(params).append(a.a("")).toString());
                log.append((new StringBuilder(String.valueOf(a.a("")))).append(triggerName).append(a.a("")).append(params).append(a.a("")).toString());
                for (int i = 0; i < paramFields.size(); i++) {
                    String itemName = (String) paramFields.get(i);
                    Object value = formData.getValue(new String[]{itemName});
                    Functions.setParam(cstmt, i + 1, value);
                    if (value != null)
                        log.append((new StringBuilder(String.valueOf(a.a("")))).append(itemName).append(a.a("")).append(i + 1).append(a.a("")).append(value.toString()).append("\n").toString());
                    else
                        log.append((new StringBuilder(String.valueOf(a.a("")))).append(itemName).append(a.a("")).append(i + 1).append(a.a("")).toString());
                }

                logger.info("", sys.getCode(), (new StringBuilder(String.valueOf(a.a("")))).append(triggerName).toString(), log.toString());
                if (readReturn) {
                    log = new StringBuffer();
                    ResultSet rs = _db.execQueryStatement(cstmt);
                    boolean canUpdateData = true;
                    // Only the first returned row is read; any further rows are ignored.
                    if (rs != null && rs.next()) {
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            String column = rs.getMetaData().getColumnName(i);
                            // Once a column with this name is seen, canUpdateData stays false for
                            // it and for every later column, so those columns are neither copied
                            // nor logged.
                            if (column.equalsIgnoreCase(a.a(""))) {
                                canUpdateData = false;
                            }
                            if (column.equalsIgnoreCase(""))
                                result = false;
                            if (canUpdateData) {
                                // A column not yet in the form data is added only when some
                                // component is bound to that field, using the first such
                                // component; a column already there is changed in place.
                                if (!formData.contains(column)) {
                                    List components = form.getComponentsByField2(column);
                                    if (components.size() > 0) {
                                        WFRComponent _c = (WFRComponent) components.get(0);
                                        formData.add(column, rs.getObject(column), _c, false);
                                    }
                                } else {
                                    formData.changeValue(column, rs.getObject(column), throwException);
                                }
                                // A returned column that still has no form data entry means no
                                // component uses that field; the error names the column, the
                                // procedure and the form.
                                if (!formData.contains(column))
                                    throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_OUT_FIELD_DOESNT_EXIST, column, triggerName, form.getDescription(), form.getCode());
                                if (rs.getObject(column) != null)
                                    log.append((new StringBuilder(String.valueOf(a.a("")))).append(column).append(a.a("")).append(rs.getObject(column).toString()).append("\n").toString());
                                else
                                    log.append((new StringBuilder(String.valueOf(a.a("")))).append(column).append(a.a("")).toString());
                            }
                        }

                    }
                    DBConnection.close(rs);
                    if (log.length() > 0)
                        logger.info("", sys.getCode(), a.a(""), log.toString());
                } else {
                    _db.execStatement(cstmt);
                }
            }
        } catch (Exception e) {
            throw e;
        }
        finally {
            DBConnection.close(cstmt);
        }
        return result;
    }

    /**
     * Stages bytes for a binary column by writing them to a file, keeps the column's original
     * value the first time it is staged, pushes the new value into rs, then registers digitalID
     * with the system's digital capture and stores the returned id in column_id. A failed
     * registration is logged, not thrown, and the file is deleted at the end.
     */
    public void writeDigitalToStream(String column, String column_id, byte data[], String digitalID, boolean precisa_editar, WFRForm form, ResultSet rs) throws Exception {
        File file = new File(BinaryData.generateFullFile(data, a.a("")));
        // Key for both binary buffers: column name, a fixed separator, then form code, so the same
        // column on two forms is staged separately.
        String objCode = (new StringBuilder(String.valueOf(column))).append(a.a("")).append(form.getCode()).toString();
        // Only the first staging stores the original; later writes in the same edit leave it
        // alone, so a rollback returns to the value from before all of them.
        if (!getOriginalData().existsBytes(objCode))
            getOriginalData().setBytesFromResultSet(objCode, rs, column);
        getNewData().setBytes(objCode, file, rs, column);
        getNewData().updateResultSet(objCode, rs, column);
        try {
            int id = sys.getDigitalCapture().add(digitalID);
            rs.updateInt(column_id, id);
            logger.info("", sys.getCode(), (new StringBuilder(String.valueOf(a.a("")))).append(id).toString());
        } catch (Exception e) {
            logger.error("", sys.getCode(), e);
        }
        file.delete();
    }

    /**
     * True for the java.sql.Types codes BIT (-7) and BOOLEAN (16).
     */
    public static boolean isBoolean(ResultSet rs, String field) throws Exception {
        int type = rs.getMetaData().getColumnType(rs.findColumn(field));
        return type == -7 || type == 16;
    }

    public ResultSet search(ResultSet rs, Object object, Criteria criteria, String join, boolean isMasterDetail, Criteria filter) throws Exception {
        return search(rs, object, criteria, join, isMasterDetail, filter, 0, db);
    }

    /**
     * Also hands the user to the main connection, so the connection has the same user that
     * parseSystemParams uses.
     */
    public void setUser(WFRAccessUser user) {
        this.user = user;
        connection().setAccessUser(user);
    }

    /**
     * Builds form data directly from the current row: each column bound to at least one component
     * is added with the first component, and unbound columns are skipped. doDelete uses it for the
     * row about to be deleted.
     */
    private WFRFormData checkRsFields(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter out) throws Exception {
        WFRFormData formData = new WFRFormData(rs, request, form, this, out);
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            List components = form.getComponentsByField2(rs.getMetaData().getColumnName(i));
            if (components.size() <= 0)
                continue;
            WFRComponent _c = (WFRComponent) components.get(0);
            Object value = rs.getObject(rs.getMetaData().getColumnName(i));
            formData.add(rs.getMetaData().getColumnName(i), value, _c);
        }

        return formData;
    }

    public ResultSetProperties getObjectResultSetProperties(String objCode) {
        return (ResultSetProperties) objectProperties.get(objCode);
    }

    /**
     * Same staging as writeFileToStream, but the new value comes from a byte array.
     */
    public void writeBytesToStream(String column, byte data[], WFRForm form, ResultSet rs) throws Exception {
        String objCode = (new StringBuilder(String.valueOf(column))).append(a.a("")).append(form.getCode()).toString();
        if (!getOriginalData().existsBytes(objCode))
            getOriginalData().setBytesFromResultSet(objCode, rs, column);
        getNewData().setBytes(objCode, data, rs, column);
        getNewData().updateResultSet(objCode, rs, column);
    }

    /**
     * System tokens are replaced before PreparedSQL resolves the remaining parameters from rs and
     * the request.
     */
    public PreparedSQL parseParams(String SQL, ResultSet rs, HttpServletRequest request) throws Exception {
        SQL = parseSystemParams(SQL);
        return new PreparedSQL(SQL, this, rs, request);
    }

    /**
     * Minimal setup with no HTML interface, on the system's default new connection.
     */
    public WFRData(WFRSystem sys) throws Exception {
        resultSetPropertiesByRs = new HashMap();
        objectProperties = new TreeMap<String, ResultSetProperties>();
        originalData = new BinaryData();
        newData = new BinaryData();
        databaseIsCaseSensitive = false;
        dataConnection = "";
        this.sys = sys;
        databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
        db = sys.getNewDBConnection();
        cache = new HashMap();
        db.createSubconnections(sys);
    }

    /**
     * Calls a procedure with a single string argument; an unknown name is rejected before the call
     * is prepared. The existence check uses db and execution uses connection(), which returns the
     * same object.
     */
    public void exeStoredProcedure(String method, String argument) throws Exception {
        if (!db.getMetaData().procedureExists(method))
            throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
        CallableStatement storedProcedure = db.getConnection().prepareCall((new StringBuilder(String.valueOf(a.a("")))).append(method).append(a.a("")).toString());
        storedProcedure.setString(1, argument);
        connection().execStatement(storedProcedure);
        storedProcedure.close();
    }

    /**
     * Runs the form SQL through search with the criteria's own join type on the form's connection,
     * registers the set and stores the criteria as its filter for getFormFilter. criteria must not
     * be null, because its join type is read.
     */
    public ResultSet getFormResultSet(WFRForm f, Criteria criteria, HttpServletRequest request) throws Exception {
        String SQL = f.getSQL();
        SQL = parseSystemParams(SQL);
        ResultSet result = search(null, new PreparedSQL(SQL, this, request), criteria, criteria.getJoinType(), false, f.getConnection(db));
        createFormResultSetProperties(f.getCodeStr(), result).setFilter(criteria);
        return result;
    }

    /**
     * Builds and runs a search query. A String query becomes a PreparedSQL, bound to rs when one
     * is given, and its values start the parameter list. Each criteria item, then each filter
     * item, becomes a condition in oper through doOperator, and its values go into params in the
     * same order, so placeholders and values line up. Criteria items use join and filter items
     * always use AND. Mode 0 runs getResultSet2 and moves to the first row; any other mode runs
     * getResultSet without moving.
     */
    @SuppressWarnings("resource")
    public ResultSet search(ResultSet rs, Object object, Criteria criteria, String join, boolean isMasterDetail, Criteria filter, int mode, DBConnection connection, HttpServletRequest request) throws Exception {
        String SQL = null;

        if (object instanceof String)
            if (rs != null)
                object = new PreparedSQL(parseSystemParams(object + ""), this, rs, request);
            else
                object = new PreparedSQL(parseSystemParams(object + ""), this, request);

        SQL = object.toString();
        // System tokens are replaced again on the rendered text, which also covers a PreparedSQL
        // passed in directly.
        SQL = parseSystemParams(SQL);
        String oper = "";
        List params = null;
        // A new list, so the values appended below never change the PreparedSQL's own list.
        if (object instanceof PreparedSQL)
            params = new ArrayList(((PreparedSQL) object).getValues());
        else
            params = new ArrayList();

        if (criteria != null && criteria.size() > 0) {
            for (Iterator i = criteria.getKeys(); i.hasNext(); ) {
                String key = (String) i.next();
                oper = doOperator(rs, oper, key, criteria.getItem(key), join, isMasterDetail, params, connection, request);
            }

        }
        if (filter != null && filter.size() > 0) {
            for (Iterator i = filter.getKeys(); i.hasNext(); ) {
                String key = (String) i.next();
                oper = doOperator(rs, oper, key, filter.getItem(key), "AND", isMasterDetail, params, connection, request);
            }

        }
        // A length above one means conditions were built; they are then closed with fixed text and
        // spliced in the same way addCondition does it, and an empty oper leaves the SQL
        // untouched.
        if (oper.length() > 1) {
            oper = (new StringBuilder(String.valueOf(oper))).append(a.a("")).toString();
            if (SQL.indexOf(a.a("")) >= 0) {
                SQL = SQL.replaceAll(a.a(""), (new StringBuilder(String.valueOf(a.a("")))).append(oper).append(a.a("")).toString());
                SQL = SQL.replaceAll(a.a(""), (new StringBuilder(String.valueOf(a.a("")))).append(oper).append(a.a("")).toString());
                SQL = SQL.replaceAll(a.a(""), a.a(""));
            } else {
                Pattern p = Pattern.compile(a.a(""));
                Matcher m = p.matcher(SQL.toUpperCase());
                String restSQL = "";
                if (m.find()) {
                    restSQL = SQL.substring(m.start());
                    SQL = SQL.substring(0, m.start());
                }
                if (restSQL.length() == 0)
                    restSQL = a.a("");
                SQL = (new StringBuilder(String.valueOf(SQL))).append(a.a("")).append(a.a("")).append(oper).append(a.a("")).append(a.a("")).append(restSQL).toString();
            }
        }
        // When the criteria report empty data, a fixed extra condition is added through
        // addSQLCondition after the search conditions.
        if (criteria != null && criteria.isEmptyData())
            SQL = addSQLCondition(SQL, a.a(""));
        ResultSet result = null;
        try {
            if (mode == 0) {
                result = connection.getResultSet2(SQL, params);
                result.next();
            } else {
                result = connection.getResultSet(SQL, params);
            }
        } catch (Exception e) {
            // On failure the SQL and each parameter, as index and value, are logged, and the
            // exception is rethrown unchanged.
            StringBuffer s = new StringBuffer();
            s.append(SQL);
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) != null)
                    s.append((new StringBuilder(String.valueOf(i))).append(a.a("")).append(params.get(i).toString()).toString());
                else
                    s.append((new StringBuilder(String.valueOf(i))).append(a.a("")).toString());
            }

            logger.info("", sys.getCode(), a.a(""), s.toString());
            logger.info("", sys.getCode(), a.a(""), e);
            throw e;
        }
        return result;
    }

    /**
     * Works like order2 but for a CachedResultSet: its stored SQL is rewritten and run again on
     * its own connection with its stored parameters, so bound values survive the new ordering.
     * With a blank order, tokens are removed and the text from the first pattern match on is cut.
     * Errors are logged and null is returned.
     */
    public ResultSet order(CachedResultSet crs, String newOrder) throws Exception {
        String SQL = crs.getSQL();
        DBConnection _db = crs.getConnection();
        if (newOrder.trim().length() > 0) {
            if (SQL.indexOf(a.a("")) >= 0) {
                SQL = SQL.replaceAll(a.a(""), (new StringBuilder(String.valueOf(a.a("")))).append(newOrder).append(a.a("")).toString());
            } else {
                SQL = SQL.replaceAll(a.a(""), "");
                Pattern p = Pattern.compile(a.a(""));
                Matcher m = p.matcher(SQL.toUpperCase());
                // When the pattern matches, the new order replaces everything from the match on;
                // otherwise it is appended after fixed text.
                if (m.find())
                    SQL = SQL.substring(0, m.start()) + a.a("") + newOrder + a.a("");
                else
                    SQL = SQL + a.a("") + newOrder;
                SQL = (new StringBuilder(String.valueOf(SQL))).append(a.a("")).toString();
            }
        } else {
            SQL = SQL.replaceAll(a.a(""), "");
            SQL = SQL.replaceAll(a.a(""), "");
            Pattern p = Pattern.compile(a.a(""));
            Matcher m = p.matcher(SQL.toUpperCase());
            if (m.find())
                SQL = SQL.substring(0, m.start());
            SQL = (new StringBuilder(String.valueOf(SQL))).append(a.a("")).toString();
        }
        ResultSet result = null;
        try {
            result = _db.getResultSet2(SQL, crs.getParams());
            result.next();
        } catch (Exception e) {
            logger.info("", sys.getCode(), (new StringBuilder(String.valueOf(a.a("")))).append(SQL).toString());
            logger.error("", "", e);
        }
        return result;
    }

    public BinaryData getNewData() {
        return newData;
    }

    /**
     * Keeps the data-connection name and opens the connection by that name, passing this instance
     * to the system.
     */
    public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dataConn) throws Exception {
        resultSetPropertiesByRs = new HashMap();
        objectProperties = new TreeMap<String, ResultSetProperties>();
        originalData = new BinaryData();
        newData = new BinaryData();
        databaseIsCaseSensitive = false;
        dataConnection = "";
        this.sys = sys;
        this.htmlInterface = htmlInterface;
        dataConnection = dataConn;
        databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
        db = sys.getNewDBConnection(dataConn, this);
        cache = new HashMap();
        db.createSubconnections(sys);
    }

    public WFRSystem getSystem() {
        return sys;
    }

    /**
     * True only when the driver reports columnNoNulls; columnNullableUnknown counts as nullable.
     */
    public static boolean isNoNull(ResultSet rs, String field) throws Exception {
        return rs.getMetaData().isNullable(rs.findColumn(field)) == ResultSetMetaData.columnNoNulls;
    }

    /**
     * Updates the current row from request values. A cached set is passed to doInclude with
     * ignoreEmptyFields true. Otherwise values are collected with visible components first, the
     * trigger and rule run, the statement is built, the version column is checked, and the
     * statement executes. A false trigger or a rule result equal to CANCELPOST skips the
     * statement, but rs is still updated. Any failure goes to checkException, which always throws.
     */
    public WFRFormData doUpdate(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter out, boolean writeBottons) throws Exception {
        // When navigator-action validation is on, the user needs a permission that is not
        // read-only and the form's alter flag must be set.
        checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(), !getFormPermission(form).getReadOnly() && form.getIMGAlter());
        WFRFormData formData = null;
        DBConnection _db = rs.getConnection();
        String SQL = "";
        PreparedStatement statement = null;
        try {
            boolean execute = true;
            boolean isCached = ((CachedResultSet) rs).isCached();
            if (isCached) {
                return doInclude(form, rs, request, out, writeBottons, true);
            }
            formData = checkFields(sortVisibleComponents(form.getMainComponents()), true, request, form, rs, true, true, out);
            formData.setDevelopmentMode(writeBottons);
            formData.setCached(isCached);
            execute = formData.executeTrigger("");
            Variant vRule = formData.executeRule("");
            if (vRule != null && CANCELPOST.equals(vRule.toString())) {
                execute = false;
            }
            if (execute)
                SQL = getUpdateSQL(form, rs, formData);
            if (execute && SQL.length() > 0) {
                if (!((CachedResultSet) rs).isCached()) {
                    StringBuffer logSQL = new StringBuffer();
                    logSQL.append(SQL);
                    statement = _db.getConnection().prepareStatement(SQL);
                    formData.setParams(statement, logSQL);
                    logger.info("", sys.getCode(), a.a(""), logSQL.toString());

                    // The version check runs after binding and before execution, so a row whose
                    // stored version no longer matches is not written.
                    checkCompetition(form, _db, formData);

                    _db.execStatement(statement);
                    if (form.redoAccess())
                        sys.redoAccess(connection());
                } else {
                    getResultSetProperties(rs).setRefreshMode(3);
                }
            }
            // Runs whether or not the statement executed, so rs shows the posted values even after
            // a cancelling rule.
            formData.updateResultSet();
            // An optional procedure named by a request parameter runs after the update, with
            // parameters named in another request parameter; execFrom is false, so the row is not
            // refreshed afterwards.
            String postSQL = request.getParameter(a.a("")) != null ? request.getParameter(a.a("")) : "";
            if (postSQL.length() > 0) {
                exeStoredProcedureParams(form, postSQL, Functions.fromISOtoBASE(request.getParameter(a.a(""))), false, request);
            }
        } catch (Exception e) {
            checkException(form, e, ExceptionMessage.LABEL_UPDATE, _db);
        } finally {
            DBConnection.close(statement);
        }
        return formData;
    }

    /**
     * For every field of every main image component that has a staged original, writes the
     * original back into rs and clears both buffers for it; fields with no staged original are
     * left as they are.
     */
    public void rollBackImages(WFRForm form, ResultSet rs) throws Exception {
        for (int i = 0; i < form.getMainImages().size(); i++) {
            WFRComponent _c = (WFRComponent) form.getMainImages().get(i);
            String fields[] = _c.getFields();
            int nfields = fields.length;
            for (int j = 0; j < nfields; j++) {
                String column = fields[j];
                String objCode = (new StringBuilder(String.valueOf(column))).append(a.a("")).append(form.getCode()).toString();
                if (getOriginalData().existsBytes(objCode)) {
                    getOriginalData().updateResultSet(objCode, rs, column);
                    getOriginalData().removeBytes(objCode);
                    getNewData().rollBack(objCode);
                }
            }

        }
    }

    public ResultSet doMasterDetail(ResultSet rs, Object object, Criteria criteria, HttpServletRequest request, boolean isHR) throws Exception {
        return search(rs, object, criteria, "AND", isHR, null, 0, db, request);
    }

    /**
     * Builds the statement with one column name and one placeholder per changed,
     * non-auto-increment item, in formData item order, so formData can bind values in that same
     * order. With no such item, the connection's empty-insert text is used if it has one;
     * otherwise a WFRException asks for at least one field.
     */
    public String getInsertSQL(WFRForm form, WFRResultSet rs, WFRFormData formData) throws Exception {
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        DBConnection _db = form.getConnection(db);
        List items = formData.getItems();
        columns.append((new StringBuilder(String.valueOf(a.a("")))).append(form.getTable()).toString());
        values.append(a.a(""));
        boolean isFirst = true;
        for (int i = 0; i < items.size(); i++) {
            WFRFormData.FormFieldItem item = (WFRFormData.FormFieldItem) items.get(i);
            if (!item.autoinc && item.changed) {
                // The first item and the later ones get different fixed separators in both lists.
                if (!isFirst) {
                    values.append(a.a(""));
                    columns.append(a.a(""));
                } else {
                    values.append(a.a(""));
                    columns.append(a.a(""));
                }
                columns.append(item.field);
                values.append(a.a(""));
                isFirst = false;
            }
        }

        if (!isFirst) {
            columns.append(a.a(""));
            values.append(a.a(""));
            columns.append(a.a("")).append(values);
        } else {
            if (_db.getMetaData().suportEmptyINSERT().length() > 0) {
                columns.append(_db.getMetaData().suportEmptyINSERT());
            } else
                throw new WFRException(ExceptionMessage.ERROR_AT_LEAST_ONE_FIELD_WITH_DATA);
        }
        return columns.toString();
    }

    /**
     * Returns the column's java.sql.Types code.
     */
    public static int getIntDataType(ResultSet rs, String field) throws Exception {
        int result = rs.getMetaData().getColumnType(rs.findColumn(field));
        return result;
    }

    /**
     * The SET part lists each changed, non-auto-increment item, and the WHERE part lists the
     * form's primary keys. Each key uses its old value when rs holds one, so a row whose key was
     * edited is still found. The key value is added to formData under the key name plus a suffix,
     * after the SET items, with null stored as empty text. Returns empty text when nothing
     * changed, which makes doUpdate skip execution.
     */
    private String getUpdateSQL(WFRForm form, WFRResultSet rs, WFRFormData formData) throws Exception {
        String SQL = (new StringBuilder(String.valueOf(a.a("")))).append(form.getTable()).append(a.a("")).toString();
        List items = formData.getItems();
        boolean isEmpty = true;
        for (int i = 0; i < items.size(); i++) {
            WFRFormData.FormFieldItem item = (WFRFormData.FormFieldItem) items.get(i);
            if (!item.autoinc && item.changed) {
                if (!isEmpty)
                    SQL = SQL + a.a("");
                SQL = SQL + item.field + a.a("");
                isEmpty = false;
            }
        }

        SQL = (new StringBuilder(String.valueOf(SQL))).append(a.a("")).toString();
        try {
            List primaryKeys = form.getPrimaryKeys();
            for (int i = 0; i < primaryKeys.size(); i++) {
                if (i != 0)
                    SQL = String.valueOf(SQL) + a.a("");
                Object value = null;
                if (rs.hasOldValue(((WFRMetaData) primaryKeys.get(i)).toString()))
                    value = rs.getOldObject(((WFRMetaData) primaryKeys.get(i)).toString());
                else
                    value = rs.getObject(((WFRMetaData) primaryKeys.get(i)).toString());
                SQL = SQL + primaryKeys.get(i) + a.a("");
                if (value == null)
                    formData.add((new StringBuilder(String.valueOf(((WFRMetaData) primaryKeys.get(i)).toString()))).append(a.a("")).toString(), "", null, false);
                else
                    formData.add((new StringBuilder(String.valueOf(((WFRMetaData) primaryKeys.get(i)).toString()))).append(a.a("")).toString(), value, null, false);
            }

        } catch (Exception e) {
            logger.error("", sys.getCode(), e);
            sendError(ExceptionMessage.ERROR_RECORD_UPDATE_FAILED, e, e.getMessage());
        }
        if (isEmpty)
            return "";
        else
            return SQL;
    }

    /**
     * Splits stably: visible components first, then hidden ones, each group in its original order.
     * Because checkFields keeps the first component for a column, a visible component's value wins
     * over a hidden one bound to the same column.
     */
    private List<WFRComponent> sortVisibleComponents(List<WFRComponent> mainComponents) {
        List hiddenComponents = new ArrayList();
        List visibleComponents = new ArrayList();
        for (Iterator iterator = mainComponents.iterator(); iterator.hasNext(); ) {
            WFRComponent c = (WFRComponent) iterator.next();
            if (c.isVisible())
                visibleComponents.add(c);
            else
                hiddenComponents.add(c);
        }

        List newMainComponents = new ArrayList(mainComponents.size());
        newMainComponents.addAll(visibleComponents);
        newMainComponents.addAll(hiddenComponents);
        return newMainComponents;
    }

    /**
     * Closes the component's set and removes it from both registries; nothing happens when none is
     * registered.
     */
    public void closeObjectResultSet(WFRComponent _c) throws Exception {
        ResultSetProperties properties = (ResultSetProperties) objectProperties
                .get(_c.getCodeStr());
        if (properties != null) {
            properties.close();
            objectProperties.remove(_c.getCodeStr());
            resultSetPropertiesByRs.remove(properties.getResultSet());
        }
    }

    /**
     * Calls a procedure whose arguments are named form fields. SQLParams is split by a fixed
     * separator, each name is resolved to its first bound component, and that component's current
     * value in the form set is masked and converted to its update form before binding; null or
     * blank values are bound as null. With execFrom, the row is refreshed afterwards, and when
     * that fails the whole form set is reloaded through refreshData.
     */
    public void exeStoredProcedureParams(WFRForm form, String method, String SQLParams, boolean execFrom, HttpServletRequest request) throws Exception {
        // The form's set must be registered or loadable by code, and it is read as a
        // CachedResultSet.
        CachedResultSet rs = (CachedResultSet) getFormResultSet(String.valueOf(form.getCode()));
        DBConnection _db = form.getConnection(db);
        if (!_db.getMetaData().procedureExists(method))
            throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
        List params = Functions.stringToList(SQLParams, a.a(""));
        String paramList = "";
        for (int i = 0; i < params.size(); i++) {
            if (paramList.length() > 0)
                paramList = String.valueOf(paramList) + a.a("");
            paramList = (new StringBuilder(String.valueOf(paramList))).append(a.a("")).toString();
        }

        if (paramList.length() > 0)
            paramList = (new StringBuilder(String.valueOf(a.a("")))).append(paramList).append(a.a("")).toString();
        CallableStatement storedProcedure = null;
        try {
            storedProcedure = _db.getConnection().prepareCall((new StringBuilder(String.valueOf(a.a("")))).append(method).append("").append(paramList).append(a.a("")).toString());
            logger.info("", sys.getCode(), (new StringBuilder(String.valueOf(a.a("")))).append(method).append("").append(paramList).append(a.a("")).toString());
            // the same index walks the parameter names and the statement placeholders,
            // since a component with several data fields consumes several placeholders
            for (int j = 0; j < params.size(); j++) {
                String paramName = (String) params.get(j);
                List components = form.getComponentsByField2(paramName);
                // A parameter name with no bound component stops the call before anything
                // executes.
                if (components.size() <= 0)
                    throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
                WFRComponent _component = (WFRComponent) components.get(0);
                for (int i = 0; i < _component.getDataFields().length && j < params.size(); i++) {
                    String value = _component.getDataFields()[i].getDataType().getMaskedValue(rs.getString(_component.getFields()[i]));
                    value = _component.getDataFields()[i].getDataType().getUpdateValue(value, true, false);
                    if (i > 0)
                        j++;
                    if (value != null && !value.equals(""))
                        storedProcedure.setString(j + 1, value);
                    else
                        storedProcedure.setNull(j + 1, ResultSetMetaData.columnNoNulls);
                    logger.info("", sys.getCode(), (new StringBuilder(String.valueOf(j + 1))).append(a.a("")).append(value).toString());
                }
            }

            _db.execStatement(storedProcedure);
        } finally {
            DBConnection.close(storedProcedure);
        }
        if (execFrom && !rs.refreshRow(form.getPrimaryKeys(), this, form.getSQL(), request))
            refreshData(form.getCodeStr(), rs);
    }

    /**
     * Ignored when the form has no registered set.
     */
    public void setFormFilter(String form, Criteria criteria) {
        if (formProperties.containsKey(form))
            formProperties.get(form).setFilter(criteria);
    }

    public String parseFilter(ResultSet rs, String filter) throws Exception {
        return (new Criteria(filter, rs)).toString();
    }

    /**
     * Always throws: the original exception when Functions.isPipeUserErrorMessage accepts its
     * translated message, otherwise a new WFRException of the given type with params.
     */
    public void sendError(ExceptionMessage type, Exception e, Object... params) throws Exception {
        if (Functions.isPipeUserErrorMessage(Functions.getExceptionMessage(e, sys.getResources()))) {
            throw e;
        } else {
            throw new WFRException(type, params);
        }
    }

    /**
     * Looks up the current user's permission for the form by its code string.
     */
    private WFRAccessPermission getFormPermission(WFRForm form) throws Exception {
        return sys.getAccess().getFormPermission(getUser(), form.getCodeStr());
    }

    public String getDataConnection() {
        return dataConnection;
    }

    /**
     * Table name reported by the driver for the column.
     */
    public static String getTable(ResultSet rs, String field) throws Exception {
        String result = rs.getMetaData().getTableName(rs.findColumn(field));
        return result;
    }

    /**
     * Returns the columns whose driver-reported table name matches the main table of SQL, ignoring
     * case; columns from joined tables, or with no table name, are left out.
     */
    public static List<String> getEditablesFields(String SQL, ResultSet rs) throws Exception {
        List fields = new ArrayList();
        String mainTable = getMainTable(SQL);
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        for (int i = 1; i <= columns; i++) {
            String fieldName = meta.getColumnName(i);
            String tableName = meta.getTableName(i);
            if (tableName.compareToIgnoreCase(mainTable) == 0)
                fields.add(fieldName);
        }

        return fields;
    }

    public HTMLInterface getHtmlInterface() {
        return htmlInterface;
    }

    /**
     * Unregistered forms get Criteria.BLANK_CRITERIA instead of null, as in getFormFilter.
     */
    public Criteria getFormLink(String form) {
        if (formProperties.containsKey(form)) {
            ResultSetProperties entry = (ResultSetProperties) formProperties
                    .get(form);
            return entry.getLink();
        } else {
            return Criteria.BLANK_CRITERIA;
        }
    }

    /**
     * Form sets are registered by form code through the shared helper.
     */
    private ResultSetProperties createFormResultSetProperties(String form, ResultSet rs) {
        return createResultSetProperties(formProperties, form, rs);
    }

    /**
     * Searches the column names without regard to case; any metadata exception yields false
     * instead of being thrown.
     */
    public static boolean hasColumn(String field, ResultSet rs) {
        boolean result = false;
        try {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                if (rs.getMetaData().getColumnName(i).equalsIgnoreCase(field)) {
                    result = true;
                    break;
                }

        } catch (Exception _ex) {
            result = false;
        }
        return result;
    }

    /**
     * True for the java.sql.Types codes BIGINT, INTEGER, SMALLINT, TINYINT, DECIMAL, DOUBLE,
     * NUMERIC, FLOAT and REAL.
     */
    public static boolean isSQLNumber(int type) {
        if (type == -5 || type == 4 || type == 5 || type == -6 || type == 3
                || type == 8 || type == 2 || type == 6 || type == 7)
            return true;
        else
            return false;
    }

    /**
     * Stages a file's contents as a binary column's new value; the original is kept only on the
     * first staging for this column and form.
     */
    public void writeFileToStream(String column, File file, WFRForm form, ResultSet rs) throws Exception {
        String objCode = (new StringBuilder(String.valueOf(column))).append(a.a("")).append(form.getCode()).toString();
        if (!getOriginalData().existsBytes(objCode))
            getOriginalData().setBytesFromResultSet(objCode, rs, column);
        getNewData().setBytes(objCode, file, rs, column);
        getNewData().updateResultSet(objCode, rs, column);
    }

    /**
     * Closes a form's set and, for each of its own components, the component set and cache entry.
     * A component of type D or G that names a sub-form also has that sub-form's session attributes
     * removed, and the sub-form is closed recursively by code. A session attribute keyed by the
     * form's GUID keeps the whole form open unless close is running.
     */
    public void closeFormResultSet(WFRForm form, HttpSession session) throws Exception {
        String formCode = form.getCodeStr();
        // Returning here also leaves components and sub-forms untouched.
        if (!isClosing && session != null && session.getAttribute((new StringBuilder(String.valueOf(form.getGuid()))).append(a.a("")).toString()) != null)
            return;
        ResultSetProperties entry = (ResultSetProperties) formProperties
                .get(formCode);
        if (entry != null) {
            entry.close();
            formProperties.remove(formCode);
            resultSetPropertiesByRs.remove(entry.getResultSet());
        }
        for (int i = 0; i < form.getOwnComponents().size(); i++) {
            WFRComponent _c = (WFRComponent) form.getOwnComponents().get(i);
            entry = (ResultSetProperties) objectProperties.get(_c.getCodeStr());
            if (entry != null) {
                entry.close();
                objectProperties.remove(_c.getCodeStr());
                resultSetPropertiesByRs.remove(entry.getResultSet());
            }
            cache.remove(_c.getCodeStr());
            String subFormCode = "";
            subFormCode = _c.getProperty(ComponentProperty.CODIGO_FORM);
            if (subFormCode.length() > 0 && !subFormCode.equals(CANCELPOST)) {
                char type = _c.getType();
                if (type == 'D' || type == 'G') {
                    WFRForm _f = sys.getForm(subFormCode, connection());
                    // Each session removal has its own try, so a failure is logged and the other
                    // removal and the recursion still run.
                    try {
                        if (session != null)
                            session.removeAttribute((new StringBuilder(String.valueOf(_f.getGuid()))).append(a.a("")).toString());
                    } catch (Exception e) {
                        logger.error("", "", e);
                    }
                    try {
                        if (session != null)
                            session.removeAttribute((new StringBuilder(String.valueOf(_f.getGuid()))).append(a.a("")).append(_c.getName()).toString());
                    } catch (Exception e) {
                        logger.error("", "", e);
                    }
                    closeFormResultSet(_c.getProperty(ComponentProperty.CODIGO_FORM), session);
                }
            }
        }

    }

    public void setFormLink(String form, Criteria criteria) {
        if (formProperties.containsKey(form))
            formProperties.get(form).setLink(criteria);
    }

    /**
     * Writes each staged binary field of the component to the table with its own statement on the
     * form's data source. Values are bound in order: the staged object, then the id column's
     * current value when the component names one, then each primary key from rs. After each field
     * the staged data is cleared, whether or not a value was written.
     */
    public void doUpdateStream(WFRComponent component, ResultSet rs) throws Exception {
        String fields[] = component.getFields();
        int nfields = fields.length;
        for (int i = 0; i < nfields; i++) {
            String column = fields[i];
            String column_id = component.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
            String objCode = (new StringBuilder(String.valueOf(column))).append(a.a("")).append(component.getForm().getCode()).toString();
            if (getNewData().existsBytes(objCode)) {
                Object object = getNewData().getObject(objCode);
                List values = new ArrayList();
                String SQL = (new StringBuilder(String.valueOf(a.a("")))).append(component.getForm().getTable()).append(a.a("")).append(column).append(a.a("")).toString();
                String where = a.a("");
                values.add(object);
                if (column_id.length() > 0) {
                    where = where + a.a("") + column_id + a.a("");
                    values.add(rs.getObject(column_id));
                }
                SQL = (new StringBuilder(String.valueOf(SQL))).append(where).append(a.a("")).toString();
                try {
                    List primaryKeys = component.getForm().getPrimaryKeys();
                    for (int j = 0; j < primaryKeys.size(); j++) {
                        if (j != 0)
                            SQL = String.valueOf(SQL) + a.a("");
                        SQL = (new StringBuilder(String.valueOf(SQL))).append(primaryKeys.get(j)).append(a.a("")).toString();
                        values.add(rs.getObject(((WFRMetaData) primaryKeys.get(j)).toString()));
                    }

                } catch (SQLException e) {
                    logger.error("", sys.getCode(), e);
                    sendError(ExceptionMessage.ERROR_PRIMARY_KEY_UNDEFINED_IN_FORM_SELECT, e);
                }
                logger.info("", sys.getCode(), SQL);
                PreparedStatement statement = null;
                try {
                    DBConnection _db = connection(component.getForm().getProperty(ComponentProperty.FONTEDEDADOS));
                    statement = _db.getConnection().prepareStatement(SQL);
                    Functions.setParams(statement, values);
                    _db.execStatement(statement);
                } finally {
                    DBConnection.close(statement);
                }
                // rs receives the written value so the displayed row matches what was stored.
                getNewData().updateResultSet(objCode, rs, column);
            }
            getOriginalData().rollBack(objCode);
            getNewData().removeBytes(objCode);
        }

    }

    private WFRFormData checkFields(List<WFRComponent> mainComponents, boolean blankToNull, HttpServletRequest request, WFRForm form, WFRResultSet rs, boolean checkRequire, boolean checkCompetition, PrintWriter out) throws Exception {
        WFRFormData formData = new WFRFormData(rs, request, form, this, out);
        // Set when a certain request parameter carries a certain value; an empty field then gets a
        // fixed substitute value.
        boolean _continue = request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals("");
        for (int i = 0; i < mainComponents.size(); i++) {
            WFRComponent _c = (WFRComponent) mainComponents.get(i);
            String fields[] = _c.getFields();
            int nfields = fields.length;
            for (int j = 0; j < nfields; j++) {
                String column = fields[j];
                if (!formData.contains(column)) {
                    if (_c.getType() != 'I') {
                        // An AutoincValue already in rs is copied through unchanged, so request
                        // input never replaces a generated value.
                        if (!(rs.getObject(column) instanceof Criteria.AutoincValue)) {
                            // A component limited to root managers or to managers is skipped for
                            // other users, and its field never enters the form data.
                            if (!_c.onlyRootManager() || user.isRootManager()) {
                                if (!_c.onlyManager() || user.isManagerOf(sys.getRealCode())) {
                                    String value = "";
                                    try {
                                        // The request parameter name is a fixed prefix plus the
                                        // component code; an exception while reading or splitting
                                        // leaves value as it was before the failing step.
                                        value = Functions.fromISOtoBASE(request.getParameter((new StringBuilder(String.valueOf(a.a(""))))
                                                .append(_c.getCode()).toString())).trim();
                                        if (_c.isMultipleField()) {
                                            Map compValues = Functions
                                                    .extractCompositeValue(value);
                                            value = (String) compValues
                                                    .get(column);
                                        }
                                        if (a.a("").equalsIgnoreCase(value)) {
                                            value = "";
                                        }
                                    } catch (Exception _ex) {
                                    }
                                    if (_continue && value.length() == 0)
                                        value = a.a("");
                                    // sendError always throws, so a required component without a
                                    // value stops collection; it gets a null exception and the
                                    // column name.
                                    if (checkRequire && _c.isRequired() && value.length() == 0)
                                        sendError(ExceptionMessage.ERROR_REQUIRED_FIELD, null, column);
                                    if (!value.equals(a.a(""))) {
                                        // For encrypted components the value may first be prefixed
                                        // with another column of the row, then it is replaced by
                                        // its MD5 text.
                                        if (_c.isCrypt()) {
                                            if (column.equalsIgnoreCase(a.a("")))
                                                value = rs.getString(a.a("")) + value;
                                            value = Functions.MD5AsString(value);
                                        }
                                        Object object = null;
                                        // A certain value means keep the row's current value; any
                                        // other text is converted by the field's data type.
                                        if (value.equals(a.a("")))
                                            object = rs.getObject(column);
                                        else
                                            object = _c.getDataField(column).getDataType().getUpdateObjectValue(value);
                                        // With blankToNull every collected value is added,
                                        // zero-length text included; otherwise only text with at
                                        // least one character is added.
                                        if (blankToNull)
                                            formData.add(column, object, _c, checkCompetition);
                                        else if (value.length() > 0)
                                            formData.add(column, object, _c, checkCompetition);
                                    }
                                }
                            }
                        } else {
                            formData.add(column, rs.getObject(column), _c, checkCompetition);
                        }
                    } else {
                        String column_id = _c.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
                        String objCode = (new StringBuilder(String.valueOf(column))).append(a.a("")).append(_c.getForm().getCode()).toString();
                        if (getNewData().existsBytes(objCode)) {
                            Object object = getNewData().getObject(objCode);
                            formData.add(column, object, _c, checkCompetition);
                            if (column_id.length() > 0)
                                formData.add(column_id, rs.getObject(column_id), _c, checkCompetition);
                        }
                        // Staged data is cleared whether or not it existed, so a later call finds
                        // nothing left over for this column.
                        getOriginalData().rollBack(objCode);
                        getNewData().removeBytes(objCode);
                    }
                }
            }
        }
        return formData;
    }

    public void setCachedValue(WFRForm form, String column, String value) {
        String objCode = (new StringBuilder(String.valueOf(column))).append(a.a("")).append(form.getCode()).toString();
        if (value.equals(""))
            cache.remove(objCode);
        else
            cache.put(objCode, value);
    }

    public BinaryData getOriginalData() {
        return originalData;
    }

    public ResultSet search(ResultSet rs, Object object, Criteria criteria, String join, boolean isMasterDetail) throws Exception {
        return search(rs, object, criteria, join, isMasterDetail, null, 0, db);
    }

    /**
     * A set in insert mode always counts as having data; otherwise the connection decides.
     */
    public boolean hasData(ResultSet rs) {
        if (isInInsert(rs))
            return true;
        else
            return connection().hasData(rs);
    }

    /**
     * Calls a procedure with literal values split from SQLParams, bound in order as strings or
     * null, on the form's connection. It then refreshes the current row of the registered form set
     * and returns refreshRow's result. The procedure is looked up after the placeholder list is
     * built and before the call is prepared.
     */
    public boolean exeStroredProcedure(WFRForm form, String method, String SQLParams, HttpServletRequest request) throws Exception {
        String formCode = String.valueOf(form.getCode());
        String paramList = "";
        List params = Functions.stringToList(SQLParams, a.a(""));
        for (int i = 0; i < params.size(); i++) {
            if (paramList.length() > 0)
                paramList = String.valueOf(paramList) + a.a("");
            paramList = (new StringBuilder(String.valueOf(paramList))).append(a.a("")).toString();
        }

        DBConnection _db = form.getConnection(db);
        if (!_db.getMetaData().procedureExists(method))
            throw new WFRException(ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
        CallableStatement storedProcedure = null;
        try {
            storedProcedure = _db.getConnection().prepareCall((new StringBuilder(String.valueOf(a.a("")))).append(method).append(a.a("")).append(paramList).append(a.a("")).toString());
            for (int i = 0; i < params.size(); i++) {
                String param = (String) params.get(i);
                if (param.compareTo("") == 0)
                    storedProcedure.setNull(i + 1, ResultSetMetaData.columnNoNulls);
                else
                    storedProcedure.setString(i + 1, param);
            }

            _db.execStatement(storedProcedure);
        } finally {
            DBConnection.close(storedProcedure);
        }
        CachedResultSet crs = (CachedResultSet) getFormResultSet(formCode);
        return crs.refreshRow(form.getPrimaryKeys(), this, form.getSQL(), request);
    }

    public WFRFormData doInclude(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter out, boolean writeBottons) throws Exception {
        return doInclude(form, rs, request, out, writeBottons, false);
    }

    /**
     * Registering the same set again under the same code returns the existing entry. A different
     * set replaces it: the old entry is closed and removed from the reverse index first, and the
     * new entry goes into both maps, which keeps them in step.
     */
    private ResultSetProperties createResultSetProperties(Map<String, ResultSetProperties> properties, String code, ResultSet rs) {

        if (properties.containsKey(code)) {
            ResultSetProperties entry = (ResultSetProperties) properties.get(code);
            if (entry.getResultSet() == rs)
                return entry;
            else {
                entry.close();
                resultSetPropertiesByRs.remove(entry.getResultSet());
            }
        }
        ResultSetProperties entry = new ResultSetProperties(db, rs);
        properties.put(code, entry);
        resultSetPropertiesByRs.put(rs, entry);
        return entry;
    }

    /**
     * Runs the resolved query on the main connection without moving to the first row.
     */
    public ResultSet parseParamsRs(String SQL, ResultSet rs, HttpServletRequest request) throws Exception {
        SQL = parseSystemParams(SQL);
        return connection().getResultSet(new PreparedSQL(SQL, this, rs, request));
    }

    public Criteria parseMasterDetail(ResultSet rs, String SQL) throws Exception {
        return new Criteria(SQL, rs);
    }

    /**
     * Adapts a query for metadata use on this connection: applies its append, insert and modify
     * text, then adds a condition and strips the ordering part when the connection's properties
     * ask for it.
     */
    public static String modifySQL(String SQL, DBConnection _db) {
        SQL = modifySQL(SQL, _db.getAppend4MetaData(), _db.getInsert4MeataData(), _db.getModify4MetaData());
        if (_db.getProperties().addCondition4MeataData.length() > 0)
            SQL = addCondition(_db.getProperties().addCondition4MeataData, SQL);
        if (_db.getProperties().removeOrderBy4MeataData)
            SQL = removeOrderBy(SQL);
        return SQL;
    }

    /**
     * Works like addCondition with the arguments in the other order; a condition of one character
     * or less is ignored and the SQL is returned unchanged.
     */
    public String addSQLCondition(String originalSQL, String condition) {
        String SQL = originalSQL;
        if (condition.length() > 1)
            if (SQL.indexOf(a.a("")) >= 0) {
                SQL = SQL.replaceAll(a.a(""), (new StringBuilder(String.valueOf(a.a("")))).append(condition).append(a.a("")).toString());
                SQL = SQL.replaceAll(a.a(""), (new StringBuilder(String.valueOf(a.a("")))).append(condition).append(a.a("")).toString());
                SQL = SQL.replaceAll(a.a(""), a.a(""));
            } else {
                Pattern p = Pattern.compile(a.a(""));
                Matcher m = p.matcher(SQL.toUpperCase());
                String restSQL = "";
                if (m.find()) {
                    restSQL = SQL.substring(m.start());
                    SQL = SQL.substring(0, m.start());
                }
                if (restSQL.length() == 0)
                    restSQL = a.a("");
                SQL = (new StringBuilder(String.valueOf(SQL))).append(a.a("")).append(a.a("")).append(condition).append(a.a("")).append(a.a("")).append(restSQL).toString();
            }
        return SQL;
    }

    /**
     * An unregistered set counts as browsing, while isInEdit and isInInsert return false for it.
     */
    public boolean isBrowse(ResultSet rs) {
        if (resultSetPropertiesByRs.containsKey(rs)) {
            ResultSetProperties entry = (ResultSetProperties) resultSetPropertiesByRs
                    .get(rs);
            return entry.getMode() == 0;
        } else {
            return true;
        }
    }

    /**
     * With a non-empty append, the leading part of the trimmed statement up to an offset is
     * replaced by fixed text plus append. The offset starts at 6 and is replaced by the length of
     * the first line that passes the filter. Then modify text is put in front, insert text is put
     * at the end with fixed separators, and the whole is trimmed.
     */
    private static String modifySQL(String SQL, String append, String insert, String modify) {
        SQL = SQL.trim();
        List statements = Functions.clearStringToList(SQL, "\n");
        int index = 6;
        if (append.length() > 0) {
            for (int i = 0; i < statements.size(); i++) {
                String line = ((String) statements.get(i)).toUpperCase().trim();
                if (!line.startsWith("") || line.endsWith(a.a("")) || line.indexOf(a.a("")) != -1)
                    continue;
                index = line.length();
                break;
            }

            int seloc = SQL.toUpperCase().indexOf("");
            SQL = (new StringBuilder(String.valueOf(SQL))).substring(seloc + index);
            SQL = (new StringBuilder(String.valueOf(a.a("")))).append(append).append(SQL).toString();
        }
        SQL = modify + a.a("") + SQL + a.a("") + insert;
        SQL = SQL.trim();
        return SQL;
    }

    /**
     * Version check before a write. It is skipped when the form has no version-field property or
     * the row's version value is null. Otherwise it queries the table for a row with the same
     * version and primary keys; no such row means the stored version or keys no longer match, and
     * the write is refused. Parameters are bound version first, then keys in form order: with keys
     * A and B, index 1 is the version, 2 is A and 3 is B.
     */
    private void checkCompetition(WFRForm form, DBConnection _db, WFRFormData formData) throws Exception {
        if (form.getProperty(ComponentProperty.CAMPO_VERSAO).length() <= 0)
            return;
        if (formData.getResultSet().getObject(form.getProperty(ComponentProperty.CAMPO_VERSAO)) == null)
            return;

        List primaryKeys = form.getPrimaryKeys();
        StringBuilder s = new StringBuilder();
        s.append((new StringBuilder(String.valueOf(a.a("")))).append(primaryKeys.get(0)).append(a.a("")).append(form.getTable()).append(a.a("")).append(form.getProperty(ComponentProperty.CAMPO_VERSAO))
                .append(a.a("")).toString());

        for (Object key : primaryKeys)
            s.append((new StringBuilder(String.valueOf(a.a(""))))
                    .append(((WFRMetaData) key).getField()).append(a.a("")).toString());

        PreparedStatement s2 = _db.getPreparedStatement(s.toString());
        int param = 1;

        s2.setObject(param, formData.getResultSet().getObject(form.getProperty(ComponentProperty.CAMPO_VERSAO)));
        param++;

        for (int i = 1; i <= primaryKeys.size(); i++) {
            s2.setObject(param, formData.getResultSet().getObject(((WFRMetaData) primaryKeys.get(i - 1)).getField()));
            param++;
        }

        ResultSet r = s2.executeQuery();

        try {
            if (!r.next())
                throw new WFRException(ExceptionMessage.ERROR_CHECK_COMPETITION_FAILED);
        } finally {
            DBConnection.close(r);
        }
    }

    /**
     * True for the java.sql.Types codes DATE (91) and TIMESTAMP (93); TIME is not included.
     */
    public static boolean isSQLDate(int type) {
        if (type == 91 || type == 93)
            return true;
        else
            return false;
    }

    /**
     * Deletes the current row by primary key. The trigger or the rule may cancel, and a cached set
     * never reaches the database, though its trigger still runs. commit decides whether the delete
     * is committed here.
     */
    public WFRFormData doDelete(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter out, boolean commit, boolean writeBottons) throws Exception {
        checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(), getFormPermission(form).getDelete() && form.getIMGDelete());
        DBConnection _db = rs.getConnection();
        // Pending edits are cancelled first, so checkRsFields and the key values read the stored
        // row and not values that were typed but not saved.
        rs.cancelRowUpdates();
        WFRFormData oldData = checkRsFields(form, rs, request, out);
        oldData.setDevelopmentMode(writeBottons);
        boolean execute = true;
        boolean isCached = ((CachedResultSet) rs).isCached();
        oldData.setCached(isCached);
        execute = oldData.executeTrigger("");
        StringBuilder SQL = new StringBuilder((new StringBuilder(String.valueOf(a.a("")))).append(form.getTable()).append(a.a("")).toString());
        List primaryKeys = form.getPrimaryKeys();
        List values = new ArrayList();
        for (int i = 0; i < primaryKeys.size(); i++) {
            if (i != 0)
                SQL.append(a.a(""));
            String column = ((WFRMetaData) primaryKeys.get(i)).toString();
            Object value = rs.getObject(column);
            int columnType = rs.getMetaData().getColumnType(rs.findColumn(column));
            SQL.append((new StringBuilder(String.valueOf(primaryKeys.get(i)))).append(a.a("")).toString());
            // Each key value carries its column type, so it binds with that JDBC type.
            values.add(new Data(value, columnType));
        }

        PreparedStatement statement = null;
        try {
            if (execute && !isCached) {
                StringBuffer logSQL = new StringBuffer();
                logSQL.append(SQL);
                // Unlike doUpdate, the rule is consulted only when the trigger allowed the delete
                // and the set is not cached.
                Variant ruleResult = oldData.executeRule("");
                boolean executeFurther = true;
                if (ruleResult != null && CANCELPOST.equals(ruleResult.toString()))
                    executeFurther = false;
                if (executeFurther) {
                    statement = _db.getConnection().prepareStatement(SQL.toString());
                    Functions.setParams(statement, values, logSQL);
                    logger.info("", sys.getCode(), a.a(""), logSQL.toString());
                    checkCompetition(form, _db, oldData);
                    _db.execStatement(statement);
                    if (commit)
                        _db.getConnection().commit();
                }
            }
        } catch (Exception e) {
            logger.error("", sys.getCode(), e);
            checkException(form, e, ExceptionMessage.LABEL_DELETE, _db);
        } finally {
            DBConnection.close(statement);
        }
        return oldData;
    }

    /**
     * Registers the set under the form code and closes any other set registered there.
     */
    public void setFormResultSet(String code, ResultSet rs) throws Exception {
        createFormResultSetProperties(code, rs);
    }

    public DBConnection connection() {
        return db;
    }

    /**
     * Connection for a named data source, obtained from the main one.
     */
    public DBConnection connection(String dataSource) throws Exception {
        return db.getDBConnection(dataSource);
    }

    /**
     * Adds one condition for a criteria item to oper and pushes its bound values into params in
     * placeholder order. The item type chooses the comparison sign, upper-casing of column and
     * value, text around the value placeholder, and date or number parsing. The column key goes
     * through PreparedSQL, so any parameters inside it are bound before the value each time the
     * column appears. Returns the extended oper.
     */
    private String doOperator(ResultSet rs, String oper, String key, Criteria.CriteriaItem item, String join, boolean isMasterDetail, List params, DBConnection connectionDB, HttpServletRequest request) throws Exception {
        String _column = key;

        Object _value = item.value;
        String sign = "";
        String upperStart = "";
        String upperEnd = "";
        String percentStart = "";
        String percentEnd = "";
        boolean toUpperCase = false;
        boolean isDate = false;
        boolean isNumber = false;
        boolean isRemoveNonAscii = false;
        PreparedSQL preparedSQL = new PreparedSQL(_column, this, rs, request);
        // Types not listed leave every setting at its initial value; EQUAL_NUMERIC and
        // EQUAL_OLD_NUMERIC do not set isNumber, so their values are bound without number parsing.
        switch (item.type) {
            case SEARCH_TYPE_EQUAL_CASE_INSENSITIVE:
                sign = "";
                // Upper wrapping is used only when the database is case-sensitive; otherwise
                // column and value stay as they are.
                upperStart = databaseIsCaseSensitive ? (new StringBuilder(String.valueOf(a.a("")))).append(connectionDB.getMetaData().getUpperFunctionStart()).toString() : "";
                upperEnd = databaseIsCaseSensitive ? (new StringBuilder(String.valueOf(a.a("")))).append(connectionDB.getMetaData().getUpperFunctionEnd()).toString() : "";
                percentStart = "";
                percentEnd = "";
                toUpperCase = databaseIsCaseSensitive;
                isRemoveNonAscii = connectionDB.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
                break;

            case SEARCH_TYPE_LIKE_FULL:
                sign = a.a("");
                upperStart = databaseIsCaseSensitive ? (new StringBuilder(String.valueOf(a.a("")))).append(connectionDB.getMetaData().getUpperFunctionStart()).toString() : "";
                upperEnd = databaseIsCaseSensitive ? (new StringBuilder(String.valueOf(a.a("")))).append(connectionDB.getMetaData().getUpperFunctionEnd()).toString() : "";
                percentStart = a.a("");
                percentEnd = a.a("");
                toUpperCase = databaseIsCaseSensitive;
                isRemoveNonAscii = connectionDB.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
                break;

            case SEARCH_TYPE_LIKE_POS:
                sign = a.a("");
                upperStart = databaseIsCaseSensitive ? (new StringBuilder(String.valueOf(a.a("")))).append(connectionDB.getMetaData().getUpperFunctionStart()).toString() : "";
                upperEnd = databaseIsCaseSensitive ? (new StringBuilder(String.valueOf(a.a("")))).append(connectionDB.getMetaData().getUpperFunctionEnd()).toString() : "";
                percentStart = "";
                percentEnd = a.a("");
                toUpperCase = databaseIsCaseSensitive;
                isRemoveNonAscii = connectionDB.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
                break;

            case SEARCH_TYPE_LIKE_PRE:
                sign = a.a("");
                upperStart = databaseIsCaseSensitive ? (new StringBuilder(String.valueOf(a.a("")))).append(connectionDB.getMetaData().getUpperFunctionStart()).toString() : "";
                upperEnd = databaseIsCaseSensitive ? (new StringBuilder(String.valueOf(a.a("")))).append(connectionDB.getMetaData().getUpperFunctionEnd()).toString() : "";
                percentStart = a.a("");
                percentEnd = "";
                toUpperCase = databaseIsCaseSensitive;
                isRemoveNonAscii = connectionDB.getMetaData().isRemoveNonAsciiCharsOnTextSearch();
                break;

            case SEARCH_TYPE_EQUAL_CASE_SENSITIVE:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                toUpperCase = false;
                break;

            case SEARCH_TYPE_GREATER:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                toUpperCase = false;
                break;

            case SEARCH_TYPE_LOWER:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                toUpperCase = false;
                break;

            case SEARCH_TYPE_GREATER_OR_EQUAL:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                toUpperCase = false;
                break;

            case SEARCH_TYPE_LOWER_OR_EQUAL:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                toUpperCase = false;
                break;

            case SEARCH_TYPE_EQUAL_DATE:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isDate = true;
                break;

            case SEARCH_TYPE_GREATER_DATE:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isDate = true;
                break;

            case SEARCH_TYPE_LOWER_DATE:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isDate = true;
                break;

            case SEARCH_TYPE_GREATER_OR_EQUAL_DATE:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isDate = true;
                break;

            case SEARCH_TYPE_LOWER_OR_EQUAL_DATE:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isDate = true;
                break;

            case SEARCH_TYPE_EQUAL_NUMERIC:
            case SEARCH_TYPE_EQUAL_OLD_NUMERIC:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                break;

            case SEARCH_TYPE_EQUAL_NUMERIC_NEW:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isNumber = true;
                break;

            case SEARCH_TYPE_GREATER_NUMERIC_NEW:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isNumber = true;
                break;

            case SEARCH_TYPE_LOWER_NUMERIC_NEW:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isNumber = true;
                break;

            case SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isNumber = true;
                break;

            case SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW:
                sign = a.a("");
                upperStart = "";
                upperEnd = "";
                percentStart = "";
                percentEnd = "";
                isNumber = true;
                break;
        }
        // The first condition gets fixed opening text, and later ones are joined with join, for
        // example AND.
        if (oper.length() == 0)
            oper = a.a("");
        else
            oper = (new StringBuilder(String.valueOf(oper))).append(a.a("")).append(join).toString();
        _column = (new StringBuilder(String.valueOf(upperStart))).append(preparedSQL.toString()).append(upperEnd).toString();
        oper = (new StringBuilder(String.valueOf(oper))).append(a.a("")).append(a.a("")).append(_column).toString();
        // In master-detail mode the item value names a column of the master row and is replaced by
        // that column's current value; a null item value stays null.
        if (isMasterDetail) {
            if (_value != null)
                _value = rs.getObject(_value.toString());
            else
                _value = null;
        }
        if (_value != null && (_value instanceof String) && _value.toString().toUpperCase().equals(""))
            _value = null;
        // A null value produces a null test, and only the column's own parameters are bound.
        if (_value == null) {
            oper = String.valueOf(oper) + a.a("");
            params.addAll(preparedSQL.getValues());
        } else {
            // A date string is parsed by Functions.toDate and bound as java.sql.Date; a string
            // that cannot be parsed raises a WFRException carrying the value.
            if (isDate && (_value instanceof String)) {
                try {
                    java.util.Date _tempDate = Functions.toDate(_value
                            .toString());
                    params.add(new Date(_tempDate.getTime()));
                } catch (Exception e) {
                    throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT_ALLOWED_FORMAT, _value);
                }
            } else if (isNumber && (_value instanceof String)) {
                // A number string goes through Functions.toNumber, and a null result raises a
                // WFRException.
                _value = Functions.toNumber(_value.toString());
                if (_value == null)
                    throw new WFRException(ExceptionMessage.ERROR_INVALID_NUMBER_FORMAT_ALLOWED_FORMAT, _value);
                params.add(_value);
            } else {
                if (_value instanceof String) {
                    if (toUpperCase)
                        _value = _value.toString().toUpperCase();
                    if (isRemoveNonAscii)
                        _value = Functions.translateAcentos(_value.toString());
                }
                params.addAll(preparedSQL.getValues());
                params.add(_value);
            }
            oper = (new StringBuilder(String.valueOf(oper))).append(a.a("")).append(sign).append(a.a(""))
                    .append(connectionDB.getMetaData().concatValues(percentStart, a.a(""), percentEnd)).toString();
            // Full pattern search adds three more comparisons on the same column, each repeating
            // the column's own parameters and the value, so params grows by four copies of that
            // pair; a plain column with no parameters adds four value entries.
            if (item.type == SEARCH_TYPE_LIKE_FULL) {
                oper = oper + a.a("") + _column + a.a("") + sign + a.a("")
                        + connectionDB.getMetaData().concatValues(a.a(""), a.a(""));
                oper = oper + a.a("") + _column + a.a("") + sign + a.a("")
                        + connectionDB.getMetaData().concatValues(a.a(""), a.a(""));
                oper = oper + a.a("") + _column + a.a("") + sign + a.a("");

                params.addAll(preparedSQL.getValues());
                params.add(_value);
                params.addAll(preparedSQL.getValues());
                params.add(_value);
                params.addAll(preparedSQL.getValues());
                params.add(_value);
            }
        }
        oper = (new StringBuilder(String.valueOf(oper))).append(a.a("")).toString();
        return oper;
    }

    public ResultSet doMasterDetail(ResultSet rs, Object object, Criteria criteria, boolean isHR) throws Exception {
        return search(rs, object, criteria, "AND", isHR, null, 0, db);
    }

    /**
     * Same as the main search with no filter and mode 0, on the given connection.
     */
    public ResultSet search(ResultSet rs, Object object, Criteria criteria, String join, boolean isMasterDetail, DBConnection connectionDB, HttpServletRequest request) throws Exception {
        return search(rs, object, criteria, join, isMasterDetail, null, 0, connectionDB, request);
    }

    public void beginWork(HttpServletRequest request) {
        db.beginWork(request);
    }

    public Criteria parseFilter(ResultSet rs, String SQL, HttpServletRequest request) throws Exception {
        return parseFilter(rs, SQL, request, true);
    }

    /**
     * Keeps the data-connection name and opens the connection from data source, sysGen and that
     * name together.
     */
    public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dataSource, String sysGen, String dataConn) throws Exception {
        resultSetPropertiesByRs = new HashMap();
        objectProperties = new TreeMap<String, ResultSetProperties>();
        originalData = new BinaryData();
        newData = new BinaryData();
        databaseIsCaseSensitive = false;
        dataConnection = "";
        this.sys = sys;
        this.htmlInterface = htmlInterface;
        databaseIsCaseSensitive = sys.getConfig(a.a("")).trim().equals("");
        dataConnection = dataConn;
        db = sys.getNewDBConnection(dataSource, sysGen, dataConn, this);
        cache = new HashMap();
        db.createSubconnections(sys);
    }

    /**
     * Null when no set is registered for the component code.
     */
    public ResultSet getObjectResultSet(String objCode) throws Exception {
        if (objectProperties.containsKey(objCode))
            return ((ResultSetProperties) objectProperties.get(objCode)).getResultSet();
        else
            return null;
    }

    /**
     * Mode 2 of the registered properties; an unregistered set is not in insert.
     */
    public boolean isInInsert(ResultSet rs) {
        if (resultSetPropertiesByRs.containsKey(rs)) {
            ResultSetProperties entry = (ResultSetProperties) resultSetPropertiesByRs
                    .get(rs);
            return entry.getMode() == 2;
        } else {
            return false;
        }
    }

    /**
     * Runs the set again through its connection, registers the new set under the form code, which
     * closes the old one if it was registered there, and moves to the first row.
     */
    public ResultSet refreshData(String form, WFRResultSet rs) throws Exception {
        ResultSet crs = rs.getConnection().refreshResultSet(rs);
        setFormResultSet(form, crs);
        crs.next();
        return crs;
    }

    public WFRAccessUser getUser() {
        return user;
    }

    /**
     * Null when nothing is stored for this column and form.
     */
    public String getCachedValue(WFRForm form, String column) {
        String objCode = (new StringBuilder(String.valueOf(column))).append(a.a("")).append(form.getCode()).toString();
        return (String) cache.get(objCode);
    }

    /**
     * Cuts everything from the first pattern match in the upper-cased text; the SQL is unchanged
     * when nothing matches.
     */
    public static String removeOrderBy(String SQL) {
        Pattern p = Pattern.compile(a.a(""));
        Matcher m = p.matcher(SQL.toUpperCase());
        if (m.find())
            SQL = SQL.substring(0, m.start());
        return SQL;
    }

    private ResultSetProperties createObjectResultSetProperties(String code, ResultSet rs) {
        return createResultSetProperties(objectProperties, code, rs);
    }

    public ResultSet search(ResultSet rs, Object object, Criteria criteria, String join, boolean isMasterDetail, Criteria filter, DBConnection connection) throws Exception {
        return search(rs, object, criteria, join, isMasterDetail, filter, 0, connection);
    }

    public ResultSet getFormResultSet(String f) throws Exception {
        return getFormResultSet(f, null);
    }

    /**
     * True for the java.sql.Types codes LONGVARBINARY (-4), BINARY (-2), BLOB (2004), CLOB (2005)
     * and VARBINARY (-3).
     */
    public static boolean isBinary(ResultSet rs, String field) throws Exception {
        int type = rs.getMetaData().getColumnType(rs.findColumn(field));
        return type == -4 || type == -2 || type == 2004 || type == 2005
                || type == -3;
    }

    static {
        TABLE_NAME_PATTERN = Pattern.compile(a.a(""), Pattern.DOTALL);
        logger = Logger.getLogger(WFRData.class);
    }

    /**
     * Database-specific type name reported by the driver for the column.
     */
    public static String getDataType(ResultSet rs, String field) throws Exception {
        String result = rs.getMetaData().getColumnTypeName(rs.findColumn(field));
        return result;
    }

    /**
     * A column is read-only when the driver reports a table other than the query's main table,
     * compared without regard to case.
     */
    public static boolean isReadOnly(String SQL, ResultSet rs, String field) throws Exception {
        if (rs.getMetaData().getTableName(rs.findColumn(field)).compareToIgnoreCase(getMainTable(SQL)) != 0)
            return true;
        else
            return false;
    }

    /**
     * Looks for one token in the upper-cased SQL, or for a second token if the first is absent,
     * and when the first is found the position moves one character further. It skips four
     * characters past that position, turns line breaks, tabs and commas into spaces, takes the
     * next word, and keeps the TABLE_NAME_PATTERN match inside it. Null or blank SQL, or no match,
     * gives empty text.
     */
    public static String getMainTable(String SQL) {
        String mainTable = "";
        if (SQL == null || SQL.trim().length() <= 0)
            return "";
        int pos;
        if ((pos = SQL.toUpperCase().indexOf(a.a(""))) == -1)
            pos = SQL.toUpperCase().indexOf(a.a(""));
        else
            pos++;

        // The trailing space ensures indexOf(' ') finds the end of the word even when the name
        // ends the text.
        mainTable = (new StringBuilder(String.valueOf(SQL.substring(pos + 4).trim()))).append(' ').toString();
        mainTable = mainTable.replace('\n', ' ').replace('\r', ' ')
                .replace('\t', ' ').replace(',', ' ');
        mainTable = mainTable.substring(0, mainTable.indexOf(' ')).trim();
        Matcher m = TABLE_NAME_PATTERN.matcher(mainTable);
        if (m.find())
            mainTable = m.group();
        else
            mainTable = "";
        return mainTable;
    }

    /**
     * System tokens are replaced before PreparedSQL resolves the remaining parameters against the
     * form and request.
     */
    public PreparedSQL parseParams(String SQL, WFRForm form, HttpServletRequest request) throws Exception {
        SQL = parseSystemParams(SQL);
        return new PreparedSQL(SQL, this, form, request);
    }

    /**
     * Falls back to the system's file when none was set with setFile.
     */
    public WFREFile getFile() {
        if (file == null)
            return sys.getFile();
        else
            return file;
    }

    /**
     * Unregistered forms get Criteria.BLANK_CRITERIA instead of null.
     */
    public Criteria getFormFilter(String form) {
        if (formProperties.containsKey(form)) {
            ResultSetProperties entry = (ResultSetProperties) formProperties
                    .get(form);
            return entry.getFilter();
        } else {
            return Criteria.BLANK_CRITERIA;
        }
    }

    /**
     * Inserts a row from request values; checkFields runs version checks only when
     * ignoreEmptyFields is false. Without caching, the rule may cancel, and otherwise the insert
     * runs through execInsertStatement. With caching, the SQL is stored in the form data and
     * ignoreEmptyFields chooses between updating a cached insert and caching a new one. An
     * optional procedure may follow, and failures are logged and passed to checkException.
     */
    public WFRFormData doInclude(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter out, boolean writeBottons, boolean ignoreEmptyFields) throws Exception {
        checkActionPermission(sys.getSecurityProperties().formValidateNavigatorAction(), getFormPermission(form).getInclude() && form.getIMGInclude());

        DBConnection _db = rs.getConnection();
        WFRFormData oldData = checkFields(sortVisibleComponents(form.getMainComponents()), true, request, form, rs, true, !ignoreEmptyFields, out);
        oldData.setDevelopmentMode(writeBottons);
        boolean doCache = ((CachedResultSet) rs).doCache();
        oldData.setCached(doCache);
        boolean execute = true;
        try {
            execute = oldData.executeTrigger("");
            // rs receives the posted values before any SQL, so the row shows them even when the
            // rule cancels the insert.
            oldData.updateResultSet();
            String SQL = "";
            if (execute) {
                if (!doCache) {
                    StringBuffer logSQL = new StringBuffer();
                    Variant ruleResult = oldData.executeRule("");
                    boolean executeFurther = true;
                    if (ruleResult != null && CANCELPOST.equals(ruleResult.toString()))
                        executeFurther = false;
                    if (executeFurther) {
                        SQL = getInsertSQL(form, rs, oldData);
                        logSQL.append(SQL);
                        Object autoincKey;
                        // A non-null return is the generated key; it is written into both the form
                        // data and rs, so later steps see the new row's key.
                        if ((autoincKey = _db.execInsertStatement(SQL, form.getTable(), oldData.getAutoincField() != null ? oldData.getAutoincField().field : null, oldData, logSQL)) != null) {
                            oldData.changeValue(oldData.getAutoincField().field, autoincKey);
                            rs.updateObject(oldData.getAutoincField().field, autoincKey);
                        }
                        oldData.updateResultSet();
                        if (form.redoAccess())
                            sys.redoAccess(connection());
                    }
                } else {
                    SQL = getInsertSQL(form, rs, oldData);
                    oldData.setSQL(SQL);
                    if (ignoreEmptyFields)
                        ((CachedResultSet) rs).updateSQLInsert(oldData);
                    else
                        ((CachedResultSet) rs).cacheInsert(oldData);
                    getResultSetProperties(rs).setRefreshMode(3);
                }
            }
            String postSQL = "";
            if ((postSQL = request.getParameter(a.a(""))) != null && postSQL.length() > 0)
                exeStoredProcedureParams(form, postSQL, Functions.fromISOtoBASE(request.getParameter(a.a(""))), false, request);
        } catch (Exception e) {
            logger.error("", sys.getCode(), e);
            checkException(form, e, ExceptionMessage.LABEL_INCLUDE, _db);
        }
        return oldData;
    }

    public void endWork(HttpServletRequest request) {
        db.endWork(request);
    }

    /**
     * Builds criteria from the filter text against rs, this instance and the request;
     * blankIfNotFound is passed to Criteria unchanged.
     */
    public Criteria parseFilter(ResultSet rs, String SQL, HttpServletRequest request, boolean blankIfNotFound) throws Exception {
        return new Criteria(SQL, rs, this, request, blankIfNotFound);
    }

    public Criteria parseMasterDetail(ResultSet rs, String SQL, HttpServletRequest request) throws Exception {
        return new Criteria(SQL, rs, this, request);
    }
}
