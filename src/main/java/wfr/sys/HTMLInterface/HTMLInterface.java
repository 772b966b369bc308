/*
 * Holds one web user's session state for one system and runs login, access checks, form, report
 * and search rendering, rule execution, and the streaming of stored files and images. getInstance
 * keeps one instance per system code as an HTTP session attribute, creating and storing it when it
 * is absent and setting its Resources on every call. logonSys fills user, password, data and
 * wfrAccessUser, and the check methods test user and password, so a successful logon must come
 * before those checks pass. Most methods reach the database through data.connection(), so data has
 * to be set first by logonSys or connect. The object is serializable: sys is transient and
 * readObject reloads it from sysCode. As a session binding listener it sets the session timeout
 * when bound and closes data when unbound.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import unnamed.a;

import wfr.com.ComponentInterface;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRDefaultValue;
import wfr.com.WFRExport;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRSkin;
import wfr.com.WFRSystem;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLInterface implements HttpSessionBindingListener, Serializable {

    /**
     * Per-session database access. It is null until logonSys or connect sets it, and disconnect
     * sets it back to null; methods that call data.connection() without a check need it set.
     */
    private WFRData data;
    private String remoteHost;
    /**
     * Failed-logon limit used by logonSys: the check is tries > maxTries, so after six failures
     * the seventh call is refused.
     */
    private final int maxTries = 5;
    /**
     * One of the three patterns executeRule tries on each rule input, in the order literalPattern,
     * fieldNoDBAwarePattern, fieldPattern; the first find() wins and executeRule reads capture
     * group 1, so each pattern needs that group.
     */
    private static final Pattern fieldNoDBAwarePattern = Pattern.compile(a.a(""));
    /**
     * Transient, so it is not written with the session; readObject restores it from sysCode, which
     * the constructor sets for this reason.
     */
    private transient WFRSystem sys;
    private String password;
    public static final int ACCESS_TYPE_REPORT = 2;
    private WFRSkin.WFRUserInfo userInfo;
    private static final Pattern literalPattern = Pattern.compile(a.a(""));
    private Resources resources;
    /**
     * Starts as true in the constructor and is replaced with wfrAccessUser.isInternal() at each
     * successful logon.
     */
    private boolean isinternal;
    /**
     * Grid orders keyed by a fixed prefix plus system code plus component code, the key getOrder
     * reads.
     */
    private Map<String, WFRGridOrder> orders;
    private String sysCode;
    public static final ThreadLocal<javax.servlet.http.HttpServletResponse> CURRENT_RESPONSE = new ThreadLocal<javax.servlet.http.HttpServletResponse>();
    public static final int ACCESS_TYPE_ALL = 1;
    private static final Pattern fieldPattern = Pattern.compile(a.a(""));
    /**
     * Count of consecutive failed logons; each failure adds one and a successful logon resets it
     * to 0.
     */
    private int tries;
    private static Logger logger = Logger.getLogger(HTMLInterface.class);
    private HTMLShortcut shortcut;
    private WFRAccessUser wfrAccessUser;
    /**
     * Per-form cache of field default values, filled lazily by getFieldDefaultValue and keyed by
     * form code, then field code.
     */
    private Map<String, Map<String, WFRFieldDefaultValue>> defaultValuesMap;
    private String remoteAddress;
    private static final long serialVersionUID = -8933230054373894904L;
    private String user;
    private boolean webModule = false;
    private WFRSkin.WFRSkinInfo skin;
    /**
     * NORMAL by default, and logonSys sets it back to NORMAL, so development access has to be set
     * with setAccess after logon.
     */
    private AccessType access;
    /**
     * Per-thread current request, read by executeRule as a fallback source for field values; get()
     * returns null on a thread where nothing was set, and executeRule then skips the fallback.
     */
    public static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
    /**
     * Session timeout in seconds, the unit setMaxInactiveInterval uses; valueBound overwrites it
     * from configuration.
     */
    private int sessionTime;
    private Map<String, List<WFRTabableField>> tabableFieldMap;

    public WFRData getData() {
        return data;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public boolean isInternal() {
        return isinternal;
    }

    /**
     * Writes a file into every database field mapped by the component fieldCode of formCode,
     * through an HTMLForm built with no key syntax and fixedForm set to true.
     */
    public void updateFile(String formCode, String fieldCode, File file, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws Exception {
        WFRForm form = sys.getForm(formCode, data.connection());
        WFRComponent component = form.getComponent(fieldCode);

        HTMLForm f = createForm(formCode, out, request, response, "", true);
        String[] fields = component.getFields();
        for (String field : fields) {
            f.writeFileToStream(field, file);
        }

    }

    public Map<String, WFRGridOrder> getOrders() {
        return orders;
    }

    /**
     * Called by the container when this object leaves the session or the session ends. A logout is
     * logged only when a user is set, but data is closed either way; all exceptions are swallowed
     * so unbinding never fails.
     */
    public void valueUnbound(HttpSessionBindingEvent hsbe) {
        try {
            if (user.length() > 0) {
                logger.info(getUser(), getSystem().getCode(), a.a(""),
                        a.a("") + getUser() + a.a("") + new Date() + a.a("") + sys.getCode());
            }
            if (data != null) {
                data.close(hsbe.getSession());
            }
            logger.info(getUser(), getSystem().getCode(), a.a("") + hsbe.getSession().getId());
        } catch (Exception e) {
        }

    }

    /**
     * On an access failure it writes a small page holding the exception message to w, then
     * rethrows so the caller stops too. Type is ACCESS_TYPE_ALL or ACCESS_TYPE_REPORT, as in
     * checkAccess.
     */
    public void checkJSPAccess(Writer w, boolean checkRights, int type) throws Exception {

        PrintWriter out = new PrintWriter(w);

        try {
            this.checkAccess(checkRights, type);
        } catch (Exception e) {
            out.println(a.a("")
                    + JS.getPath(a.a(""))
                    + a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + e.getMessage() + a.a(""));
            out.println(a.a(""));
            out.println("");
            throw e;
        }
    }

    public String getPassword() {
        return password;
    }

    /**
     * Same rule as doCheckAccess with the system check switched on: empty user or password throws
     * WFRAccessDenied, and otherwise the access user's own check runs.
     */
    public void checkAuthentication() throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
        if (this.user.length() == 0 || this.password.length() == 0) {
            throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
        }
        if (wfrAccessUser != null) {
            wfrAccessUser.checkAccess(false);
        }
    }

    public Map<String, List<WFRTabableField>> getTabableFieldMap() {
        return tabableFieldMap;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /**
     * Loads the row named by row through the form's SQL on the session connection and streams
     * column img from it. The result set is closed in finally, even when writeStream throws.
     */
    public void designImageStream(String frm, String img, String row, HttpServletResponse response, ServletContext application) throws Exception {
        ResultSet rs;
        WFRForm formWfr = sys.getForm(frm, data.connection());
        rs = null;

        try {
            rs = data.doMasterDetail(null, formWfr.getSQL(), new Criteria(row), false);
            writeStream(rs, img, response, application);

        } finally {
            DBConnection.close(rs);
        }

    }

    public boolean isDevelopmentMode() {
        return getAccess() == AccessType.DEVELOPMENT;
    }

    /**
     * An authenticated user may open any form. Otherwise the form must already be loaded and its
     * GUID listed among the system's external forms. The loaded check comes before getForm, which
     * is called here with no connection.
     */
    public void checkFormAuthorization(String formCode) throws Exception {
        if (isAuthenticated()) {
            return;
        }
        if (!sys.formIsLoaded(formCode)) {
            throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);
        }

        WFRForm form = sys.getForm(formCode, null);
        if (sys.getExternalForms().contains(form.getGuid())) {
            return;
        }
        throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM);
    }

    /**
     * Sets access first so design sees it, then positions on row. Mode 0 switches to edit and mode
     * 1 to include; any other value keeps the form's current mode.
     */
    public void designForm(HTMLForm frm, int row, int mode) throws Exception {
        frm.setAccess(access);
        frm.absolute(row);
        if (mode == 0) {
            frm.edit();
        }
        if (mode == 1) {
            frm.include();
        }
        frm.design();



    }

    /**
     * Unlike checkAccess, a missing login raises WFRUserNotLogged rather than WFRAccessDenied.
     */
    public void checkLogon() throws WFRUserNotLogged {
        if (this.user.length() == 0 || this.password.length() == 0) {
            throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
        }

    }

    public void setSessionTime(int sessionTime) {
        this.sessionTime = sessionTime;

    }

    public WFRAccessUser getAcessUser() {
        return wfrAccessUser;
    }

    public boolean isManager() {
        if (wfrAccessUser != null) {
            return wfrAccessUser.isManagerOf(sys.getRealCode());
        }
        return false;
    }

    public Resources getResources() {
        return this.resources;
    }

    /**
     * When no one is logged in and REQUER_AUTENTICACAO matches a fixed value (ignoring case), it
     * logs on automatically with fixed credentials, with redirect on and no password change.
     * Otherwise it raises WFRUserNotLogged.
     */
    public void checkLogon(HttpServletRequest request, HttpServletResponse response, PrintWriter out) throws Exception {

        if (this.user.length() == 0 || this.password.length() == 0) {
            if (sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))) {
                logonSys(out, a.a(""), a.a(""), null, request, response, false, true);
            } else {
                throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
            }
        }

    }

    public Map<String, Map<String, WFRFieldDefaultValue>> getDefaultValuesMap() {
        return defaultValuesMap;
    }

    /**
     * Takes the system code from a request parameter and falls back to a request attribute only
     * when the parameter is absent; if neither is present, a null code is passed on.
     */
    public static HTMLInterface getInstance(HttpServletRequest request) throws Exception {

        String sysCode = request.getParameter(a.a(""));
        if (sysCode == null && request.getAttribute(a.a("")) != null) {
            sysCode = String.valueOf(request.getAttribute(a.a("")));
        }


        return getInstance(request, sysCode);
    }

    /**
     * Reports skip the check while the web-module flag is set. Every other type value, including
     * ACCESS_TYPE_ALL, goes through doCheckAccess.
     */
    public void checkAccess(boolean checkSystemAccess, int type) throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
        switch (type) {
            case ACCESS_TYPE_REPORT:
                // Relatórios no módulo web não exigem verificação de acesso
                if (!webModule) {
                    doCheckAccess(checkSystemAccess);
                }
                break;
            default:
                doCheckAccess(checkSystemAccess);
        }
    }

    /**
     * Unlike the other overloads, streams column img from the form's result set held in data
     * rather than querying by row.
     */
    public void designImageStream(String frm, String img, String row, PrintWriter out, HttpServletResponse response, ServletContext application) throws Exception {
        ResultSet rs;
        rs = data.getFormResultSet(frm);
        writeStream(rs, img, response, application);

    }

    public void disconnectIfNotLogged() {
        if ((this.user == null) || (this.user.length() == 0)) {
            disconnect();
        }

    }

    /**
     * Tests only user, not password. Example: a logon that ends in WFRMustChangePassword keeps the
     * user set, so this returns true even though the check methods may still fail.
     */
    public boolean isAuthenticated() {
        return this.user != null && this.user.length() > 0;
    }

    /**
     * Cached after the first call; later calls return the same object.
     */
    public WFRSkin.WFRUserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = sys.getSkin().getUserInfo(this.user);
        }
        return userInfo;
    }

    public void logonSys(PrintWriter out, String user, String passw, String menu, HttpServletRequest request, HttpServletResponse response, boolean changePassword, boolean redirect) throws Exception {
        logonSys(out, user, passw, menu, request, response, changePassword, redirect, true);
    }

    /**
     * An empty key syntax and a non-empty one reach the same constructor, the first one passing an
     * empty string.
     */
    public HTMLReportBuilder createReport(String frm, PrintWriter out, HttpServletRequest request, HttpServletResponse response, String keySyntax, boolean newConnection) throws Exception {
        HTMLReportBuilder report_form = null;




        if (keySyntax.length() == 0) {
            report_form = new HTMLReportBuilder(this, sys, frm, data, out, "", newConnection, true, true);
        } else {
            report_form = new HTMLReportBuilder(this, sys, frm, data, out, keySyntax, newConnection, true, true);
        }
        report_form.setHttpServletRequest(request);
        report_form.setHttpServletResponse(response);
        return report_form;
    }

    /**
     * Empty user or password always fails first. The access user's check runs only when
     * checkSystemAccess is true and wfrAccessUser is not null.
     */
    private void doCheckAccess(boolean checkSystemAccess) throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
        if (this.user.length() == 0 || this.password.length() == 0) {
            throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
        }
        if (checkSystemAccess && wfrAccessUser != null) {
            wfrAccessUser.checkAccess(false);
        }
    }

    public WFRSystem getSystem() {
        return sys;
    }

    public String getUser() {
        return user;
    }

    public int getSessionTime() {
        return sessionTime;
    }

    /**
     * Wraps w in a PrintWriter and pairs it with the session's connection, so data must be set.
     */
    public WFRExport getExport(Writer w) {
        PrintWriter out = new PrintWriter(w);
        return new WFRExport(data.connection(), out);
    }

    /**
     * Writes a page that points at the logon form with the system code, the URL-encoded error
     * message (empty when e is null) and the user name. It also stores the JS-escaped stack trace
     * in a session attribute. Exceptions are swallowed so drawing the logon page never raises.
     */
    public void designLogon(PrintWriter out, HttpServletRequest request, WFRUserNotLogged e, Resources resources) {
        try {
            out.println(a.a("")
                    + JS.getPath(a.a("")) + a.a(""));
            String formLogon = a.a("") + sys.getCode() + a.a("")
                    + URLEncoder.encode((e == null) ? ("") : (e.getShowMessage(resources)), Settings.CHARSET) + a.a("")
                    + ((e == null) ? ("") : (e.getUser()));
            request.getSession().setAttribute(a.a(""), Functions.stringToJs(Functions.getStackTrace(e, resources)));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + formLogon + a.a(""));
            out.println(a.a(""));
            out.println("");

        } catch (Exception exce) {
        }

    }

    /**
     * Passes for any authenticated user, or for anyone when ruleCode is listed among the system's
     * external rules.
     */
    public void checkRuleAuthorization(String ruleCode) throws Exception {
        if (this.isAuthenticated() || sys.getExternalRules().contains(ruleCode)) {
            return;
        }

        throw new WFRException(ExceptionMessage.ERROR_CANNOT_EXECUTE_EXTERNAL_RULE, ruleCode);
    }

    /**
     * keys and keysValues are parallel lists, and index i pairs a column with its value. Only the
     * first matching row is streamed; if no row matches, nothing is written.
     */
    public void writeStream(String form, String field, List keys, List keysValues, HttpServletResponse response, ServletContext application) throws Exception {

        String where = "";
        ResultSet rs = null;
        int i;

        // The first key gets an opening fragment and each later key a joining fragment, then key,
        // fixed separator, value and closing fragment. Example: keys [A, B] with values [1, 2]
        // give opening+A+sep+1+close+join+B+sep+2+close. An empty keys list leaves where empty, so
        // the query has no filter.
        for (i = 0; i < keys.size(); i++) {

            if (i == 0) {
                where = a.a("");
            } else {
                where = where + a.a("");
            }

            where = where + (String) keys.get(i) + a.a("") + (String) keysValues.get(i) + a.a("");
        }

        try {
            rs = data.connection().getResultSet(a.a("") + field + a.a("") + form + where);
            if (rs.next()) {
                writeStream(rs, field, response, application);
            }
        } finally {
            DBConnection.close(rs);
        }
    }

    /**
     * The main logon path: counts failures, stores credentials and the access user, optionally
     * writes the start redirect, then logs and builds the shortcut.
     */
    public void logonSys(PrintWriter out, String user, String passw, String menu, HttpServletRequest request, HttpServletResponse response, boolean changePassword, boolean redirect, boolean execute) throws Exception {
        try {
            // This throw is inside the try, so a refused attempt also increments tries; only a
            // later successful logon resets it.
            if (tries > maxTries) {
                throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, user, passw);
            }
            // The development flag is read here, before access is reset to NORMAL below.
            data = sys.logon(user, passw, menu, changePassword, request.getRemoteHost(), request.getRemoteAddr(), getAccess() == AccessType.DEVELOPMENT, out, request, this);
            this.user = user;
            this.password = passw;
            this.wfrAccessUser = data.getUser();
            isinternal = wfrAccessUser.isInternal();
            // Cleared so getSkin loads the skin of the newly logged-on user.
            this.skin = null;
            access = AccessType.NORMAL;

            // The forced password-change check is skipped only when the system property and both
            // credentials all match their fixed values.
            if (!sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))
                    || !user.equals(a.a("")) || !passw.equals(a.a(""))) {
                wfrAccessUser.checkMustChangePasswordAtLogon();
            }

            // The start action uses the request's query string, escaped for JavaScript, when there
            // is one, and otherwise the system code; with execute false a further fixed fragment
            // is added.
            if (redirect) {
                out.println("");
                String startAction = a.a("");
                if (request.getQueryString() != null && request.getQueryString().length() > 0) {
                    startAction += Functions.stringToJs(request.getQueryString());
                } else {
                    startAction += a.a("") + sys.getCode();
                }
                if (!execute) {
                    startAction += a.a("");
                }
                startAction += a.a("");
                out.println(startAction);
                
                out.println("");
            }
            tries = 0;


            logger.info(getUser(), getSystem().getCode(), a.a(""),
                    a.a("") + user + a.a("") + new Date() + a.a("") + sys.getCode() + a.a("") + request.getRemoteAddr());
            // Built only after a successful logon, so getShortcut returns null before that.
            shortcut = new HTMLShortcut(this);

        } catch (Exception e) {
            // Every failure adds to the limit count. Credentials are cleared except on
            // WFRMustChangePassword, which keeps the user set so the password can be changed; data
            // and wfrAccessUser are not reset here.
            tries++;
            if (!(e instanceof WFRMustChangePassword)) {
                this.user = "";
                this.password = "";
            }
            throw e;
        }

    }

    /**
     * Loads a form's defaults on first use through WFRDefaultValue for the current user, using the
     * sys argument rather than the field. A form whose map came back empty is reloaded on every
     * call. On IOException the error is logged, nothing is cached, and null is returned.
     */
    public WFRFieldDefaultValue getFieldDefaultValue(String formCode, WFRSystem sys, String fieldCode) {
        WFRFieldDefaultValue fieldDefaultValue = null;
        Map<String, WFRFieldDefaultValue> fieldDefaultValueMap = defaultValuesMap.get(formCode);

        try {
            if ((fieldDefaultValueMap == null || fieldDefaultValueMap.isEmpty())) {
                fieldDefaultValueMap = new HashMap<String, WFRFieldDefaultValue>();
                (new WFRDefaultValue(user)).carregarFieldDefaultValueMap(fieldDefaultValueMap, formCode, sys);
                defaultValuesMap.put(formCode, fieldDefaultValueMap);
            }
            fieldDefaultValue = (WFRFieldDefaultValue) fieldDefaultValueMap.get(fieldCode);
        } catch (IOException ex) {
            logger.error(getUser(), getSystem().getCode(), ex.getMessage(), ex);
        }

        return fieldDefaultValue;
    }

    /**
     * Only the first action of the event is handled, and only when its code is 12 and the checked
     * parameter is not empty. The rule's inputs are built from the action's input list, the rule
     * runs in a transaction, and changed grid components may be redrawn.
     */
    public void executeRule(ComponentInterface component, String eventCode, WFRFormData formData, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws Exception {
        List actionList = component.getActions(eventCode);
        if (actionList == null || actionList.size() <= 0) {
            return;
        }

        WFRAction action = (WFRAction) actionList.get(0);
        if (action.getCode() != 12) {
            return;
        }
        String ruleCode = action.getParam(a.a(""));
        if (action.getParam(a.a("")).equals("")) {
            return;
        }

        try {
            WFRRuleClient rclient = new WFRRuleClient(sys, data, out, request);
            WFRRule rule = getSystem().getRuleManager().getRuleClass(ruleCode, rclient,
                    data.connection(), formData, this.isDevelopmentMode());
            List inputs = Functions.stringToList(action.getParam(a.a("")), a.a(""));
            // Sized by the rule's declared inputs and filled with VARIANT_NULL, so inputs that are
            // missing or match no pattern stay null; an input list longer than this array would
            // overflow it.
            Variant[] params = new Variant[rule.getInputNames().length];
            int i;

            for (i = 0; i < params.length; i++) {
                params[i] = Variant.VARIANT_NULL;
            }
            // Cada entrada pode ser um literal, um campo lido da requisição ou um campo do formulário
            for (i = 0; i < inputs.size(); i++) {
                String expr = (String) inputs.get(i);
                Matcher matcher;

                if ((matcher = literalPattern.matcher(expr)).find()) {
                    params[i] = VariantPool.get(matcher.group(1));
                } else if ((matcher = HTMLInterface.fieldNoDBAwarePattern.matcher(expr)).find()) {
                    // Reads the field from the form data first. When that gives null, it tries the
                    // current thread's request parameter named by a fixed prefix plus the
                    // component's code, and converts the value with input i's metadata.
                    String field = matcher.group(1);
                    Object value = formData.getValue(new String[]{field});
                    
                    if (value == null && component.getForm() != null) {
                        WFRComponent c = component.getForm().getComponentByName(field);
                        HttpServletRequest req = CURRENT_REQUEST.get();
                        if (c != null && req != null) {
                            value = req.getParameter(a.a("") + c.getCode());
                        }
                    }

                    if (value == null) {
                        params[i] = Variant.VARIANT_NULL;
                    } else {
                        params[i] = new Variant(rule.getMetaData().get(i), value.toString());
                    }

                } else if ((matcher = HTMLInterface.fieldPattern.matcher(expr)).find()) {
                    // Data values are wrapped as they are; any other value is converted as text
                    // using input i's metadata.
                    String field = matcher.group(1);
                    Object value = formData.getValue(new String[]{field});

                    if (value == null) {
                        params[i] = Variant.VARIANT_NULL;
                    } else {
                        if (value instanceof Data) {
                            params[i] = new Variant(value);
                        } else {
                            params[i] = new Variant(rule.getMetaData().get(i), value.toString());
                        }
                    }
                }
            }

            // Only commits if execute returns normally. The finally block below always calls
            // rollbackTransaction, so work left uncommitted by a failing rule is rolled back, and
            // rollback errors are swallowed so they don't replace the rule's exception.
            data.connection().startTransactionIfNecessary();
            rule.execute(params);
            data.connection().commitTransaction();

            // The grid is redrawn only when a request exists and a specific parameter is
            // non-empty; executeRule(String) passes a null request, so it never redraws.
            if (request != null) {
                boolean refreshGrid = request.getParameter(a.a("")) != null
                        && request.getParameter(a.a("")).length() > 0;
                if (refreshGrid) {
                    List componentsToUpdate = formData.updateResultSetWithChanged(data);

                    // The surrounding wrapper is written only when out is not an InnerPrintWriter;
                    // inner output receives just the components' HTML.
                    if (!(out instanceof InnerPrintWriter)) {
                        out.println(a.a("") + JS.getPath(a.a(""))
                                + a.a(""));
                        out.println(a.a(""));
                    }

                    for (i = 0; i < componentsToUpdate.size(); i++) {
                        HTMLElement el = HTMLElementFactory.getInstance(this, data,
                                (WFRComponent) componentsToUpdate.get(i), sys, formData.getResultSet(), out);
                        el.setHttpServletRequest(request);
                        el.setHttpServletResponse(response);
                        el.innerHTML(new WFRPrintWriter(out), "");
                    }

                    if (!(out instanceof InnerPrintWriter)) {
                        out.println(a.a(""));
                    }


                }
            }

        } finally {
            try {
                if (data != null) {
                    data.connection().rollbackTransaction();
                }
            } catch (Exception ex) {
            }
        }
    }

    public void checkAccess(boolean checkSystemAccess) throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
        checkAccess(checkSystemAccess, ACCESS_TYPE_ALL);
    }

    /**
     * A binary column is copied to the response. Otherwise the column holds a file name under the
     * files directory: if that file exists, it is copied once under the application directory and
     * the client is redirected there.
     */
    public void writeStream(ResultSet rs, String field, HttpServletResponse response, ServletContext application) throws Exception {

        InputStream in = null;
        boolean binary = WFRData.isBinary(rs, field);
        if (binary) {
            in = rs.getBinaryStream(field);
        } else {
            File newFile = new File(WFRConfig.filesDir() + File.separator + rs.getString(field));
            // Cria os diretórios se não existirem
            new File(newFile.getParent()).mkdirs();
            if (newFile.exists()) {
                File toFile = new File(WFRConfig.dir() + a.a("") + rs.getString(field));
                new File(toFile.getParent()).mkdirs();
                if (!toFile.exists()) Functions.copyFileTo(newFile, toFile);
                response.sendRedirect(a.a("") + rs.getString(field));
                return;
            }
        }
        response.setContentType(a.a(""));
        // A non-binary column whose file is missing leaves in null, so only the content type is
        // set and the body stays empty.
        if (in != null) {
            int size = 0;
            OutputStream out = response.getOutputStream();
            try {

                int read;
                byte[] buffer = new byte[1024];

                // Copies in 1024-byte chunks until read returns -1, adding up size for the content
                // length; both streams are closed in finally.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    size += read;
                }
                response.setContentLength(size);

            } finally {
                in.close();
                out.close();
            }
        }
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Same page as the other designLogon, but for a compile error, and it appends code where that
     * method appends the user name.
     */
    public void designLogon(PrintWriter out, HttpServletRequest request, WFRCompileException e, Resources resources, String code) {
        try {
            out.println(a.a("")
                    + JS.getPath(a.a("")) + a.a(""));
            out.println("");

            String formLogon = a.a("") + sys.getCode() + a.a("")
                    + URLEncoder.encode((e == null) ? ("") : (e.getShowMessage(resources)), Settings.CHARSET) + a.a("") + code;

            request.getSession().setAttribute(a.a(""), Functions.stringToJs(Functions.getStackTrace(e, resources)));

            out.println(a.a("") + formLogon + a.a(""));
            out.println("");

        } catch (Exception exce) {
        }


    }

    /**
     * Passes for any authenticated user, or for anyone when reportCode is listed among the
     * system's external reports.
     */
    public void checkReportAuthorization(String reportCode) throws Exception {
        if (isAuthenticated() || sys.getExternalReports().contains(reportCode)) {
            return;
        }
        throw new WFRException(ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT, reportCode);
    }

    /**
     * Cached on first use: the user's skin when a user is set, otherwise the default skin.
     * logonSys clears the cache, so a default skin cached before logon is replaced afterwards.
     */
    public WFRSkin.WFRSkinInfo getSkin() {
        if (skin == null) {
            if (this.user.length() > 0) {
                skin = sys.getSkin().getSkin(this.user);
            } else {
                skin = sys.getSkin().getDefaultSkin();
            }
        }
        return skin;
    }

    /**
     * No-op while data is null; endWork follows the same rule.
     */
    public void beginWork(HttpServletRequest request) {
        if (data != null) {
            data.beginWork(request);
        }
    }

    /**
     * A grid's sort state: order holds the sort sequence and fields the per-field settings, both
     * untyped collections.
     */
    public class WFRGridOrder {

        public ArrayList order = new ArrayList();
        public HashMap fields = new HashMap();
    }

    public static HTMLInterface getInstance(HttpServletRequest request, String sysCode) throws Exception {

        return getInstance(request, sysCode, null);
    }

    public void checkJSPAccess(Writer w, boolean checkSystemAccess) throws Exception {
        checkJSPAccess(w, checkSystemAccess, ACCESS_TYPE_ALL);
    }

    /**
     * defaultReadObject restores every non-transient field, including sysCode; the transient sys
     * is then fetched again from WFRLoader, so that system must be available under the same code.
     */
    private void readObject(ObjectInputStream in) throws java.io.IOException, ClassNotFoundException, Exception {
        in.defaultReadObject();
        this.sys = WFRLoader.getWFR(sysCode).getSystem();
    }

    private void setResources(Resources resources) throws Exception {
        this.resources = resources;
    }

    /**
     * Uses a new connection rather than the session one, and closes it before rethrowing when the
     * check fails.
     */
    public void checkSerial() throws Exception {
        DBConnection connection = sys.getNewDBConnection();
        try {
            sys.checkSerial(connection);

        } catch (Exception e) {
            connection.closeConnection();
            throw e;
        }
    }

    public void setWebModule(boolean value) {
        webModule = value;
    }

    /**
     * False when no access user is set; otherwise the access user decides.
     */
    public boolean isRootManager() {
        if (wfrAccessUser != null) {
            return wfrAccessUser.isRootManager();
        }
        return false;
    }

    /**
     * Serves both a single-component search (comcode other than -1) and a form-wide search over
     * several fields (comcode -1). Row 1 runs a search with the collected values, and any other
     * row navigates from spos. ajax and plain mode write only the results; otherwise a full page
     * with skin and scripts is wrapped around them.
     */
    public void designComSearch(int row, int show, HttpServletRequest request, HttpServletResponse response, PrintWriter out) throws Exception {
        ArrayList fieldNames = new ArrayList();
        ArrayList fieldValues = new ArrayList();
        ArrayList rawValues = new ArrayList();
        ArrayList searchFields = new ArrayList();
        String formCode = Functions.fromISOtoBASE(request.getParameter(a.a("")));
        String comcode = request.getParameter(a.a(""));
        String comname = request.getParameter(a.a(""));
        String spos = Functions.fromISOtoBASE(request.getParameter(a.a("")));
        boolean ajax = (request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals(""));
        boolean plain = (request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals(""));
        // Integer.parseInt throws NumberFormatException on a non-numeric value; the same holds for
        // comcode below, which must be present and numeric.
        int crow = (request.getParameter(a.a("")) != null) ? Integer.parseInt(request.getParameter(a.a(""))) : -1;
        int i;
        ResultSet rs;
        WFRComponent component;
        WFRForm form = sys.getForm(formCode, data.connection());



        // In web-module mode the form must be in a configured list or among the system's external
        // forms.
        if (this.webModule
                && (WFRConfig.config().getList(a.a(""), a.a("")).indexOf(formCode) == -1)
                && (sys.getExternalForms().indexOf(form.getGuid()) == -1)) {
            throw new WFRException(ExceptionMessage.ERROR_FORM_EXTERNAL_ACCESS_NOT_ALLOWED);
        }


        if (ajax) {
            response.setContentType(a.a("") + Settings.CHARSET);
        }
        // No-cache headers, including a date header of 0, are sent only for partial responses.
        if (ajax || plain) {
            response.setHeader(a.a(""), a.a(""));
            response.setHeader(a.a(""), a.a(""));
            response.setDateHeader(a.a(""), 0);
        }


        if (comname == null) {
            comname = "";
        }

        if (Integer.parseInt(comcode) == -1) {
            ArrayList names = (ArrayList) Functions.stringToList(comname, a.a(""));
            ArrayList fields = (ArrayList) Functions.stringToList(Functions.fromISOtoBASE(request.getParameter(a.a(""))), a.a(""));
            names.trimToSize();
            fields.trimToSize();
            // Parameters are named by a fixed prefix plus the index, and only indices with a
            // non-empty value are kept, so fieldNames, fieldValues, rawValues and searchFields
            // stay aligned. Example: names [x, y, z] with values "", "abc", "" keep only y, "abc"
            // and y's field.
            for (i = 0; i < names.size(); i++) {
                if (request.getParameter(a.a("") + i).length() > 0) {
                    fieldValues.add(Functions.fromISOtoBASE(request.getParameter(a.a("") + i)));
                    fieldNames.add(names.get(i));
                    rawValues.add(request.getParameter(a.a("") + i));
                    searchFields.add(fields.get(i));
                }
            }
        } else {
            fieldNames.add(comname);
            fieldValues.add(Functions.fromISOtoBASE(request.getParameter(a.a(""))));
            rawValues.add(request.getParameter(a.a("")));
        }

        fieldNames.trimToSize();
        fieldValues.trimToSize();
        rawValues.trimToSize();
        searchFields.trimToSize();

        if (!ajax && !plain) {
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a("") + getSkin().getCss() + a.a(""));
            out.println(a.a(""));
            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
            out.println(a.a("") + Settings.CHARSET + a.a(""));
            out.println(a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + getSkin().getDir() + a.a(""));
            out.println(a.a(""));
            out.println("");

            out.println(a.a(""));
        }


        rs = null;
        HTMLNavigationShow html = null;
        if (Integer.parseInt(comcode) != -1) {
            rs = data.getFormResultSet(formCode, request);
            component = form.getComponent(comcode);
            html = (HTMLNavigationShow) HTMLElementFactory.getInstance(this, data, component, sys, rs, out);
            ((HTMLElement) html).setHttpServletRequest(request);
        } else {
            // Form-wide search uses the form's search element, and the show type decides the
            // layout.
            HTMLForm htmlform = createForm(formCode, out, request, response, "", false);
            html = htmlform.getSearch();
            ((HTMLFormSearch) html).setShowType(show);
            // Values for encrypted components are encrypted so they match what is stored.
            // searchFields is filled only on the comcode -1 path, which is the only path that
            // reaches this loop.
            for (i = 0; i < searchFields.size(); i++) {
                List cs = htmlform.getWFRForm().getComponentsByField((String) searchFields.get(i));
                if (cs.size() > 0) {
                    WFRComponent toto = (WFRComponent) cs.get(0);
                    if (toto.isCrypt()) {
                        fieldValues.set(i, Functions.encrypt((String) fieldValues.get(i)));
                    }
                }
            }
        }

        if (spos == null) {
            spos = a.a("");
        }

        // Moves the navigation result set only when crow is positive and differs from the current
        // row.
        if (crow > 0) {
            if ((html.getNavigationResultSet() != null) && (crow != html.getNavigationResultSet().getRow())) {
                html.getNavigationResultSet().absolute(crow);
            }
        }

        if (row == 1) {
            html.searchResults(fieldNames, fieldValues, rawValues, ajax, plain);
        } else {
            html.navigateResults(spos, ajax, plain);
        }

        // The footer is written only for a full page with show 1. For comcode 0 or -1 it also
        // writes whether the form has links.
        if (!ajax && !plain && show == 1) {
            if (Integer.parseInt(comcode) <= 0) {
                out.println("");
                out.println(a.a("") + (this.getData().getFormLink(formCode).size() != 0) + a.a(""));
                out.println(a.a(""));
                out.println("");
            }

            out.println(a.a("")); 
            out.println(a.a(""));
        }
    }

    /**
     * Like the first row-based overload, but the query runs on the form's own connection taken
     * from formWFR.getConnection.
     */
    public void designImageStream(String form, String col, String row, HttpServletResponse response, HttpServletRequest request, ServletContext application) throws Exception {
        ResultSet rs = null;

        WFRForm formWFR = sys.getForm(form, data.connection());

        try {
            rs = data.doMasterDetail((ResultSet) null, formWFR.getSQL(), new Criteria(row), false, formWFR.getConnection(data.connection()));
            writeStream(rs, col, response, application);

        } finally {
            DBConnection.close(rs);
        }

    }

    /**
     * Creates data only when none exists; before logon the user set here is the anonymous user
     * from the constructor.
     */
    public void connect() throws Exception {
        if (data == null) {
            data = new WFRData(sys, this);
            data.setUser(wfrAccessUser);
        }
    }

    public void endWork(HttpServletRequest request) {
        if (data != null) {
            data.endWork(request);
        }
    }

    public void setAccess(AccessType access) {
        this.access = access;
    }

    /**
     * An empty key syntax uses the constructor without Criteria. Otherwise a Criteria is built
     * from keySintax and an extra false flag is passed. The interface's current access is copied
     * to the form.
     */
    public HTMLForm createForm(String frm, PrintWriter out, HttpServletRequest request, HttpServletResponse response, String keySintax, boolean fixedForm) throws Exception {

        HTMLForm formaux = null;

        if (keySintax.length() == 0) {
            formaux = new HTMLForm(this, sys, frm, data, out, fixedForm, true, request);
        } else {
            formaux = new HTMLForm(this, sys, frm, data, out, new Criteria(keySintax), fixedForm, true, false, request);
        }
        formaux.setHttpServletRequest(request);
        formaux.setHttpServletResponse(response);
        formaux.setAccess(getAccess());
        return formaux;



    }

    /**
     * Reads the timeout from configuration, 120 when unset, applies it to the session and stores
     * it in sessionTime, replacing any earlier setSessionTime value.
     */
    public void valueBound(HttpSessionBindingEvent hsbe) {
        sessionTime = WFRConfig.config().getInt(a.a(""), a.a(""), 120);
        hsbe.getSession().setMaxInactiveInterval(sessionTime);
        logger.info(getUser(), getSystem().getCode(), a.a("") + hsbe.getSession().getId() + a.a("") + hsbe.getSession().getMaxInactiveInterval() + a.a(""));
    }

    /**
     * Creates the form and then hands it to designForm(HTMLForm, int, int) for positioning, mode
     * and drawing.
     */
    public void designForm(String frm, PrintWriter out, HttpServletRequest request, HttpServletResponse response, String keySyntax, int row, boolean fixedForm, int mode) throws Exception {
        HTMLForm form;
        form = createForm(frm, out, request, response, keySyntax, fixedForm);
        designForm(form, row, mode);
    }

    public void designImageStream(String image, HttpServletResponse response, ServletContext application) throws Exception {
        ResultSet rs;
        // An image already in the application directory is served by redirect without touching the
        // database.
        if ((new File(WFRConfig.dir() + a.a("") + WFRImage.getImagePath(sys.getCode(), image))).exists()) {
            response.sendRedirect(WFRImage.getImagePath(sys.getCode(), image));
        } else {
            InputStream in = null;
            OutputStream out = null;
            // Cache file path for the image, whose parent directories are created before anything
            // is written.
            File fdir = new File(WFRConfig.dir() + a.a("") + (image) + a.a(""));
            fdir.getParentFile().mkdirs();

            // The database is queried only when the cache file is missing, so each image is
            // extracted at most once while the file stays.
            if (!fdir.exists()) {
                rs = null;
                try {
                    rs = data.connection().getResultSet(a.a("") + image + a.a(""));
                    if (rs.next()) {
                        try {
                            int read;
                            byte[] buffer = new byte[1024];

                            in = rs.getBinaryStream(a.a(""));

                            // When no row matches or the column is null, no file is written, yet
                            // the client is still redirected below.
                            if (in != null) {
                                int size = 0;
                                out = new FileOutputStream(fdir);

                                while ((read = in.read(buffer)) >= 0) {
                                    out.write(buffer, 0, read);
                                    size += read;
                                }
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                } finally {
                    DBConnection.close(rs);
                }
            }
            response.sendRedirect(a.a("") + image + a.a(""));
        }



    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * data becomes null in finally, even when close throws, so a later connect creates new state.
     */
    public void disconnect() {
        try {
            if (data != null) {
                data.close(null);
            }
        } catch (Exception exc) {
        } finally {
            data = null;
        }
    }

    /**
     * The session key is a fixed prefix plus sysCode, so each system gets its own instance in the
     * same session. A blank or null lang picks resources from the request instead.
     */
    public static HTMLInterface getInstance(HttpServletRequest request, String sysCode, String lang) throws Exception {

        HTMLInterface intf = (HTMLInterface) request.getSession().getAttribute(a.a("") + sysCode);
        Resources res;
        if (lang != null && lang.trim().length() != 0) {
            res = Resources.getInstance(request, lang);
        } else {
            res = Resources.getInstance(request);
        }
        if (intf == null) {
            WFRSystem systemWfr = WFRLoader.getWFR(sysCode).getSystem();
            intf = new HTMLInterface(systemWfr);
            request.getSession().setAttribute(a.a("") + sysCode, intf);
        }
        intf.setResources(res);
        return intf;
    }

    /**
     * Returns null when value equals either checked literal and value otherwise; a null value
     * throws NullPointerException.
     */
    public String checkNull(String value) {
        if (value.equals("") || value.equals("")) {
            return null;
        }
        return value;
    }

    /**
     * Works like updateFile, but writes digital data to each mapped field along with the
     * component's CAMPO_COD_IMP_DIGITAL property and the updateUnused flag.
     */
    public void updateDigital(String formCode, String fieldCode, byte[] digital, String nameDigital, boolean updateUnused, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws Exception {
        WFRForm form = sys.getForm(formCode, data.connection());
        WFRComponent component = form.getComponent(fieldCode);

        HTMLForm f = createForm(formCode, out, request, response, "", true);
        String[] fields = component.getFields();
        for (String field : fields) {
            f.writeDigitalToStream(field, component.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL), digital, nameDigital, updateUnused);
        }
    }

    /**
     * Private: instances come only from getInstance. Starts logged out, with empty credentials,
     * the anonymous access user, NORMAL access and a 120-second session time.
     */
    private HTMLInterface(WFRSystem sys) {
        defaultValuesMap = new HashMap<String, Map<String, WFRFieldDefaultValue>>();
        tabableFieldMap = new HashMap<String, List<WFRTabableField>>();
        remoteHost = "";
        remoteAddress = "";
        sessionTime = 120;
        user = "";
        password = "";
        tries = 0;
        access = AccessType.NORMAL;
        orders = new HashMap();
        wfrAccessUser = WFRAccessUser.ANONYMOUS_USER;
        isinternal = true;
        this.sys = sys;
        this.sysCode = sys.getCode();
    }

    /**
     * A missing order gives a new empty WFRGridOrder that is not added to orders, so changes to it
     * are lost unless the caller stores it through getOrders().
     */
    public WFRGridOrder getOrder(String codComponent) {
        WFRGridOrder order = orders.get(a.a("") + sys.getCode() + codComponent);
        if (order == null) {
            order = new WFRGridOrder();
        }
        return order;
    }

    public HTMLShortcut getShortcut() {
        return shortcut;
    }

    /**
     * Reports the flag only while no one is logged in and false after logon. checkAccess and
     * designComSearch read the field directly and still see true after logon.
     */
    public boolean getWebModule() {
        return (user.length() == 0 || password.length() == 0) ? webModule : false;
    }

    public AccessType getAccess() {
        return access;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * Runs the system-level event with empty form data and no writer, request or response, so no
     * grid redraw happens.
     */
    public void executeRule(String eventCode) throws Exception {
        executeRule(getSystem(), eventCode, new WFRFormData(), null, null, null);
    }
}
