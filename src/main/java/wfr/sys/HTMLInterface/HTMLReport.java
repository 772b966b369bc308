/*
 * Renders a report's filter page and starts report generation, writing HTML and script output to
 * the PrintWriter given at construction. design builds an HTMLForm from the report's form and
 * prints the page head. It then turns each form element into either a hidden preset filter or a
 * visible filter control shifted up to close the gaps; presets come from request parameters,
 * session attributes or a ResultSet row. openReport reads the submitted filters and order from the
 * request, adds a cookie and calls createReport. createReport either prints a script for
 * client-side execution or generates the file locally or through a report server, then prints
 * script that points the page at the result. The private helpers build the filter string, read
 * server responses from a URL, extract zip output and normalize paths.
 */
package wfr.sys.HTMLInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRReportException;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLReport {

    /**
     * Assigned only in design(ResultSet, HttpServletRequest); designTop reads it, so it must be
     * set before designTop runs.
     */
    private HTMLForm htmlForm;
    /**
     * May be null: getFile then falls back to the system's file, and openReport passes an empty
     * session ID.
     */
    private WFRData data;
    private WFRReport report;
    private HTMLInterface htmli;
    private static Logger logger = Logger.getLogger(HTMLReport.class);

    /**
     * Chunk size used by unzip; getServer(String, String) uses its own 10240-byte buffer instead.
     */
    final int BUFFER = 2048;
    /**
     * Every method writes its page output here, so the page text follows the order of the calls.
     */
    private PrintWriter out;

    public HTMLReport(HTMLInterface htmli, WFRData data, WFRReport report, PrintWriter out) {
        this.htmli = htmli;
        this.data = data;
        this.out = out;
        this.report = report;
    }

    // Design
    public void design(HttpServletRequest req) throws Exception {

        // With no ResultSet, presets come only from session attributes and each field's default
        // value.
        design(null, req);

    }

    public void design(ResultSet rs, HttpServletRequest req) throws Exception {

        // The form must be built here, before designTop, because designTop prints its report
        // imports.
        htmlForm = new HTMLForm(htmli, report.getSystem(), String.valueOf(report.getForm().getCode()), data, out, "", false, false, false, req);

        designTop();

        htmlForm.createElements();

        htmlForm.edit();

        List elements = htmlForm.getElements();

        out.println("");

        out.println(a.a(""));
        out.println(a.a(""));

        int i1, i2;

        List elements2 = new ArrayList();
        List elements3 = htmlForm.getElements();

        final String paramsString = req.getParameter(a.a(""));
        // True when the parameter is missing or equals a fixed value. In that case, with a
        // ResultSet, row values become hidden filters; otherwise fields with no session preset are
        // drawn as visible filters.
        final boolean ignoreDataParams = req.getParameter(a.a("")) == null || req.getParameter(a.a("")).equals("") || req.getParameter(a.a("")).equals("");
        // Only possible with a ResultSet, and only when the system's advanced property matches a
        // fixed value; it turns missing columns into empty hidden filters instead of visible
        // controls.
        final boolean ignoreEmptyData = rs != null && report.getSystem().getAdvancedProperty(a.a("")).equals("");

        // A missing parameter gives an empty map, so no preset comes from it.
        final Map mapParams = Functions.stringToMap(paramsString != null ? paramsString : "", a.a(""), "");

        // Vertical space freed by hidden filters: each one adds 65, and every element drawn
        // afterwards moves up by the running total. For example, after two hidden filters the next
        // visible element's Y drops by 130.
        int altImg = 0;

        if (rs == null) {
            // sem Data
            for (i1 = 0; i1 < elements3.size(); i1++) {
                HTMLElement e = (HTMLElement) elements3.get(i1);
                e.setHttpServletRequest(req);

                if (e.getComponent().getDataField() != null) {
                    if (e.getComponent().getDataField().hasDefaultValue())
                        e.setValue(e.getComponent().getDataField().getDefaultValue());
                }

                // A session attribute keyed by a fixed prefix plus the field name fixes the value;
                // the element is then replaced by a hidden filter and not drawn.
                final String SESSION_ATTRIBUTE = a.a("") + e.getField();
                if (req.getSession().getAttribute(SESSION_ATTRIBUTE) != null) {
                    createHiddenFilter(e.getName(), req.getSession().getAttribute(SESSION_ATTRIBUTE).toString(), false);
                    altImg += 65;
                } else {
                    // Moves the element up by the space freed so far, then draws it.
                    e.setY(e.getY() - altImg);
                    e.designJs(false);

                    out.println(a.a("") + e.getComponent().getCode() + a.a(""));

                    boolean required = e.getComponent().isRequired();
                    // The property is compared with a fixed value, and the line below prints the
                    // negation of the result.
                    boolean defChecked = "".equalsIgnoreCase(e.getComponent().getProperty(ComponentProperty.MOSTRAR_TODOS)) ? true : false;
                    // The extra line is printed only for optional, visible inputs; labels, hidden
                    // elements and required components never get it.
                    if (e instanceof HTMLLabel == false && e instanceof HTMLHidden == false && !required) {
                        out.println(a.a("") + e.getComponent().getCode() + a.a("") + !defChecked + a.a(""));
                    }
                }
            }
        } else {
            // com Data
            List checkFields = new ArrayList();
            // Holds the names of GROUP_WITH partners. A component that names a partner produces no
            // output here, and a partner that comes later is skipped because its name is in this
            // list.
            List usedFields = new ArrayList();
            for (i2 = 0; i2 < elements.size(); i2++) {
                HTMLElement e = (HTMLElement) elements.get(i2);
                e.setHttpServletRequest(req);

                if (e.getComponent().getDataField() != null && e.getComponent().getDataField().getDefaultValue() != null && e.getComponent().getDataField().getDefaultValue().length() > 0) {
                    e.setValue(e.getComponent().getDataField().getDefaultValue());
                }

                String[] fields = e.getComponent().getFields();
                for (int k = 0; k < fields.length; k++) {

                    String f = fields[k];

                    // The ResultSet column, request-map key and session key all use the field name
                    // with a fixed substring removed.
                    String fTrad = f.replace(a.a(""), "");

                    boolean naoAchou = false;
                    if (e instanceof HTMLLabel == false && e instanceof HTMLHidden == false) {
                        try {
                            // Each name is handled once: a field already given a hidden filter, or
                            // a recorded partner component, falls through with naoAchou still
                            // false and is not drawn.
                            if (checkFields.contains(fTrad) || usedFields.contains(e.getComponent().getName())) {
                                // Já processado
                            } else {

                                if (e.getComponent().getProperty(ComponentProperty.GROUP_WITH).length() > 0) {
                                    usedFields.add(e.getComponent().getProperty(ComponentProperty.GROUP_WITH));
                                } else {

                                    // A value from the parameter map emits a hidden filter, but
                                    // the session and ResultSet checks below still run. The
                                    // element can therefore receive a second hidden filter, or be
                                    // drawn as well.
                                    if (mapParams.containsKey(fTrad)) {
                                        createHiddenFilter(e.getName(), (String) mapParams.get(fTrad), false);
                                    }

                                    if (req.getSession().getAttribute(a.a("") + fTrad) != null) {
                                        createHiddenFilter(e.getName(), req.getSession().getAttribute(a.a("") + fTrad).toString(), false);
                                    } else {
                                        if (ignoreDataParams) {
                                            // A column present in the row becomes a hidden filter
                                            // with that row's value.
                                            if (WFRData.hasColumn(fTrad, rs)) {
                                                createHiddenFilter(e.getName(), rs.getString(fTrad), false);
                                            } else {
                                                // A missing column gives an empty hidden filter with
                                                // translate set when ignoreEmptyData holds.
                                                // Otherwise rs.getString is still called, and its
                                                // failure lands in the catch below.
                                                if (ignoreEmptyData) {
                                                    createHiddenFilter(e.getName(), "", true);
                                                } else {
                                                    createHiddenFilter(e.getName(), rs.getString(fTrad), false);
                                                }
                                            }
                                        } else {
                                            // Request parameters are not ignored, so the element
                                            // is drawn as a visible filter.
                                            naoAchou = true;
                                        }
                                    }

                                    // Only fields that got a hidden filter are recorded and
                                    // reserve 65 units of freed height.
                                    if (!naoAchou) {
                                        checkFields.add(fTrad);
                                        altImg += 65;
                                    }
                                }

                            }

                        } catch (Exception ex) {
                            // Any failure while reading the row makes the element visible, unless
                            // ignoreEmptyData is set, in which case it is dropped silently.
                            if (!ignoreEmptyData)
                                naoAchou = true;
                        }
                    }

                    // Same drawing as the no-data branch, but the element is also flagged as part
                    // of a report.
                    if (naoAchou) {
                        e.setY(e.getY() - altImg);
                        e.designJs(false);
                        e.setReport(true);

                        out.println(a.a("") + e.getComponent().getCode() + a.a(""));

                        boolean required = e.getComponent().isRequired();

                        boolean defChecked = "".equalsIgnoreCase(e.getComponent().getProperty(ComponentProperty.MOSTRAR_TODOS)) ? true : false;
                        if (e instanceof HTMLLabel == false && e instanceof HTMLHidden == false && !required) {
                            out.println(a.a("") + e.getComponent().getCode() + a.a("") + !defChecked + a.a(""));
                        }

                        checkFields.add(f);
                    }
                }
            }
        }

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

        for (i1 = 0; i1 < elements2.size(); i1++) {
            String e = (String) elements2.get(i1);
            if (e.trim().length() > 0)
                out.println("  " + e + a.a(""));
        }

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

        out.println("");

        // Closes the page; it must come after all filter output.
        designDown();
    }

    public void openReport(HttpServletRequest req, HttpServletResponse res) throws Exception {

        try {
            // Throws WFRReportException when a required filter is empty, which the first catch
            // reports and rethrows.
            final String params = getParams(req, res);
            final String order = getOrder(req, res);
            final String type = req.getParameter(a.a(""));
            final String sessionID = (data != null ? data.connection().getSessionID() : "");
            // Both flags need the parameter to equal a fixed value; a missing parameter gives
            // false.
            final boolean quite = req.getParameter(a.a("")) != null && req.getParameter(a.a("")).equals("");
            final boolean autoDown = req.getParameter(a.a("")) != null && req.getParameter(a.a("")).equals(a.a(""));
            final String url = Functions.getURL(req);
            final boolean landscape = Functions.stringToBoolean(req.getParameter(a.a("")));

            // Each branch adds a cookie with a max age of Integer.MAX_VALUE seconds, about 68
            // years, so the choice persists in the browser.
            if (autoDown) {
                Cookie c = new Cookie(a.a(""), "");
                c.setMaxAge(Integer.MAX_VALUE);
                res.addCookie(c);
            } else {
                Cookie c = new Cookie(a.a(""), "");
                c.setMaxAge(Integer.MAX_VALUE);
                res.addCookie(c);
            }

            createReport(params, order, type, sessionID, htmli.getUser(), htmli.getSystem().getCode(), autoDown, quite, url, landscape, req);

        } catch (WFRReportException he) {
            out.println("");
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println("");
            throw (he);
        } catch (Exception e) {
            out.println("");
            out.println(a.a(""));
            out.println(a.a(""));
            out.println(a.a(""));
            out.println("");
            throw (new WFRReportException(e));
        }

    }

    /**
     * Without a request the session-derived ID used in the client download URL is empty.
     */
    public String createReport(String params, String order, String type, String IDSession, String user, String systemCode, boolean autoDown, boolean quite, String url, boolean landscape) throws Exception {

        return createReport(params, order, type, IDSession, user, systemCode, autoDown, quite, url, landscape, null);

    }

    public String createReport(String params, String order, String type, String IDSession, String user, String systemCode, boolean autoDown, boolean quite, String url, boolean landscape, HttpServletRequest req)
            throws Exception {

        // The HTTP session ID is appended to the RTM file URL in the auto-download path; IDSession
        // is the data connection's session.
        final String randomIDSession = (req != null ? req.getSession().getId() : "");

        WFRSystem sistema = htmli.getSystem();

        String outputDir = WFRConfig.reportsGeneratedDir();

        out.println("");

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

        out.println(a.a(""));
        out.println("");

        // A blank type falls back to a fixed default, and without autoDown one fixed type is
        // swapped for another.
        if (type == null || type.trim().length() == 0)
            type = a.a("");

        if (!autoDown && type.equals(a.a("")))
            type = a.a("");
        // Keeps only the last path element of the type, e.g. "a/b" becomes "b", because type later
        // becomes part of a file name.
        type = new File(type).getName();

        // A random GUID names the generated file; local generation through report.run replaces it
        // with the name it returns.
        String realFile = new RandomGUID().toString();

        File f = new File(outputDir);
        // The output directory is created on first use so the server download and unzip below have
        // somewhere to write.
        if (!f.exists()) {
            f.mkdirs();
        }

        String file = getFile().getFolder() + getFile().getFile();
        file = checkDir(file);

        String outputURL = WFRConfig.reportsGeneratedURL();
        if (outputURL == null)
            outputURL = "";

        final String fileOrig = checkDir(report.getFile());

        // Translations are sent only when the system's translations file exists.
        boolean exeTran = Functions.exists(sistema.getApplicationResources().getTranslationsFilePath());

        if (autoDown) {
            // AutoDown
            String fileRTM;
            // The RTM file is passed as a URL only when it exists under the config dir; otherwise
            // the report's own file path is used.
            if (Functions.exists(WFRConfig.dir() + File.separatorChar + report.getFilesRTMFolder() + File.separatorChar + report.getFilenameRTM()))
                fileRTM = java.net.URLEncoder.encode(url + report.getFilesRTMFolder() + File.separatorChar + report.getFilenameRTM() + a.a("") + randomIDSession, Settings.CHARSET);
            else
                fileRTM = report.getFile();

            final String filePath = getFile().getFolder() + getFile().getFile();
            // The WFRE file is offered through a download request plus a hash of its path, so the
            // client can fetch it.
            String fileWFRE = java.net.URLEncoder.encode(url + a.a("") + HTMLDownload.createRequest(filePath) + a.a("") + Functions.hashCode(filePath) + a.a("") + report.getName(), Settings.CHARSET);

            // Strips fixed leading prefixes of 7 and 5 characters; a value of that length or
            // shorter becomes empty.
            params = (params.length() > 7 ? params.substring(7) : "");
            order = (order.length() > 5 ? order.substring(5) : "");

            String exeTrans = "";
            if (exeTran) {
                if (htmli.isDevelopmentMode())
                    exeTrans = a.a("");
                exeTrans += a.a("") + sistema.getResources().getLocale().toString();
                exeTrans += a.a("") + java.net.URLEncoder.encode(checkDir(sistema.getApplicationResources().getTranslationsFilePath()), Settings.CHARSET);
            }

            // Everything the client needs to run the report is packed into one string, which is
            // escaped for JavaScript when printed below.
            String destinationUrl = a.a("") + report.getSystem().getCode() + a.a("") + fileRTM + a.a("") + fileWFRE + a.a("") + params + a.a("") + order + a.a("") + IDSession + a.a("") + type + a.a("") + report.getExe() + a.a("") + report.getID() + a.a("") + report.getHash() + a.a("") + landscape + exeTrans;

            final String url2 = JS.getPath(a.a(""));
            out.println(a.a("") + url2 + a.a(""));

            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + Functions.stringToJs(destinationUrl) + a.a(""));
            out.println(a.a(""));

            out.println("");
        } else {

            // An empty config entry means local generation with report.run; otherwise the request
            // goes to a report server whose address comes from config.
            if (WFRConfig.config().get(a.a(""), a.a("")).length() == 0) {
                realFile = report.run(data, params, order, IDSession, type, user, systemCode, htmli.isDevelopmentMode());
            } else {
                StringBuilder sb = new StringBuilder();
                // Backslash escapes in the report path are normalized, and empty params or order
                // append a fixed placeholder so the query keeps the same shape.
                sb.append(a.a("")).append(WFRConfig.config().get(a.a(""), a.a(""))).append(a.a(""));
                sb.append(a.a("")).append(fileOrig.replaceAll(a.a(""), a.a("")));
                sb.append(a.a("")).append(outputDir).append(realFile).append(a.a("")).append(type);
                if (params.trim().length() != 0)
                    sb.append(a.a("")).append(params);
                else
                    sb.append(a.a(""));

                if ((order.trim().length() != 0)) {
                    sb.append(a.a("")).append(order);
                } else
                    sb.append(a.a(""));
                sb.append(a.a("")).append(IDSession);
                sb.append(a.a("")).append(type);
                sb.append(a.a("")).append(report.getSystem().getCode());
                sb.append(a.a("")).append(report.getHash());

                String ret = "";

                if (exeTran) {

                    if (htmli.isDevelopmentMode()) {
                        sb.append(a.a(""));
                    }

                    sb.append(a.a("") + sistema.getResources().getLocale().toString());
                }

                // In this mode the server returns the generated output as a zip, downloaded into
                // the output directory and extracted there. In the other mode, the server gets a
                // file path and returns only a status text.
                if (WFRConfig.config().get(a.a(""), a.a("")).equals("")) {

                    if (exeTran) {
                        final String filePathTrans = sistema.getApplicationResources().getTranslationsFilePath();
                        String fileTrans = URLEncoder.encode(url + a.a("") + HTMLDownload.createRequest(filePathTrans) + a.a("") + Functions.hashCode(filePathTrans) + a.a(""), Settings.CHARSET);
                        sb.append(a.a("")).append(fileTrans);
                    }

                    final String filePath = getFile().getFolder() + getFile().getFile();
                    // Maker reports pass a download URL for the WFRE file. Other reports embed its
                    // Base64 content inline after removing newlines and replacing a fixed pattern.
                    if (report.getType() == WFRReport.ReportType.MakerReport) {
                        final String fileWFRE = URLEncoder.encode(url + a.a("") + HTMLDownload.createRequest(filePath) + a.a("") + Functions.hashCode(filePath) + a.a("") + getFile().getName(), Settings.CHARSET);
                        sb.append(a.a("")).append(fileWFRE);
                    } else {
                        sb.append(a.a("")).append(getFile().getBase64WFRE().replaceAll("\n", "").replaceAll(a.a(""), a.a("")));
                    }

                    sb.append(a.a(""));

                    String url2 = sb.toString();

                    logger.info(user, systemCode, a.a(""), url2);

                    // On failure this returns a fixed prefix plus the exception message rather
                    // than an empty string.
                    ret = getServer(url2, outputDir + realFile + a.a(""));

                    // Extraction happens only for a non-empty answer that does not start with the
                    // fixed error marker.
                    if (ret.length() != 0 && !ret.startsWith(a.a("")))
                        unzip(outputDir + realFile + a.a(""), outputDir);
                } else {
                    if (exeTran)
                        sb.append(a.a("")).append(java.net.URLEncoder.encode(checkDir(sistema.getApplicationResources().getTranslationsFilePath()), Settings.CHARSET));

                    sb.append(a.a("")).append(file);

                    String url2 = sb.toString();

                    logger.info(user, systemCode, a.a(""), url2);

                    ret = getServer(url2);
                }

                // An empty answer, which getServer(String) returns on any exception, is treated as
                // the server not running.
                if (ret.length() == 0)
                    throw (new WFRReportException(ExceptionMessage.ERROR_REPORT_SERVER_MAYBE_ACTIVE));

                // The answer after its first six characters becomes the detail of the generator
                // error.
                if (ret.startsWith(a.a(""))) {
                    throw (new WFRReportException(ExceptionMessage.ERROR_REPORT_GENERATOR_FAILED, ret.substring(6)));
                }

            }

            String webFile = realFile;

            // For these types the browser receives a download request for the generated file under
            // the config dir instead of the bare GUID name.
            if (type.equals(a.a("")) || type.equals(a.a("")) || type.equals(a.a("")) || type.equals(a.a("")))
                webFile = HTMLDownload.createRequest(WFRConfig.dir() + a.a("") + outputURL + realFile + a.a("") + type);

            final String url2 = JS.getPath(a.a(""));
            out.println(a.a("") + url2 + a.a(""));

            out.println("");
            out.println(a.a(""));

            String nomeRel = report.getID().replaceAll(a.a(""), a.a(""));
            out.println(a.a("") + nomeRel + a.a("") + webFile + a.a("") + outputURL + a.a("") + outputDir + realFile + a.a("") + Functions.stringToJs(type) + a.a("") + outputDir + a.a("") + Functions.stringToJs(type) + a.a("") + Functions.stringToJs(report.getName()) + a.a("") + Functions.stringToJs(type) + a.a("") + quite + a.a(""));

            out.println(a.a(""));
            out.println("");
        }

        // For one type the returned path gets a '1' appended to the base name; the printed script
        // above still uses the name without it.
        if (type.equals(a.a("")))
            realFile += '1';

        // Returns the local path of the generated file: output dir, file name, a fixed separator
        // and the type.
        return Functions.adjustPath(outputDir + realFile + a.a("") + type);

    }

    /**
     * Prefers the WFRE file of the data context and falls back to the system's file when there is
     * none.
     */
    private WFREFile getFile() {
        return (data != null ? data.getFile() : htmli.getSystem().getFile());
    }

    /**
     * Writes the page head, including the form's report imports, the charset, the skin's CSS and
     * directory, and the system code and report ID used by the page script.
     */
    private void designTop() {
        out.println(a.a(""));
        out.println(a.a(""));
        htmlForm.designReportImports();

        out.println(a.a("") + Settings.CHARSET + a.a(""));

        out.println(a.a("") + htmli.getSkin().getCss() + a.a(""));

        out.println(a.a(""));
        out.println("");

        out.println(a.a("") + htmli.getSkin().getDir() + a.a(""));

        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a("") + report.getSystem().getCode() + a.a(""));
        out.println(a.a("") + report.getID() + a.a(""));

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
    }

    /**
     * Writes the closing page output that matches designTop.
     */
    private void designDown() {

        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));

        out.println(a.a(""));
    }

    /**
     * Each hidden filter is two printed lines for the element name: its value escaped for
     * JavaScript, then the translate flag.
     */
    private void createHiddenFilter(String nome, String valor, boolean translate) throws Exception {

        out.println(a.a("") + nome + a.a("") + Functions.stringToJs(valor) + a.a(""));

        out.println(a.a("") + nome + a.a("") + translate + a.a(""));

    }

    /**
     * Builds the filter string from the request, one entry per filled component, joined by a fixed
     * separator and wrapped in a fixed prefix. With no filled component the result is empty, which
     * createReport handles with its length checks.
     */
    private String getParams(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String table = "";

        List l = report.components();

        for (int i = 0; i < l.size(); i++) {
            WFRComponent component = (WFRComponent) l.get(i);

            // Components whose REPORT_IGNORE property matches a fixed value never contribute a
            // filter.
            if (component.getProperty(ComponentProperty.REPORT_IGNORE).compareTo("") == 0)
                continue;

            String NB = req.getParameter(a.a("") + component.getCode() + a.a(""));
            if (NB == null)
                NB = "";
            // A companion parameter equal to a fixed value marks the filter as unused. That is an
            // error for a required component; otherwise the component is skipped.
            if (NB.compareToIgnoreCase("") == 0) {
                if (component.isRequired())
                    throw (new WFRReportException(ExceptionMessage.ERROR_REQUIRED_FIELD, new Object[] { component.getDescription() }));
                continue;
            }

            // Procura o valor na Requisição.
            String valor = null;
            // The value is read from a code-prefixed parameter first, then from a parameter named
            // after the component's first field.
            if (req.getParameter(a.a("") + component.getCode()) != null)
                valor = req.getParameter(a.a("") + component.getCode());
            else
                valor = req.getParameter(component.getFields()[0]);

            if (valor == null)
                valor = "";

            if (component.isRequired()) {

                if (valor.length() == 0) {
                    throw (new WFRReportException(ExceptionMessage.ERROR_REQUIRED_FIELD, new Object[] { component.getDescription() }));
                }
            }

            // Empty optional values add nothing, so no separator is emitted for them.
            if (valor.length() > 0) {

                // Faz com que a formatação do valor passado seja igual
                // à formatação do valor existente no campo data.
                valor = format(valor, component);

                if (table.length() != 0)
                    table += a.a("");

                // A grouped component produces a pair: its own value plus the partner's value.
                // When the partner is unused or empty, its own value is repeated, e.g. "5" gives
                // "5" and "5" around a fixed separator.
                if (component.getProperty(ComponentProperty.GROUP_WITH).length() > 0) {

                    WFRComponent componentGrpWith = report.getForm().getComponentByName(component.getProperty(ComponentProperty.GROUP_WITH));

                    NB = req.getParameter(a.a("") + componentGrpWith.getCode() + a.a(""));
                    if (NB == null)
                        NB = "";

                    if (NB.compareToIgnoreCase("") != 0) {

                        String valor2 = null;
                        if (req.getParameter(a.a("") + componentGrpWith.getCode()) != null)
                            valor2 = req.getParameter(a.a("") + componentGrpWith.getCode());
                        else
                            valor2 = req.getParameter(componentGrpWith.getFields()[0]);

                        if (valor2 != null && valor2.length() > 0) {
                            valor2 = format(valor2, component);
                            valor += a.a("") + valor2;
                        } else {
                            valor += a.a("") + valor;
                        }
                    } else {
                        valor += a.a("") + valor;
                    }
                }

                if (valor.length() > 0) {
                    // Each value yields three criteria: one under CAMPO, then two under
                    // GENERATED_CRITERIA with different fixed joiners.
                    table += component.getProperty(ComponentProperty.CAMPO) + "" + valor;
                    table += a.a("") + component.getProperty(ComponentProperty.GENERATED_CRITERIA) + "" + valor;
                    table += a.a("") + component.getProperty(ComponentProperty.GENERATED_CRITERIA) + a.a("") + valor;
                }
            }
        }

        if (table.length() > 0)
            table = a.a("") + table + "";

        return table;
    }

    /**
     * A non-empty order parameter gets a fixed prefix; a missing or empty one gives an empty
     * string.
     */
    private String getOrder(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String order = req.getParameter(a.a(""));
        if (order == null)
            order = "";
        order = order.length() > 0 ? a.a("") + order + "" : "";
        return order;
    }

    /**
     * Only non-empty values of double-typed fields are converted; every other value is returned
     * unchanged.
     */
    private String format(String valor, WFRComponent component) throws Exception {

        if (valor.length() > 0 && component.getDataField() != null && component.getDataField().getDataType() != null && component.getDataField().getDataType().isDouble()) {
            try {
                // Parses with the locale from Resources.BRAZIL and returns Number.toString. A
                // value with dot grouping and comma decimals such as "1.234,56" becomes "1234.56",
                // and "10,00" parses to a Long and becomes "10". A parse error is logged and the
                // original text kept.
                valor = NumberFormat.getNumberInstance(Resources.BRAZIL).parse(valor).toString();
            } catch (Throwable thr) {
                logger.error(htmli.getUser(), htmli.getSystem().getCode(), thr);
            }
        }

        return valor;
    }

    /**
     * Reads the whole response as text in 32-byte chunks, each decoded on its own with the
     * platform charset. Any exception gives an empty string.
     */
    private String getServer(String address) {

        String answer = "";

        try {

            URL url = new URL(address);
            InputStream isr = url.openStream();

            byte buf[] = new byte[32];
            int letti = -1;

            while ((letti = isr.read(buf)) >= 0) {
                answer += new String(buf, 0, letti);
            }

            isr.close();

        } catch (Exception e) {

            answer = "";
            logger.error(htmli.getUser(), htmli.getSystem().getCode(), a.a(""), e);
        }

        return answer;

    }

    /**
     * Saves the full response to the file send and returns at most the start of it as text. On
     * error it returns a fixed prefix plus the exception message.
     */
    private String getServer(String address, String send) {

        String answer = "";

        try {

            URL url = new URL(address);
            InputStream isr = url.openStream();

            FileOutputStream fos = new FileOutputStream(send);

            int BUFFER = 10240;
            byte buf[] = new byte[BUFFER];
            int letti = -1;

            // The length cap is checked before appending, so one read can exceed it; a first
            // 10240-byte read is kept whole.
            while ((letti = isr.read(buf)) >= 0) {

                fos.write(buf, 0, letti);

                // Only the first part of the answer is kept
                if (answer.length() < 1000)
                    answer += new String(buf, 0, letti);
            }

            isr.close();

            fos.close();

        } catch (Exception e) {

            answer = a.a("") + e.getMessage();
            logger.error(htmli.getUser(), htmli.getSystem().getCode(), a.a(""), e);
        }

        return answer;

    }

    /**
     * Extracts every zip entry into destination, treating it as a directory prefix that is joined
     * to each entry name. Errors are logged, and the remaining entries are not extracted.
     */
    private void unzip(String source, String destination) {
        try {
            BufferedOutputStream dest = null;

            FileInputStream fis = new FileInputStream(source);

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

            ZipEntry entry;

            // Resolves the canonical destination directory with a trailing separator; appending
            // "x" makes getParentFile return the directory itself.
            final String baseDir = new File(destination + "x").getCanonicalFile().getParentFile().getPath() + File.separator;

            while ((entry = zis.getNextEntry()) != null) {

                // Entries whose canonical path falls outside the destination directory are logged
                // and skipped.
                if (!new File(destination + entry.getName()).getCanonicalPath().startsWith(baseDir)) {
                    logger.error(htmli.getUser(), htmli.getSystem().getCode(), a.a(""), new java.io.IOException(entry.getName()));
                    continue;
                }

                int count;
                byte data[] = new byte[BUFFER];

                // Each entry is written through its own buffered stream, closed before the next
                // entry is read.
                FileOutputStream fos = new FileOutputStream(destination + entry.getName());
                dest = new BufferedOutputStream(fos, BUFFER);
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }

                dest.flush();
                dest.close();

            }
            zis.close();

        } catch (Exception e) {
            logger.error(htmli.getUser(), htmli.getSystem().getCode(), a.a(""), e);
        }

    }

    /**
     * Null or empty paths come back unchanged. Otherwise backslashes become forward slashes, then
     * fixed patterns are replaced with the config dir and drive.
     */
    private String checkDir(String p) {
        if (p != null && p.length() > 0) {

            p = p.replace('\\', '/');

            // replaceAll treats the pattern as a regex; the config dir is converted to forward
            // slashes first, so it carries no backslashes into the replacement.
            p = p.replaceAll(a.a(""), WFRConfig.dir().replace('\\', '/'));

            p = p.replaceAll(a.a(""), WFRConfig.drive());
        }

        return p;
    }

}
