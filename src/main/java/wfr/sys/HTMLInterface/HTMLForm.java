/*
 * Renders one database-backed form as an HTML/JavaScript page and runs its record lifecycle
 * (browse, insert, edit, post, delete, cancel) against a result set that WFRData stores for the
 * form. A constructor or create() loads the WFRForm, checks access and picks or queries the result
 * set; createElements() then lazily builds one HTMLElement per allowed component, and almost every
 * other operation rebinds those elements to rs and forwards the same call to each of them. The
 * mode flags here (includeMode, editMode, browseMode) are kept beside the mode and refresh mode in
 * the ResultSetProperties that data holds for rs. postUpdates and delete may open a transaction on
 * the form's connection, which error() rolls back or the method itself commits. Script merging is
 * shared by all instances through the static merged flag and a class-level lock, so it runs once
 * unless debug output is on.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.ImageType;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.com.WFRTab;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.WFRAvailableRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.ResultSetModes;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRNavigation;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.MergeFiles;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Holds the rendering and editing state of one form; most fields are protected so code in this
 * package or in subclasses can read rs, elements and the mode flags directly, and those flags must
 * stay in step with the ResultSetProperties that data keeps for rs.
 */
public class HTMLForm implements ResultSetModes {
   /**
    * Current cursor shared with search, action and every element; replace it through setResultSet
    * so data and the elements see the same object.
    */
   protected ResultSet rs;
   protected PrintWriter out;
   /**
    * Component-to-element map filled by createElements; it stays null until that method has run.
    */
   protected Map elemsByCom;
   /**
    * Read from configuration in every constructor path; when true, doMergeImports emits each
    * script on its own and the merge step is repeated on every call instead of once.
    */
   private boolean DEBUG;
   protected AccessType access;
   protected HTMLInterface htmli;
   protected WFRSystem sys;
   /**
    * Null means every component type is allowed; otherwise isAllowedComponent accepts only types
    * contained in this list.
    */
   private List allowedComponents;
   protected Resources resources;
   protected String url;
   protected HTMLFormSearch search;
   protected HTMLAction action;
   protected String comID;
   protected WFRData data;
   protected boolean update;
   protected boolean include;
   protected boolean refreshData;
   /**
    * Null means every field is allowed; otherwise isAllowedField needs the component to be
    * DB-aware and every one of its fields to be listed.
    */
   private List allowedFields;
   protected boolean includeMode;
   /**
    * Operation of the current post: ' ' before postUpdates decides, 'I' for an insert and 'A' for
    * an update; error() cancels row updates only for 'A'.
    */
   protected char type;
   protected boolean showMenu;
   protected boolean developmentMode;
   /**
    * Set only when postUpdates or delete opened the transaction themselves, so error() and the
    * commit steps never touch a transaction owned by the caller.
    */
   private boolean transactionStarted;
   protected Map elemsByName;
   /**
    * Start time in milliseconds taken in each constructor; loadTime is the difference measured at
    * the end of construction.
    */
   private long tini;
   private long loadTime;
   /**
    * Background image path set by design(); designJsTabs reads it, which is why design assigns it
    * before calling designJsTabs.
    */
   private String image;
   protected int left;
   /**
    * True after postUpdates inserted a row; cancelUpdates uses it to decide whether the inserted
    * row must be written into an uncached result set.
    */
   protected boolean inserted;
   protected int top;
   /**
    * Vertical position of the tab area, 42 by default; designJsTabs overwrites or increases it
    * depending on the form properties.
    */
   protected int tabTop;
   protected int tabLeft;
   protected boolean filterMode;
   protected boolean editMode;
   /**
    * Snapshots of the insert and edit state taken at construction; innerHTML uses them because
    * later calls such as postUpdates or cancelUpdates clear includeMode and editMode.
    */
   protected boolean wasIncludeMode;
   protected boolean wasEditMode;
   protected WFRForm form;
   protected Criteria filter;
   protected String id;
   protected HttpServletRequest request;
   protected HttpServletResponse response;
   protected boolean browseMode;
   protected int mode;
   /**
    * All built elements in their natural sort order; null until createElements, and delete sets it
    * back to null to force a rebuild.
    */
   protected List<HTMLElement> elements;
   /**
    * Subset of elements accepted by permit and not read-only, sorted like elements.
    */
   protected List edtelements;
   /**
    * Elements grouped per tab; the key is a fixed prefix joined with the tab's hashCode, so
    * lookups must use the same WFRTab instances.
    */
   protected Map<String, List<HTMLElement>> tabs;
   protected List childs;
   /**
    * JavaScript snippets gathered by addOnLoad while components are designed and written out later
    * by designOnload.
    */
   protected List<String> onLoad;
   private static final String[] DEFAULT_FORM_JS_IMPORT;
   private static final String[] DEFAULT_REPORT_JS_IMPORT;
   public static final String DESKTOP_PRESENTATION = "";
   public static final String WEB_PRESENTATION = "";
   /**
    * Shared by all instances; once a merge succeeds it is true and later pages skip merging unless
    * DEBUG is set. Reads and writes in doMergeImports happen under the class lock.
    */
   protected static volatile boolean merged;
   /**
    * These three patterns are compiled once in the static block and used by designExecuteRule to
    * classify each rule parameter line.
    */
   private static final Pattern literalPattern;
   private static final Pattern fieldPattern;
   private static final Pattern fieldNoDBAwarePattern;
   private static Logger logger;

   public HTMLFormSearch getSearch() {
      return this.search;
   }

   // Joins the primary key values of the current row.
   private String primaryKeys() throws Exception {
      List key = this.form.getPrimaryKeys();
      String keys = "";
      if(this.data.hasData(this.rs) && !this.data.isInInsert(this.rs)) {
         for(int i = 0; i < key.size(); ++i) {
            if(keys.length() > 0) {
               // The text added here goes only between keys, never before the first. Example: keys
               // A and B with values 5 and 7 give "5", the added text, then "7". A key whose value
               // is null or cannot be read still gets its separator and adds nothing. The result
               // is empty when there is no data or the row is being inserted.
               keys = keys + a.a("");
            }

            String str = "";

            // A failing column read is swallowed, so one unreadable key leaves a gap instead of
            // aborting the page.
            try {
               if(this.rs.getString(key.get(i).toString()) != null) {
                  str = this.rs.getString(key.get(i).toString());
               }
            } catch (Exception e) {
               ;
            }

            keys = keys + str;
         }
      }

      return keys;
   }

   /**
    * Writes script tags straight to the output, in a fixed order: base script, the rule scripts,
    * the i18n file, then the merged bundle. The report argument is not read here.
    */
   public void designImportFull(boolean base, boolean rule, boolean merge, boolean report) {
      if(base) {
         this.out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
      }

      // Rule scripts are emitted only when the form has a JS rule manager that reports a JS file;
      // its name is printed after the system's rules-functions script.
      if(rule && this.form.getRuleJSManager() != null && this.form.getRuleJSManager().hasJsFile()) {
         this.out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
         this.out.println(a.a("") + this.sys.getFlowMethodsManager().getRulesFunctionsName() + a.a(""));
         this.out.println(a.a("") + this.form.getRuleJSManager().getJsName() + a.a(""));
      }

      // The i18n script tag is written only when the resource path is non-empty.
      String path = this.resources.getI18NFilePath();
      if(path.length() > 0) {
         this.out.println(a.a("") + path + a.a(""));
      }

      // mergeImports may merge the files first and then prints the merged file's tag unless DEBUG
      // is on.
      if(merge) {
         this.mergeImports();
      }

   }

   /**
    * Collects script paths into a list and prints them only when components is true; with
    * components false the list is built and then dropped, so nothing is written.
    */
   public void designImportLight(boolean base, boolean rule, boolean components, boolean report) {
      List<String> imports = new ArrayList<String>();
      if(base) {
         imports.add(JS.getPath(a.a("")));
      }

      String path = this.resources.getI18NFilePath();
      if(path.length() > 0) {
         imports.add(path);
      }

      // Forms, unlike reports, always get the rule helper script, the system rules-functions
      // script and the form's JS rule file.
      if(!report) {
         imports.add(JS.getPath(a.a("")));
         imports.add(this.sys.getFlowMethodsManager().getRulesFunctionsName());
         imports.add(this.form.getRuleJSManager().getJsName());
      }

      if(components) {
         // Element creation errors are logged and not thrown, so the page still gets its imports
         // for whatever elements were built.
         try {
            this.createElements();
         } catch (Exception e) {
            logger.error(this.htmli.getUser(), this.sys.getCode(), e);
         }

         // With useMap false, mergeImports appends the non-map merged bundle path to imports after
         // the base and i18n entries, unless DEBUG is on.
         if(!report) {
            this.mergeImports(DEFAULT_FORM_JS_IMPORT, imports, false);
         } else {
            this.mergeImports(DEFAULT_REPORT_JS_IMPORT, imports, false);
         }

         Iterator it = imports.iterator();

         String str;
         while(it.hasNext()) {
            str = (String)it.next();
            this.out.println(a.a("") + str + a.a(""));
         }

         // Receives the simple class names of every element type in use, nested ones included; a
         // report starts the list with one extra name.
         List<String> dependences = new ArrayList<String>();
         if(report) {
            dependences.add(a.a(""));
         }

         try {
            this.setComponentDependences(this.elements, dependences);
         } catch (Exception e) {
            logger.error(this.htmli.getUser(), this.sys.getCode(), e);
         }

         // WFRLoader turns the class names into script names, each emitted as its own script tag
         // after the imports.
         it = WFRLoader.getComponentDependences(dependences).iterator();

         while(it.hasNext()) {
            str = (String)it.next();
            this.out.println(a.a("") + JS.getPath(a.a("") + str + a.a("")) + a.a(""));
         }
      }

   }

   /**
    * Walks elements depth first and adds each element's simple class name once. Editable grids and
    * detail panels own a creation form whose elements are built and walked before the container's
    * own name is added. Example: HTMLEdit, then an editable HTMLGrid holding HTMLEdit and
    * HTMLMemo, gives [HTMLEdit, HTMLMemo, HTMLGrid]. Null input adds nothing.
    */
   private void setComponentDependences(List<HTMLElement> elems, List<String> comp) throws Exception {
      if(elems != null) {
         Iterator it = elems.iterator();

         while(it.hasNext()) {
            HTMLElement elem = (HTMLElement)it.next();
            if(elem instanceof HTMLGrid) {
               HTMLGrid grid = (HTMLGrid)HTMLGrid.class.cast(elem);
               if(grid.isEditable()) {
                  grid.getCreationForm().createElements();
                  this.setComponentDependences(grid.getCreationForm().getElements(), comp);
               }
            } else if(elem instanceof HTMLDetailPanel) {
               HTMLDetailPanel detailPanel = (HTMLDetailPanel)HTMLDetailPanel.class.cast(elem);
               // The detail panel is initialised before its creation form is read, since that form
               // is what gets built and scanned next.
               detailPanel.init();
               detailPanel.getCreationForm().createElements();
               this.setComponentDependences(detailPanel.getCreationForm().getElements(), comp);
            }

            String className = elem.getClass().getSimpleName();
            if(!comp.contains(className)) {
               comp.add(className);
            }
         }

      }
   }

   /**
    * Emits one client-side function wrapper whose body is the JavaScript rule calls that
    * designExecuteRule writes for this event; the other five client methods follow the same shape.
    */
   public void afterInsertClientMethod() throws Exception {
      this.out.println(a.a(""));
      this.designExecuteRule("");
      this.out.println(a.a(""));
   }

   public void beforeDeleteClientMethod() throws Exception {
      this.out.println(a.a(""));
      this.designExecuteRule("");
      this.out.println(a.a(""));
   }

   public void afterDeleteClientMethod() throws Exception {
      this.out.println(a.a(""));
      this.designExecuteRule("");
      this.out.println(a.a(""));
   }

   /**
    * Constructor for a form opened from its stored result set. It throws WFRException before any
    * data is loaded when the user may not see the form. The request must not be null because
    * defineInvisibleFields reads its parameters. The request field itself stays null, so
    * setHttpServletRequest must be called before methods that read it, such as designOnload.
    */
   public HTMLForm(HTMLInterface htmli, WFRSystem sys, String formID, WFRData data, PrintWriter out, boolean menu, boolean loadData, HttpServletRequest request) throws Exception {
      this.tabTop = 42;
      this.tabLeft = 0;
      this.filterMode = false;
      this.includeMode = false;
      this.editMode = false;
      this.wasIncludeMode = false;
      this.wasEditMode = false;
      this.access = AccessType.NORMAL;
      this.browseMode = true;
      this.filter = Criteria.BLANK_CRITERIA;
      this.url = "";
      this.elements = null;
      this.edtelements = null;
      this.tabs = null;
      this.elemsByCom = null;
      this.elemsByName = null;
      this.childs = new ArrayList();
      this.onLoad = new ArrayList();
      this.htmli = null;
      this.search = null;
      this.request = null;
      this.response = null;
      this.update = false;
      this.include = false;
      this.refreshData = false;
      this.developmentMode = false;
      this.allowedComponents = null;
      this.allowedFields = null;
      this.tini = System.currentTimeMillis();
      this.loadTime = 0L;
      this.image = "";
      this.transactionStarted = false;
      // Every field default above is assigned before this point so that a failure in the steps
      // below never leaves half-set defaults.
      this.DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
      this.htmli = htmli;
      this.id = formID;
      this.sys = sys;
      this.data = data;
      this.out = out;
      this.showMenu = menu;
      // Uses getHTMLInterface, so it must come after htmli is assigned on the line above.
      this.developmentMode = this.getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
      this.resources = Resources.getInstance(request);
      this.top = 0;
      this.left = 0;
      this.form = sys.getForm(formID, data.connection());
      // Access is checked right after the form is loaded and before invisible fields or data are
      // touched.
      this.verifySecurity();
      this.defineInvisibleFields(request);
      this.rs = null;
      // With loadData false rs stays null, and the mode checks and HTMLFormSearch below receive
      // that null.
      if(loadData) {
         this.rs = data.getFormResultSet(formID, request);
      }

      this.includeMode = data.isInInsert(this.rs);
      this.editMode = data.isInEdit(this.rs);
      this.wasIncludeMode = this.includeMode;
      this.wasEditMode = this.editMode;
      this.filter = data.getFormFilter(String.valueOf(this.form.getCode()));
      Criteria link = data.getFormLink(String.valueOf(this.form.getCode()));
      // Filter mode is switched on when either the stored filter or the stored link criteria for
      // this form code has at least one entry.
      if(this.filter.size() > 0 || link.size() > 0) {
         this.filterMode = true;
      }

      this.search = new HTMLFormSearch(this, this.rs, sys, formID, data, out, request);
      this.action = new HTMLAction(data, sys, this.form, this.rs, null);
      // A form that allows neither alter nor include, or that is already inserting, does not start
      // in browse mode.
      if(this.includeMode || !this.editable()) {
         this.browseMode = false;
      }

      // loadTime counts only the work done in this constructor, from tini to here.
      this.loadTime = System.currentTimeMillis() - this.tini;
   }

   /**
    * Resets every field to its default and hands the real setup to create with the given criteria.
    */
   public HTMLForm(HTMLInterface htmli, WFRSystem sys, String formID, WFRData data, PrintWriter out, Criteria filter, boolean menu, boolean loadData, boolean refresh, HttpServletRequest request) throws Exception {
      this.tabTop = 42;
      this.tabLeft = 0;
      this.filterMode = false;
      this.includeMode = false;
      this.editMode = false;
      this.wasIncludeMode = false;
      this.wasEditMode = false;
      this.access = AccessType.NORMAL;
      this.browseMode = true;
      this.filter = Criteria.BLANK_CRITERIA;
      this.url = "";
      this.elements = null;
      this.edtelements = null;
      this.tabs = null;
      this.elemsByCom = null;
      this.elemsByName = null;
      this.childs = new ArrayList();
      this.onLoad = new ArrayList();
      this.htmli = null;
      this.search = null;
      this.request = null;
      this.response = null;
      this.update = false;
      this.include = false;
      this.refreshData = false;
      this.developmentMode = false;
      this.allowedComponents = null;
      this.allowedFields = null;
      this.tini = System.currentTimeMillis();
      this.loadTime = 0L;
      this.image = "";
      this.transactionStarted = false;
      this.create(htmli, sys, formID, data, out, filter, menu, loadData, refresh, request);
   }

   /**
    * Same as the Criteria constructor, but the filter text is first wrapped in a new Criteria.
    */
   public HTMLForm(HTMLInterface htmli, WFRSystem sys, String formID, WFRData data, PrintWriter out, String filter, boolean menu, boolean loadData, boolean refresh, HttpServletRequest request) throws Exception {
      this.tabTop = 42;
      this.tabLeft = 0;
      this.filterMode = false;
      this.includeMode = false;
      this.editMode = false;
      this.wasIncludeMode = false;
      this.wasEditMode = false;
      this.access = AccessType.NORMAL;
      this.browseMode = true;
      this.filter = Criteria.BLANK_CRITERIA;
      this.url = "";
      this.elements = null;
      this.edtelements = null;
      this.tabs = null;
      this.elemsByCom = null;
      this.elemsByName = null;
      this.childs = new ArrayList();
      this.onLoad = new ArrayList();
      this.htmli = null;
      this.search = null;
      this.request = null;
      this.response = null;
      this.update = false;
      this.include = false;
      this.refreshData = false;
      this.developmentMode = false;
      this.allowedComponents = null;
      this.allowedFields = null;
      this.tini = System.currentTimeMillis();
      this.loadTime = 0L;
      this.image = "";
      this.transactionStarted = false;
      this.create(htmli, sys, formID, data, out, new Criteria(filter), menu, loadData, refresh, request);
   }

   /**
    * Constructor for a form whose result set is stored under a component id instead of the form
    * code; setup is done by the component variant of create.
    */
   public HTMLForm(HTMLInterface htmli, WFRSystem sys, String formID, String comID, WFRData data, PrintWriter out, Criteria filter, boolean keepResultSet, HttpServletRequest request) throws Exception {
      this.tabTop = 42;
      this.tabLeft = 0;
      this.filterMode = false;
      this.includeMode = false;
      this.editMode = false;
      this.wasIncludeMode = false;
      this.wasEditMode = false;
      this.access = AccessType.NORMAL;
      this.browseMode = true;
      this.filter = Criteria.BLANK_CRITERIA;
      this.url = "";
      this.elements = null;
      this.edtelements = null;
      this.tabs = null;
      this.elemsByCom = null;
      this.elemsByName = null;
      this.childs = new ArrayList();
      this.onLoad = new ArrayList();
      this.htmli = null;
      this.search = null;
      this.request = null;
      this.response = null;
      this.update = false;
      this.include = false;
      this.refreshData = false;
      this.developmentMode = false;
      this.allowedComponents = null;
      this.allowedFields = null;
      this.tini = System.currentTimeMillis();
      this.loadTime = 0L;
      this.image = "";
      this.transactionStarted = false;
      this.create(htmli, sys, formID, comID, data, out, filter, keepResultSet, request);
   }

   /**
    * Setup for a filtered form; unlike the first constructor it always turns filter mode on,
    * whatever the criteria contain. A null filter is treated as the blank criteria.
    */
   public void create(HTMLInterface htmli, WFRSystem sys, String formID, WFRData data, PrintWriter out, Criteria filter, boolean menu, boolean loadData, boolean refresh, HttpServletRequest request) throws Exception {
      this.DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
      this.htmli = htmli;
      this.id = formID;
      this.sys = sys;
      this.data = data;
      this.out = out;
      this.showMenu = menu;
      this.developmentMode = this.getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
      this.resources = Resources.getInstance(request);
      this.top = 0;
      this.left = 0;
      this.filterMode = true;
      if(filter == null) {
         filter = Criteria.BLANK_CRITERIA;
      }

      this.filter = filter;
      this.form = sys.getForm(formID, data.connection());
      this.verifySecurity();
      this.defineInvisibleFields(request);
      this.rs = null;
      // Without refresh, the stored result set is reused only if the filter stored for this form
      // equals the given one; otherwise, or whenever refresh is true, the form is queried again
      // with the filter.
      if(loadData) {
         if(!refresh) {
            if(data.getFormFilter(this.form.getCodeStr()).equals(filter)) {
               this.rs = data.getFormResultSet(this.form.getCodeStr(), request);
            } else {
               this.rs = data.getFormResultSet(this.form, filter, request);
            }
         } else {
            this.rs = data.getFormResultSet(this.form, filter, request);
         }

         // A cursor left after the last row is moved back onto the last row; result sets that
         // cannot do this throw, and that is ignored.
         try {
            if(this.rs.isAfterLast()) {
               this.rs.previous();
            }
         } catch (Exception e) {
            ;
         }

         // search and action are created only when data is loaded; with loadData false they stay
         // null.
         this.search = new HTMLFormSearch(this, this.rs, sys, formID, data, out, request);
         this.action = new HTMLAction(data, sys, this.form, this.rs, null);
      }

      this.includeMode = data.isInInsert(this.rs);
      this.editMode = data.isInEdit(this.rs);
      this.wasIncludeMode = this.includeMode;
      this.wasEditMode = this.editMode;
      if(this.includeMode || !this.editable()) {
         this.browseMode = false;
      }

      this.loadTime = System.currentTimeMillis() - this.tini;
   }

   /**
    * Setup for a form whose rows are stored in data under comID. When keepResultSet is true the
    * stored result set is used as it is. Mode flags other than includeMode keep their defaults
    * here, so editMode stays false.
    */
   public void create(HTMLInterface htmli, WFRSystem sys, String formID, String comID, WFRData data, PrintWriter out, Criteria filter, boolean keepResultSet, HttpServletRequest request) throws Exception {
      this.DEBUG = WFRConfig.config().getBoolean(a.a(""), a.a(""));
      this.comID = comID;
      this.htmli = htmli;
      this.id = formID;
      this.sys = sys;
      this.data = data;
      this.out = out;
      this.developmentMode = this.getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
      this.resources = Resources.getInstance(request);
      this.top = 0;
      this.left = 0;
      this.filterMode = true;
      if(filter == null) {
         filter = Criteria.BLANK_CRITERIA;
      }

      this.filter = filter;
      this.form = sys.getForm(formID, data.connection());
      this.verifySecurity();
      this.rs = data.getObjectResultSet(comID);
      if(!keepResultSet) {
         // The stored result set is reused when the filter stored under formID joined with comID
         // equals the given filter; otherwise the form SQL, after system parameters are parsed, is
         // searched with the filter and both filter and result are stored under those keys, so a
         // repeat call with the same filter reuses them.
         if(this.rs != null && (this.rs == null || data.getFormFilter(formID + a.a("") + comID).equals(filter))) {
            this.rs = data.getObjectResultSet(comID);
         } else {
            this.rs = data.search(null, data.parseSystemParams(this.form.getSQL()), filter, filter.getJoinType(), false, this.form.getConnection(data.connection()), request);
            data.setFormFilter(formID + a.a("") + comID, filter);
            data.setObjectResultSet(comID, this.rs);
         }
      }

      try {
         if(this.rs.isAfterLast()) {
            this.rs.previous();
         }
      } catch (Exception e) {
         ;
      }

      this.search = new HTMLFormSearch(this, this.rs, sys, formID, data, out, request);
      this.action = new HTMLAction(data, sys, this.form, this.rs, null);
      this.includeMode = data.isInInsert(this.rs);
      if(this.includeMode || !this.editable()) {
         this.browseMode = false;
      }

      this.loadTime = System.currentTimeMillis() - this.tini;
   }

   /**
    * Reads a request parameter listing component names, splits it, and marks each name found on
    * the form as invisible; unknown names are ignored and a missing parameter changes nothing.
    */
   private void defineInvisibleFields(HttpServletRequest request) {
      if(request.getParameter(a.a("")) != null) {
         String[] names = request.getParameter(a.a("")).split(a.a(""));

         for(int i = 0; i < names.length; ++i) {
            WFRComponent comp = this.form.getComponent(names[i]);
            if(comp != null) {
               this.form.addInvisibleComponent(comp);
            }
         }
      }

   }

   /**
    * A form counts as editable when either its alter or its include button is enabled.
    */
   private boolean editable() {
      return this.form.getIMGAlter() || this.form.getIMGInclude();
   }

   public void close() throws Exception {
   }

   public void setTabTop(int top) {
      this.tabTop = top;
   }

   public int getTabTop() {
      return this.tabTop;
   }

   public void setTabLeft(int left) {
      this.tabLeft = left;
   }

   public int getTabLeft() {
      return this.tabLeft;
   }

   public int getOffSetTop() {
      return this.top;
   }

   public int getOffSetLeft() {
      return this.left;
   }

   /**
    * Elements built later get the offset in createElements, so the value is kept and also pushed
    * to any elements that exist now.
    */
   public void setOffSetTop(int offset) {
      this.top = offset;
      if(this.elements != null) {
         for(int i = 0; i < this.elements.size(); ++i) {
            ((HTMLElement)this.elements.get(i)).setOffSetTop(offset);
         }

      }
   }

   /**
    * Same as setOffSetTop for the horizontal offset.
    */
   public void setOffSetLeft(int offset) {
      this.left = offset;
      if(this.elements != null) {
         for(int i = 0; i < this.elements.size(); ++i) {
            ((HTMLElement)this.elements.get(i)).setOffSetLeft(offset);
         }

      }
   }

   public boolean isFilterMode() {
      return this.filterMode;
   }

   public void setFilterMode(boolean filterMode) {
      this.filterMode = filterMode;
   }

   public void setBrowseMode(boolean browseMode) {
      this.browseMode = browseMode;
   }

   public boolean isInBrowseMode() {
      return this.browseMode;
   }

   public boolean isInEditMode() {
      return this.editMode;
   }

   public boolean isInIncludeMode() {
      return this.includeMode;
   }

   /**
    * The component code is ignored: every component gets the permission of the whole form.
    */
   private WFRAccessPermission getPerm(String compCod) throws Exception {
      return this.getFormPermission();
   }

   /**
    * Compares the element's component form with this form by reference, so only elements belonging
    * to this exact WFRForm object pass; post, end, error and endDelete use it.
    */
   private boolean own(Object comp) {
      return ((HTMLElement)comp).getComponent().getForm() == this.form;
   }

   /**
    * Only input-type elements that are not read-only count as editable; any other element type is
    * rejected.
    */
   private boolean permit(HTMLElement elem) throws Exception {
      return !elem.isReadOnly() && (elem instanceof HTMLEdit || elem instanceof HTMLComboBox || elem instanceof HTMLLookup || elem instanceof HTMLCheckbox || elem instanceof HTMLMemo || elem instanceof HTMLRadioGroup || elem instanceof HTMLDetailPanel);
   }

   /**
    * Under PERMISSION access every component is shown; otherwise the form permission must be
    * visible, enabled and not read-only.
    */
   public boolean getShowPerm(String comCod) throws Exception {
      if(this.htmli.getAccess() != AccessType.PERMISSION) {
         WFRAccessPermission perm = this.getPerm(comCod);
         return perm.getVisible() && !perm.getReadOnly() && perm.getEnabled();
      } else {
         return true;
      }
   }

   private WFRAccessPermission getFormPermission() throws Exception {
      return this.sys.getAccess().getFormPermission(this.htmli.getAcessUser(), this.form.getCodeStr());
   }

   /**
    * Three checks in order: manager-only form, root-manager-only form, then the user's form
    * permission must be visible and enabled; each failure throws the same access-denied
    * WFRException. It runs again before include, edit, postUpdates and delete, so a permission
    * lost after the page was opened still blocks those actions.
    */
   private void verifySecurity() throws Exception {
      if(this.form.onlyManager() && !this.htmli.isManager()) {
         throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
      } else if(this.form.onlyRootManager() && !this.htmli.isRootManager()) {
         throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
      } else if(!this.getFormPermission().getVisible() || !this.getFormPermission().getEnabled()) {
         throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
      }
   }

   private boolean canNavigate() {
      return true;
   }

   /**
    * Manager restrictions on the component are checked before the allowed-type list; a null list
    * allows every type.
    */
   private boolean isAllowedComponent(WFRComponent comp) {
      if(comp.onlyRootManager() && !this.htmli.isRootManager()) {
         return false;
      } else if(comp.onlyManager() && !this.htmli.isManager()) {
         return false;
      } else {
         return this.allowedComponents == null?true:this.allowedComponents.contains(comp.getType());
      }
   }

   /**
    * When a list is set, allowed starts from isDBAware, so a component that is not DB-aware is
    * always rejected. Example: fields NAME and AGE with only NAME listed gives false; a DB-aware
    * component with no fields gives true.
    */
   private boolean isAllowedField(WFRComponent c) {
      if(this.allowedFields == null) {
         return true;
      } else {
         String[] fields = c.getFields();
         boolean allowed = c.isDBAware();
         String[] names = fields;
         int count = fields.length;

         for(int i = 0; i < count; ++i) {
            String field = names[i];
            allowed = allowed && this.allowedFields.contains(field);
         }

         return allowed;
      }
   }

   public void setAllowedField(List allowedFields) {
      this.allowedFields = allowedFields;
   }

   public void setAllowedComponets(List allowed) {
      this.allowedComponents = allowed;
   }

   public void setAccess(AccessType access) throws Exception {
      this.access = access;
   }

   public static String getFormOpenCommand(WFRForm form, String filter) {
      return getFormOpenCommand(form, filter, -1);
   }

   public static String getFormOpenCommand(WFRForm form, String filter, int height) {
      return getFormOpenCommand(form, filter, height, false);
   }

   /**
    * Builds the JavaScript call that opens the form in a window. Scrollbar and maximize default to
    * the opposite of the presentation flag, centralized defaults to true and modal to false; each
    * default is replaced only when its property is non-empty.
    */
   public static String getFormOpenCommand(WFRForm form, String filter, int height, boolean header) {
      boolean presentation = !form.getProperty(ComponentProperty.APRESENTACAO).equalsIgnoreCase("");
      boolean scrollbar = !presentation;
      boolean modal = false;
      if(form.getProperty(ComponentProperty.MODAL).length() > 0) {
         modal = form.getProperty(ComponentProperty.MODAL).equalsIgnoreCase("");
      }

      if(form.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0) {
         scrollbar = form.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase("");
      }

      boolean centralized = true;
      if(form.getProperty(ComponentProperty.CENTRALIZADO).length() > 0) {
         centralized = form.getProperty(ComponentProperty.CENTRALIZADO).equalsIgnoreCase("");
      }

      boolean maximize = !presentation;
      if(form.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).length() > 0) {
         maximize = form.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).equalsIgnoreCase("");
      }

      // The window height is reduced by 42 when NAVEGACAO matches its fixed value and by 20 more
      // when ABAS matches. Example: form height 500 with both matches gives 438.
      int h = form.getHeight();
      if(form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
         h -= 42;
      }

      if(form.getProperty(ComponentProperty.ABAS).equalsIgnoreCase(a.a(""))) {
         h -= 20;
      }

      WFRSystem sys = form.getSystem();
      StringBuffer comm = new StringBuffer();
      // Without header the command is wrapped by the text written here and at the end; with header
      // only the bare call is returned.
      if(!header) {
         comm.append(a.a(""));
      }

      comm.append(a.a("") + sys.getCode() + a.a(""));
      comm.append(a.a("") + form.getCodeStr() + a.a(""));
      comm.append(a.a("") + form.getWidth() + a.a(""));
      comm.append(a.a("") + h + a.a(""));
      comm.append(a.a("") + centralized + a.a(""));
      comm.append(a.a("") + form.getX() + a.a(""));
      comm.append(a.a("") + form.getY() + a.a(""));
      comm.append(a.a(""));
      comm.append(a.a("") + !presentation + a.a(""));
      comm.append(a.a(""));
      comm.append(a.a("") + !presentation + a.a(""));
      comm.append(a.a("") + scrollbar + a.a(""));
      comm.append(a.a("") + maximize + a.a(""));
      comm.append(a.a("") + !presentation + a.a(""));
      // The height argument is passed through unchanged, so the short overloads send -1.
      comm.append(a.a("") + height + a.a(""));
      comm.append(a.a("") + modal + a.a(""));
      // A filter is added only when it is non-empty, escaped with stringToJs so quotes in it
      // cannot break the script.
      if(filter != null && filter.length() > 0) {
         comm.append(a.a("") + Functions.stringToJs(filter) + a.a(""));
      }

      // The last argument joins the system code and form code as text. Example: system 3 and form
      // 12 give "312".
      comm.append(a.a("") + sys.getCode() + form.getCode() + a.a(""));
      if(!header) {
         comm.append(a.a(""));
      }

      return comm.toString();
   }

   /**
    * Leaves edit or insert state and restores the cursor according to the refresh mode in
    * ResultSetProperties. rs must be a CachedResultSet, since it is cast without a check. Modes: 2
    * reloads an uncached set or returns a cached one to the current row; 1 refreshes the row from
    * the database and reloads if that fails; 0 rolls back images and discards pending updates,
    * refreshing the row when refresh is true; 3 only returns to the current row.
    */
   public void cancelUpdates(boolean refresh, boolean fullRefresh) throws Exception {
      ResultSetProperties props = this.data.getResultSetProperties(this.rs);
      // After an insert into an uncached set, the new row is written into the result set; success
      // selects row refresh (1) and failure selects a reload (2) for the branch below.
      if(!((CachedResultSet)this.rs).isCached() && this.inserted) {
         if(((CachedResultSet)this.rs).insertRow(this.form.getPrimaryKeys(), this.data, this.form.getSQL())) {
            props.setRefreshMode(1);
         } else {
            props.setRefreshMode(2);
         }
      }

      boolean reload = false;
      if(props.getRefreshMode() == 2) {
         if(!((CachedResultSet)this.rs).isCached()) {
            reload = true;
         } else {
            this.rs.moveToCurrentRow();
         }
      } else if(props.getRefreshMode() == 1) {
         this.rs.moveToCurrentRow();
         if(!((CachedResultSet)this.rs).refreshRow(this.form.getPrimaryKeys(), this.data, this.form.getSQL(), this.request)) {
            reload = true;
         }
      } else if(props.getRefreshMode() == 0) {
         this.data.rollBackImages(this.form, this.rs);
         this.rs.moveToCurrentRow();
         this.rs.cancelRowUpdates();
         if(refresh) {
            ((CachedResultSet)this.rs).refreshRow(this.form.getPrimaryKeys(), this.data, this.form.getSQL(), this.request);
         }
      } else if(props.getRefreshMode() == 3) {
         this.rs.moveToCurrentRow();
      }

      // Mode and flags are cleared before the elements are rebuilt or rebound, so each element's
      // cancel sees the form already out of edit and insert state.
      props.setMode(0);
      this.editMode = false;
      this.includeMode = false;
      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         ((HTMLElement)this.elements.get(i)).cancel();
      }

      // A reload replaces rs through refreshAll when fullRefresh is true, or through refreshPK
      // otherwise; browse mode is switched on only after that.
      if(reload) {
         if(fullRefresh) {
            this.refreshAll();
         } else {
            this.refreshPK();
         }
      }

      this.browseMode = true;
   }

   /**
    * When the current row cannot be refreshed, a notice is printed only if the form had data, and
    * the whole result set is replaced by refreshed data, which also updates every element.
    */
   public void refreshRow() throws Exception {
      if(!((CachedResultSet)this.rs).refreshRow(this.form.getPrimaryKeys(), this.data, this.form.getSQL(), this.request)) {
         if(this.data.hasData(this.rs)) {
            this.out.println(a.a("") + Functions.stringToJs(this.resources.getString(ExceptionMessage.INFO_DELETED_RECORD_UPDATED_FORM)) + a.a(""));
         }

         this.setResultSet(this.data.refreshData(String.valueOf(this.form.getCode()), (WFRResultSet)this.rs));
      }

   }

   public void refreshAll() throws Exception {
      this.setResultSet(this.data.refreshData(String.valueOf(this.form.getCode()), (WFRResultSet)this.rs));
   }

   /**
    * A component-bound form runs create again with keepResultSet false, which queries again only
    * when the stored filter differs; a form-bound one refreshes the current row.
    */
   public void refreshPK() throws Exception {
      if(this.comID != null) {
         this.create(this.htmli, this.sys, this.id, this.comID, this.data, this.out, this.filter, false, this.request);
         this.setResultSet(this.rs);
      } else {
         this.refreshRow();
      }

   }

   public void setFormFilter(Criteria filter) {
      this.filter = filter;
   }

   public void cancelUpdates() throws Exception {
      this.cancelUpdates(false);
   }

   public void cancelUpdates(boolean refresh) throws Exception {
      this.cancelUpdates(refresh, true);
   }

   public HTMLInterface getHTMLInterface() {
      return this.htmli;
   }

   public void setHTMLInterface(HTMLInterface htmli) {
      this.htmli = htmli;
   }

   /**
    * search must already exist; it is null when the form was built without loading data.
    */
   public void setHttpServletRequest(HttpServletRequest request) {
      this.request = request;
      this.search.setRequest(request);
      if(this.elements != null) {
         for(int i = 0; i < this.elements.size(); ++i) {
            ((HTMLElement)this.elements.get(i)).setHttpServletRequest(request);
         }
      }

   }

   public void setHttpServletResponse(HttpServletResponse response) {
      this.response = response;
      if(this.elements != null) {
         for(int i = 0; i < this.elements.size(); ++i) {
            ((HTMLElement)this.elements.get(i)).setHttpServletResponse(response);
         }
      }

   }

   /**
    * Moves rs first and then rebinds and notifies every element, so each element reads the new
    * row; the return value is rs.next() itself.
    */
   public boolean next() throws Exception {
      boolean ret = this.rs.next();
      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         ((HTMLElement)this.elements.get(i)).next();
      }

      return ret;
   }

   public void last() throws Exception {
      this.rs.last();
      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         ((HTMLElement)this.elements.get(i)).last();
      }

   }

   public void previous() throws Exception {
      this.rs.previous();
      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         ((HTMLElement)this.elements.get(i)).previous();
      }

   }

   public void first() throws Exception {
      this.rs.first();
      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         ((HTMLElement)this.elements.get(i)).first();
      }

   }

   /**
    * A position of zero or less leaves the cursor alone but still notifies elements with that
    * value. For a new position a pending insert is cancelled first, then the cursor is reset and
    * moved; out-of-range positions are clamped. Example: 10 rows and pos 15 end on row 10.
    */
   public void absolute(int pos) throws Exception {
      if(pos > 0) {
         if(this.getRow() != pos) {
            if(this.data.isInInsert(this.rs)) {
               this.cancelUpdates();
            }

            this.rs.beforeFirst();
            this.rs.absolute(pos);
            if(this.rs.isAfterLast()) {
               this.rs.last();
            }

            if(this.rs.isBeforeFirst()) {
               this.rs.first();
            }
         }

      }

      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         ((HTMLElement)this.elements.get(i)).absolute(pos);
      }

   }

   public void include() throws Exception {
      this.include(true);
   }

   /**
    * Starts an insert. From browse mode 0 the mode becomes 2 and rs moves to the insert row; if an
    * insert is already pending it moves there again; from edit mode nothing moves and no defaults
    * are written. With generate, defaults are written in two passes, then filter values are copied
    * over them, then every element is told.
    */
   public void include(boolean generate) throws Exception {
      this.verifySecurity();
      boolean inserting = false;
      ResultSetProperties props = this.data.getResultSetProperties(this.rs);
      if(props.getMode() == 0) {
         inserting = true;
         props.setMode(2);
         this.rs.moveToInsertRow();
      } else if(this.data.isInInsert(this.rs)) {
         inserting = true;
         this.rs.moveToInsertRow();
      }

      this.includeMode = true;
      int i;
      if(inserting && generate) {
         // Holds table-plus-field keys already written, so each column is filled once even when
         // several components are bound to it, and pass two never overwrites pass one. Example:
         // two components on table T field ID share one key and only the first is used.
         ArrayList filled = new ArrayList();
         List comps = this.form.getAllComponents();

         for(i = 0; i < comps.size(); ++i) {
            WFRComponent comp = (WFRComponent)comps.get(i);
            if(comp.isDBAware()) {
               String[] fields = comp.getFields();

               for(int j = 0; j < fields.length; ++j) {
                  if(filled.indexOf(comp.getTables()[j] + fields[j]) == -1) {
                     // Pass one: user-level defaults looked up by form id and field name; a
                     // default with a null value is written as an empty value.
                     WFRFieldDefaultValue defaultValue = this.htmli.getFieldDefaultValue(this.id, this.sys, fields[j]);
                     if(defaultValue != null) {
                        filled.add(comp.getTables()[j] + fields[j]);
                        if(defaultValue.getFieldValue() == null) {
                           defaultValue.setFieldValue("");
                        }

                        comp.getDataFields()[j].getDataType().updateResultSet(fields[j], defaultValue.getFieldValue().toString(), this.rs);
                     }
                  }
               }
            }
         }

         for(i = 0; i < comps.size(); ++i) {
            WFRComponent comp = (WFRComponent)comps.get(i);
            if(comp.isDBAware()) {
               String[] fields = comp.getFields();

               for(int j = 0; j < fields.length; ++j) {
                  // Pass two: defaults defined on the data field itself, for columns not filled in
                  // pass one.
                  if(filled.indexOf(comp.getTables()[j] + fields[j]) == -1 && comp.getDataFields()[j].hasDefaultValue()) {
                     Object value = comp.getDataFields()[j].getDefaultValue(this.htmli, this.form.getProperty(ComponentProperty.FONTEDEDADOS), this.request);
                     // Encrypted components store the encrypted text of the default.
                     if(comp.isCrypt() && value != null) {
                        value = Functions.encrypt(value.toString());
                     }

                     // The column is marked as filled even when its default is null, so no later
                     // component rewrites it.
                     filled.add(comp.getTables()[j] + fields[j]);
                     // A null or whitespace-only default becomes SQL NULL; byte array defaults are
                     // also streamed to data so binary fields are saved.
                     if(value != null && value.toString().trim().length() != 0) {
                        this.rs.updateObject(fields[j], value);
                        if(value instanceof byte[]) {
                           this.data.writeBytesToStream(fields[j], (byte[])value, this.form, this.rs);
                        }
                     } else {
                        this.rs.updateNull(fields[j]);
                     }
                  }
               }
            }
         }
      }

      // Filter values are applied after the defaults, so a filtered column always takes its filter
      // value.
      this.applyFilters();
      this.createElements();

      for(i = 0; i < this.elements.size(); ++i) {
         ((HTMLElement)this.elements.get(i)).include(generate);
      }

      this.browseMode = false;
   }

   /**
    * Refresh mode 0 makes a later cancelUpdates discard pending changes on the same row instead of
    * reloading.
    */
   public void startModify() throws Exception {
      this.data.getResultSetProperties(this.rs).setRefreshMode(0);
      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         ((HTMLElement)this.elements.get(i)).startModify();
      }

   }

   /**
    * Default post: generate, no forced log, no log code, this form as log form, own transaction,
    * and refresh afterwards.
    */
   public int postUpdates() throws Exception {
      return this.postUpdates(true, false, -1, null, true, true);
   }

   /**
    * Saves the current row and returns 2 for an insert or 1 for an update. Order: access check,
    * optional transaction, refresh mode 1, insert or update through data, elements rebuilt, log
    * text built, log written, own elements posted, server rule run, cached row updated. Any
    * exception goes through error() and is rethrown; the commit happens only after everything
    * succeeds.
    */
   public int postUpdates(boolean generate, boolean log, int logCod, WFRForm logForm, boolean useTransaction, boolean refresh) throws Exception {
      this.verifySecurity();
      int result = 0;
      this.include = false;
      this.inserted = false;
      this.refreshData = refresh;
      if(logForm == null) {
         logForm = this.form;
      }

      this.type = ' ';
      this.transactionStarted = false;
      // With useTransaction false the caller owns the transaction and this method neither commits
      // nor rolls back.
      if(useTransaction) {
         this.getConnection().startTransaction();
         this.transactionStarted = true;
      }

      // Refresh mode 1 makes a later cancelUpdates refresh the saved row from the database.
      this.data.getResultSetProperties(this.rs).setRefreshMode(1);
      WFRFormData formData = null;

      try {
         if(this.data.isInInsert(this.rs)) {
            this.type = 'I';
            // include keeps the generate flag so end() can start a fresh insert after this one.
            this.include = generate;
            formData = this.data.doInclude(this.form, (WFRResultSet)this.rs, this.request, this.out, this.developmentMode);
            this.inserted = true;
            result = 2;
         } else {
            this.type = 'A';
            result = 1;
            formData = this.data.doUpdate(this.form, (WFRResultSet)this.rs, this.request, this.out, this.developmentMode);
            this.update = true;
         }

         this.includeMode = false;
         this.createElements();
         StringBuffer logText = new StringBuffer();

         for(int i = 0; i < this.elements.size(); ++i) {
            HTMLElement elem = (HTMLElement)this.elements.get(i);
            if(this.type == 'A') {
               if(elem.changed()) {
                  if(logText.length() > 0) {
                     logText.append("\n");
                  }

                  // For updates only changed elements are logged, each as caption, old value and
                  // new value, both cut by limitLog.
                  logText.append(elem.getCaption() + a.a("") + this.limitLog(elem.getOldShowValue()) + a.a("") + this.limitLog(elem.getShowValue()));
               }
            } else if(this.type == 'I' && elem.getField().length() > 0) {
               if(logText.length() > 0) {
                  logText.append("\n");
               }

               logText.append(elem.getCaption() + a.a("") + this.limitLog(elem.getShowValue()));
            }
         }

         boolean logged = false;
         int logCode = logCod;
         // The log call runs when the form is logable or log is forced, and for an update only
         // when the result set reports a change; logged becomes true in either case and is passed
         // to each element's post.
         if(this.form.getLogable() || log) {
            if(this.type == 'I' || ((WFRResultSet)this.rs).changed()) {
               logCode = this.sys.getAccess().doLog(this.data.connection(), logForm, new Date(), this.type, this.htmli.getUser(), this.rs, logText, logCode);
            }

            logged = true;
         }

         for(int i = 0; i < this.elements.size(); ++i) {
            // Only elements of this form post; nested forms handle their own.
            if(this.own(this.elements.get(i))) {
               ((HTMLElement)this.elements.get(i)).post(generate, logged, logCode, logForm);
            }
         }

         // The server-side rule of formData runs after the elements have posted, so it sees their
         // saved state.
         if(this.type == 'I') {
            formData.executeRule("");
         } else if(this.type == 'A') {
            formData.executeRule("");
         }

         // A cached set gets the row written into it; for an uncached set, cancelUpdates handles
         // this later through the inserted flag.
         if(((CachedResultSet)this.rs).isCached()) {
            this.rs.updateRow();
         }
      } catch (Exception e) {
         this.error();
         logger.error(this.htmli.getUser(), this.sys.getCode(), e);
         throw e;
      }

      // Commits only a transaction this call opened.
      if(this.transactionStarted) {
         this.getConnection().commitTransaction();
      }

      return result;
   }

   /**
    * Prepares one value for the log: null gives an empty result, longer than 200 characters is cut
    * to 200 and given a trailing marker, and in both cases newlines and one more pattern are
    * removed. Example: a 250-character value keeps its first 200 characters plus the marker. The
    * removals use replaceAll, so the second argument is a regular expression.
    */
   private String limitLog(String value) {
      if(value != null) {
         if(value.length() > 200) {
            value = value.substring(0, 200);
            value = value + a.a("");
            value = value.replaceAll("\n", "");
            value = value.replaceAll(a.a(""), "");
            return value;
         } else {
            value = value.replaceAll("\n", "");
            value = value.replaceAll(a.a(""), "");
            return value;
         }
      } else {
         return "";
      }
   }

   /**
    * Completes a post. When postUpdates asked for refresh, cancelUpdates(true) settles the row,
    * and after a generated insert a new insert is started at once. Own elements then end, and a
    * set update flag writes the row into rs.
    */
   public void end() throws Exception {
      this.createElements();
      if(this.refreshData) {
         this.cancelUpdates(true);
         if(this.include) {
            this.include();
         }
      }

      for(int i = 0; i < this.elements.size(); ++i) {
         if(this.own(this.elements.get(i))) {
            ((HTMLElement)this.elements.get(i)).end();
         }
      }

      if(this.update) {
         this.rs.updateRow();
      }

   }

   /**
    * Switches to edit mode 1; ResultSetProperties may be missing, in which case only the local
    * flags change.
    */
   public void edit() throws Exception {
      this.verifySecurity();
      this.editMode = true;
      this.browseMode = false;
      ResultSetProperties props = this.data.getResultSetProperties(this.rs);
      if(props != null) {
         props.setMode(1);
      }

      this.createElements();
      if(this.elements != null) {
         for(int i = 0; i < this.elements.size(); ++i) {
            ((HTMLElement)this.elements.get(i)).edit();
         }
      }

   }

   public void delete(boolean log, Int logCode, WFRForm logForm) throws Exception {
      this.delete(log, logCode, logForm, true);
   }

   /**
    * Deletes the current row. Elements delete in reverse order, last first, before the row itself;
    * log text and doDelete run only when there is data and the mode is browse (0) or edit (1), so
    * a pending insert is never deleted in the database. A logable form always logs. logCode is
    * read and written, so the caller gets the code that doLog returns.
    */
   public void delete(boolean log, Int logCode, WFRForm logForm, boolean useTransaction) throws Exception {
      this.verifySecurity();
      WFRFormData formData = null;
      this.transactionStarted = false;
      if(useTransaction) {
         this.getConnection().startTransaction();
         this.transactionStarted = true;
      }

      try {
         if(logForm == null) {
            logForm = this.form;
         }

         if(this.form.getLogable()) {
            log = true;
         }

         this.createElements();

         for(int i = this.elements.size() - 1; i >= 0; --i) {
            ((HTMLElement)this.elements.get(i)).delete(log, logCode, logForm);
         }

         StringBuffer logText = null;
         ResultSetProperties props = this.data.getResultSetProperties(this.rs);
         if(this.data.hasData(this.rs) && (props.getMode() == 0 || props.getMode() == 1)) {
            logText = new StringBuffer();

            for(int i = 0; i < this.elements.size(); ++i) {
               HTMLElement elem;
               if((elem = (HTMLElement)this.elements.get(i)).getField().length() > 0) {
                  if(logText.length() > 0) {
                     logText.append("\n");
                  }

                  logText.append(elem.getCaption() + a.a("") + this.limitLog(elem.getShowValue()) + a.a(""));
               }
            }

            formData = this.data.doDelete(this.form, (WFRResultSet)this.rs, this.request, this.out, false, this.developmentMode);
         }

         if(logText != null && (this.form.getLogable() || log)) {
            logCode.setValue(this.sys.getAccess().doLog(this.data.connection(), logForm, new Date(), 'E', this.htmli.getUser(), this.rs, logText, logCode.getValue()));
         }

         if(formData != null) {
            formData.executeRule("");
         }
      } catch (Exception e) {
         // A rollback failure is logged on its own so the original exception is the one rethrown.
         try {
            if(this.transactionStarted) {
               this.getConnection().rollbackTransaction();
            }
         } catch (Exception rollbackError) {
            logger.error(rollbackError);
         }

         logger.error(this.htmli.getUser(), this.sys.getCode(), e);
         throw e;
      }

      if(this.transactionStarted) {
         this.getConnection().commitTransaction();
      }

      // Elements are discarded and rebuilt so no element keeps state from the deleted row.
      // Removing the row from rs is left to endDelete.
      this.elements = null;
      this.createElements();
   }

   public void delete() throws Exception {
      this.delete(false, new Int(-1), (WFRForm)null);
   }

   /**
    * Removes the row from rs only when there is data, the mode is browse and no insert is pending;
    * then own elements finish their delete.
    */
   public void endDelete() throws Exception {
      ResultSetProperties props = this.data.getResultSetProperties(this.rs);
      if(this.data.hasData(this.rs) && props.getMode() == 0 && !this.data.isInInsert(this.rs)) {
         this.rs.deleteRow();
      }

      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         if(this.own(this.elements.get(i))) {
            ((HTMLElement)this.elements.get(i)).endDelete();
         }
      }

   }

   /**
    * Cleanup after a failed post. During an insert it calls setNullAutoincValues on the cached
    * set; when this form opened the transaction it rolls back, ignoring rollback errors, and for
    * an update discards pending row changes. Own elements then get their own error call.
    */
   public void error() throws Exception {
      if(this.isInIncludeMode()) {
         ((CachedResultSet)this.rs).setNullAutoincValues();
      }

      if(this.transactionStarted) {
         try {
            this.getConnection().rollbackTransaction();
         } catch (Exception e) {
            ;
         }

         if(this.type == 'A') {
            this.rs.cancelRowUpdates();
         }
      }

      if(this.elements != null) {
         for(int i = 0; i < this.elements.size(); ++i) {
            if(this.own(this.elements.get(i))) {
               ((HTMLElement)this.elements.get(i)).error();
            }
         }
      }

   }

   public DBConnection getConnection() throws Exception {
      return this.form.getConnection(this.data.connection());
   }

   /**
    * Builds the elements once; later calls only rebind each element to the current rs, which is
    * why navigation methods call it after moving the cursor. Components must pass the type and
    * field filters and belong to this exact form; a null from the factory is skipped. Offsets,
    * parent, request and response are set at creation, so values set earlier carry over.
    */
   public void createElements() throws Exception {
      if(this.elements == null) {
         this.edtelements = new ArrayList();
         this.tabs = new HashMap();
         this.elements = new ArrayList();
         List sortedTabs = this.form.getSortedtabs();
         this.elemsByCom = new HashMap();
         this.elemsByName = new HashMap();

         for(int i = 0; i < sortedTabs.size(); ++i) {
            WFRTab tab = (WFRTab)sortedTabs.get(i);
            List comps = tab.getComponents();
            ArrayList tabElements = new ArrayList();
            this.tabs.put(a.a("") + tab.hashCode(), tabElements);

            for(int j = 0; j < comps.size(); ++j) {
               WFRComponent comp = (WFRComponent)comps.get(j);
               if(this.isAllowedComponent(comp) && this.isAllowedField(comp)) {
                  boolean ownComponent = comp.getForm() == this.form;
                  if(ownComponent) {
                     HTMLElement elem = HTMLElementFactory.getInstance(this.htmli, this.data, comp, this.sys, this.rs, this.out);
                     if(elem != null) {
                        this.elemsByName.put(comp.getName(), elem);
                        this.elemsByCom.put(comp, elem);
                        elem.setOffSetTop(this.top);
                        elem.setOffSetLeft(this.left);
                        elem.setParentForm(this);
                        elem.setHttpServletRequest(this.request);
                        elem.setHttpServletResponse(this.response);
                        this.elements.add(elem);
                        tabElements.add(elem);
                        if(this.permit(elem) && !elem.isReadOnly()) {
                           this.edtelements.add(elem);
                        }
                     }
                  }
               }
            }

            // Each tab list, the editable list and the full list are sorted by the elements'
            // natural order, so output order does not follow component order in the tab.
            Collections.sort(tabElements);
         }

         Collections.sort(this.edtelements);
         Collections.sort(this.elements);
      } else {
         Iterator it = this.elements.iterator();

         while(it.hasNext()) {
            HTMLElement e = (HTMLElement)it.next();
            e.setResultSet(this.rs);
         }
      }

   }

   /**
    * Returns -1 when there is no result set.
    */
   public int getRow() throws Exception {
      int row = -1;
      if(this.rs != null) {
         row = this.rs.getRow();
      }

      return row;
   }

   public List<HTMLElement> getElements() {
      return this.elements;
   }

   public List getEditableElements() {
      return this.edtelements;
   }

   /**
    * Form-level errors come first, then the errors of each built element in element order.
    */
   public List getErrors() {
      List errors = new ArrayList();
      errors.addAll(this.form.getErrors());
      if(this.elements != null) {
         for(int i = 0; i < this.elements.size(); ++i) {
            errors.addAll(((HTMLElement)this.elements.get(i)).getErrors());
         }
      }

      return errors;
   }

   public HTMLAction getAction() {
      return this.action;
   }

   /**
    * Reads elemsByName directly, so createElements must have run; until then the map is null.
    */
   public HTMLElement getElementByName(String name) {
      return (HTMLElement)this.elemsByName.get(name);
   }

   /**
    * Builds the elements first, so it can be called before any rendering.
    */
   public HTMLElement getElementByCom(WFRComponent comp) throws Exception {
      this.createElements();
      return (HTMLElement)this.elemsByCom.get(comp);
   }

   public CachedResultSet getResultSet() {
      return (CachedResultSet)this.rs;
   }

   /**
    * The result set is also stored in data under the form code, so a later form built with
    * loadData picks up this same set.
    */
   public void setResultSet(ResultSet rs) throws Exception {
      this.rs = rs;
      this.data.setFormResultSet(String.valueOf(this.form.getCode()), rs);
      if(this.elements != null) {
         for(int i = 0; i < this.elements.size(); ++i) {
            ((HTMLElement)this.elements.get(i)).setResultSet(rs);
         }
      }

   }

   public void writeDigitalToStream(String field, String fileName, byte[] bytes, String contentType, boolean flag) throws Exception {
      this.data.writeDigitalToStream(field, fileName, bytes, contentType, flag, this.form, this.rs);
   }

   public void writeFileToStream(String field, File file) throws Exception {
      this.data.writeFileToStream(field, file, this.form, this.rs);
   }

   public ResultSetProperties getResultSetProperties() {
      return this.data.getResultSetProperties(this.rs);
   }

   public WFRForm getWFRForm() {
      return this.form;
   }

   public String getURL() {
      return this.url;
   }

   public AccessType getAccess() {
      return this.access;
   }

   /**
    * Writes the script line that creates the client controller for this system and form code.
    */
   protected void designJsMakerController() throws Exception {
      this.out.println(a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() + a.a(""));
   }

   /**
    * Writes the client navigation settings: ids, development and editable flags, modal flag, then
    * one 1 or -1 per toolbar button. Include, alter and delete need both the user permission and
    * the form's button flag, or PERMISSION access; print needs the print flag and a report code
    * above zero.
    */
   protected void designJsNavigation() throws Exception {
      this.out.println(a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() + a.a(""));
      this.out.println(a.a("") + (this.access == AccessType.DEVELOPMENT) + a.a(""));
      this.out.println(a.a("") + this.sys.isEditable() + a.a(""));
      this.out.println(a.a("") + this.form.getProperty(ComponentProperty.MODAL).equalsIgnoreCase("") + a.a(""));
      if(this.form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
         this.out.println(a.a(""));
         this.out.println(a.a(""));
      }

      this.out.println(a.a(""));
      this.out.print(a.a(""));
      this.out.print(this.getFormPermission().getInclude() && this.form.getIMGInclude() || this.htmli.getAccess() == AccessType.PERMISSION?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(!this.getFormPermission().getReadOnly() && this.form.getIMGAlter() || this.htmli.getAccess() == AccessType.PERMISSION?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGFirst()?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGPrevious()?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGNext()?"1":"-1");
      this.out.print(a.a(""));
      // The last-record button also needs ENTRAR_COMO_PESQUISA not to match its fixed value.
      this.out.print((this.form.getIMGLast() && !this.form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase(""))?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.getFormPermission().getDelete() && this.form.getIMGDelete() || this.htmli.getAccess() == AccessType.PERMISSION?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGUpdate()?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.htmli.isManager()?"1":"-1");
      this.out.print(a.a(""));
      this.out.print("1");
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGPrint() && this.form.getReportCode() > 0?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGHelp()?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGExit()?"1":"-1");
      this.out.println(a.a(""));
      WFRReport report;
      // Report id and name are written only when the report code is positive and the report is
      // found.
      if(this.form.getReportCode() > 0) {
         report = this.sys.getReport(String.valueOf(this.form.getReportCode()), this.data.connection());
         if(report != null) {
            this.out.println(a.a("") + report.getID() + a.a(""));
            this.out.println(a.a("") + report.getName() + a.a(""));
         }
      }

      this.out.print(a.a(""));
      this.out.print(this.form.getIMGSave()?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGCancel()?"1":"-1");
      this.out.println(a.a(""));
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGSave()?"1":"-1");
      this.out.print(a.a(""));
      this.out.print(this.form.getIMGCancel()?"1":"-1");
      this.out.println(a.a(""));
   }

   public void designTabComponents() throws Exception {
      this.createElements();
   }

   public void designReportImports() {
      this.designImports(true, true, true, true);
   }

   /**
    * Chooses full or light imports from the system setting; the light variant receives merge as
    * its components argument.
    */
   public void designImports(boolean base, boolean rule, boolean merge, boolean report) {
      if(this.sys.importAllJSScripts()) {
         this.designImportFull(base, rule, merge, report);
      } else {
         this.designImportLight(base, rule, merge, report);
      }

   }

   public void designImports() {
      this.designImports(true, true, true, false);
   }

   /**
    * Each element writes its own component script; those not removed by the security check also
    * get a line with the before prefix and their component code, and may add onLoad snippets.
    */
   public void designJsComponents(String before) throws Exception {
      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         HTMLElement elem = (HTMLElement)this.elements.get(i);
         elem.designJsComponent();
         if(!elem.securityPermissionRemoveInvisibleFields()) {
            this.out.println(before + a.a("") + elem.getComponent().getCode() + a.a(""));
            this.addOnLoad(elem);
         }
      }

   }

   /**
    * Same as designJsComponents(String) but passes useDefaultTop to each element.
    */
   public void designJsComponents(String before, boolean useDefaultTop) throws Exception {
      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         HTMLElement elem = (HTMLElement)this.elements.get(i);
         elem.designJsComponent(useDefaultTop);
         if(!elem.securityPermissionRemoveInvisibleFields()) {
            this.out.println(before + a.a("") + elem.getComponent().getCode() + a.a(""));
            this.addOnLoad(elem);
         }
      }

   }

   /**
    * Iterates elements without building them, so createElements must have run first, as design
    * does. The grid stylesheet is added when all scripts are imported or any element is an
    * HTMLGrid.
    */
   public void designCss() {
      this.out.println(a.a("") + this.htmli.getSkin().getCss() + a.a(""));
      boolean gridStyle = this.sys.importAllJSScripts();
      if(!gridStyle) {
         Iterator it = this.elements.iterator();

         while(it.hasNext()) {
            HTMLElement elem = (HTMLElement)it.next();
            if(elem instanceof HTMLGrid) {
               gridStyle = true;
               break;
            }
         }
      }

      if(gridStyle) {
         this.out.println(a.a(""));
      }

   }

   public void designExecuteRule(String event) throws Exception {
      this.designExecuteRule(event, "", "\n");
   }

   /**
    * Writes one client call per action of the event whose code is 12 and which is a JS rule; an
    * explicit parameter decides JS or not, otherwise the form's rule manager decides. Each
    * parameter line becomes one argument: a literal match gives its escaped group text, a
    * non-DB-aware field name gives that component's code, a field match gives the code of the
    * first component bound to that field, and missing targets give placeholder text. The text
    * between arguments is added after each line except the last, even for a line that matches none
    * of the patterns; three lines where the second matches nothing give first, two separators,
    * then third.
    */
   public void designExecuteRule(String event, String prefix, String suffix) throws Exception {
      List ruleCollection = this.form.getActions(event);
      if(ruleCollection != null) {
         Iterator ruleIt = ruleCollection.iterator();

         while(ruleIt.hasNext()) {
            WFRAction rule = (WFRAction)ruleIt.next();
            if(rule.getCode() == 12) {
               String method = rule.getParam(a.a(""));
               boolean isJS = true;
               String jsParam = rule.getParam(a.a(""));
               if(jsParam != null && jsParam.length() > 0) {
                  isJS = jsParam.equals("");
               } else {
                  isJS = this.form.getRuleJSManager().isJSRule(method);
               }

               if(isJS) {
                  List params = Functions.stringToList(rule.getParam(a.a("")), "\n", a.a(""));
                  StringBuilder content = new StringBuilder();
                  content.append("");
                  Iterator paramIt = params.iterator();

                  while(paramIt.hasNext()) {
                     String c = (String)paramIt.next();
                     Matcher literal = literalPattern.matcher(c);
                     if(literal.find()) {
                        content.append(a.a("")).append(Functions.stringToJs(literal.group(1))).append(a.a(""));
                     } else {
                        Matcher fieldNoDBAware = fieldNoDBAwarePattern.matcher(c);
                        if(fieldNoDBAware.find()) {
                           String name = fieldNoDBAware.group(1);
                           WFRComponent comp = this.form.getComponentByName(name);
                           if(comp != null) {
                              content.append(comp.getCode());
                           } else {
                              content.append(a.a(""));
                           }
                        } else {
                           Matcher field = fieldPattern.matcher(c);
                           if(field.find()) {
                              String fieldName = field.group(1);
                              if(fieldName.length() > 0) {
                                 List comps = this.form.getComponentsByField2(fieldName);
                                 if(comps != null && !comps.isEmpty() && comps.get(0) != null) {
                                    content.append(((WFRComponent)comps.get(0)).getCode());
                                 } else {
                                    content.append(a.a(""));
                                 }
                              } else {
                                 content.append(a.a(""));
                              }
                           }
                        }
                     }

                     if(paramIt.hasNext()) {
                        content.append(a.a(""));
                     }
                  }

                  content.append(a.a(""));
                  this.out.println(prefix + a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() + a.a("") + RulesFunctions.reduceVariable(method, false) + a.a("") + content + a.a("") + suffix);
               }
            }
         }
      }

   }

   /**
    * Runs a server-side rule with form data filled from the current row. Any exception is
    * formatted onto the output instead of being thrown, so page writing goes on.
    */
   public void executeRule(String rule) throws Exception {
      try {
         WFRFormData formData = new WFRFormData((WFRResultSet)this.rs, this.request, this.form, this.data, this.out);
         formData.fill(this.getResultSet(), false, true);
         this.htmli.executeRule(this.form, rule, formData, new InnerPrintWriter(this.out), this.request, this.response);
      } catch (Exception e) {
         Functions.formatFinalException(e, new InnerPrintWriter(this.out), this.response, this.resources, this.form, this.sys.getApplicationResources());
      }

   }

   /**
    * Writes the navigation state computed by WFRNavigation from rs and data, then the data flag
    * twice and the filter mode.
    */
   public void printNavigation() throws Exception {
      WFRNavigation navigation = new WFRNavigation(this.rs, this.data);
      this.out.println(a.a("") + navigation.hasFirst() + a.a(""));
      this.out.println(a.a("") + navigation.hasPrev() + a.a(""));
      this.out.println(a.a("") + navigation.hasNext() + a.a(""));
      this.out.println(a.a("") + navigation.hasLast() + a.a(""));
      this.out.println(a.a("") + this.data.hasData(this.rs) + a.a(""));
      this.out.println(a.a("") + this.data.hasData(this.rs) + a.a(""));
      this.out.println(a.a("") + this.filterMode + a.a(""));
   }

   /**
    * Does nothing unless the system's callOnClickOnFormEnter setting is on. For combo boxes,
    * lookups and checkboxes kept by the security check, the events matching a fixed name are
    * collected, and a call using the component code twice is queued when any exist. A detail panel
    * with a creation form is handled by recursing into its elements; other element types add
    * nothing.
    */
   protected void addOnLoad(HTMLElement elem) throws Exception {
      if(this.sys.getAdvancedProperties().callOnClickOnFormEnter) {
         if(!(elem instanceof HTMLComboBox) && !(elem instanceof HTMLLookup) && !(elem instanceof HTMLCheckbox)) {
            if(elem instanceof HTMLDetailPanel && ((HTMLDetailPanel)elem).getCreationForm() != null) {
               List subElements = ((HTMLDetailPanel)elem).getCreationForm().getElements();

               for(int i = 0; i < subElements.size(); ++i) {
                  this.addOnLoad((HTMLElement)subElements.get(i));
               }
            }
         } else if(!elem.securityPermissionRemoveInvisibleFields()) {
            ArrayList l = new ArrayList();
            elem.processEvents(a.a(""), l);
            if(l != null && !l.isEmpty()) {
               String cod = elem.getComponent().getCodeStr();
               this.onLoad.add(a.a("") + cod + a.a("") + cod + a.a(""));
            }
         }
      }

   }

   public long getLoadTime() {
      return this.loadTime;
   }

   /**
    * Like designJsComponents(String) but writes no extra line per element.
    */
   public void designJsComponents() throws Exception {
      this.createElements();

      for(int i = 0; i < this.elements.size(); ++i) {
         HTMLElement elem = (HTMLElement)this.elements.get(i);
         elem.designJsComponent();
         if(!elem.securityPermissionRemoveInvisibleFields()) {
            this.addOnLoad(elem);
         }
      }

   }

   /**
    * Writes the tab container. tabTop becomes 3 when NAVEGACAO matches, otherwise grows by 20 for
    * tabbed forms; because it adds to the current value, each further call shifts it again.
    */
   protected void designJsTabs() throws Exception {
      this.createElements();
      boolean tabbed = this.form.getProperty(ComponentProperty.ABAS).equalsIgnoreCase(a.a(""));
      if(this.form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
         this.tabTop = 3;
      } else if(tabbed) {
         this.tabTop += 20;
      }

      // The value written is the form width minus 174.
      this.out.println(a.a("") + (this.form.getWidth() - 174) + a.a(""));
      if(this.form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
         this.out.println(a.a(""));
         this.out.println(a.a(""));
      }

      this.out.println(a.a(""));
      this.out.print(a.a("") + this.form.getSystem().getCode() + a.a("") + this.form.getCode() + a.a(""));
      // The tab area is the larger of the components' minimum area and the form size less the
      // offsets. Example: width 800, tabLeft 0, minimum 700 gives 795; height 600, tabTop 42 gives
      // 555 unless the minimum height is larger.
      int width = this.form.getComponentsMinAreaWidth();
      if(this.form.getWidth() - this.tabLeft - 5 > width) {
         width = this.form.getWidth() - this.tabLeft - 5;
      }

      int height = this.form.getComponentsMinAreaHeight();
      if(this.form.getHeight() - this.tabTop - 3 > height) {
         height = this.form.getHeight() - this.tabTop - 3;
      }

      this.out.println(this.tabLeft + a.a("") + this.tabTop + a.a("") + width + a.a("") + height + a.a("") + tabbed + a.a(""));
      if(tabbed) {
         this.out.print(a.a(""));
      }

      if(this.form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
         this.out.println(a.a(""));
      }

      // A background image, set earlier by design, takes precedence over the form colour.
      if(this.image.length() > 0) {
         this.out.println(a.a(""));
      } else if(this.form.getColor() != null) {
         this.out.println(a.a("") + this.form.getColor() + a.a(""));
      }

      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      boolean navigate = this.canNavigate();
      Iterator tabIt = this.form.getSortedtabs().iterator();

      while(tabIt.hasNext()) {
         WFRTab tab = (WFRTab)tabIt.next();
         if(tab.isSearchTab()) {
            // The search tab is drawn only when navigation is allowed, the form is not tabbed,
            // ABA_LOCALIZAR does not match, and the form has SQL.
            if(navigate && !tabbed && !this.form.getProperty(ComponentProperty.ABA_LOCALIZAR).equalsIgnoreCase(a.a("")) && this.form.getSQL().trim().length() > 0) {
               this.out.print(a.a("") + this.sys.getCode() + a.a("") + this.form.getCode() + a.a("") + this.form.getWidth() + a.a(""));
               this.out.println(this.form.getHeight() + a.a(""));
               String tabWidth = a.a("");
               this.out.println(a.a("") + Functions.stringToJs(this.resources.getString(ExceptionMessage.LABEL_FIND)) + a.a("") + tabWidth + a.a(""));
               this.out.println(a.a(""));
               // The extra line is added only when ENTRAR_COMO_PESQUISA matches and no filter is
               // active.
               if(this.form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("") && this.filter.size() == 0) {
                  this.out.println(a.a(""));
               }
            }
         } else {
            // Other tabs get their translated name, then the elements grouped under that tab by
            // createElements.
            String tabName = Functions.translate(tab.getName(), this.form, this.sys.getApplicationResources());
            this.out.println(a.a("") + Functions.stringToJs(tabName) + a.a(""));
            List tabElements = (List)this.tabs.get(a.a("") + tab.hashCode());
            Iterator elemIt = tabElements.iterator();

            while(elemIt.hasNext()) {
               HTMLElement elem = (HTMLElement)elemIt.next();
               elem.designJsComponent();
               this.addOnLoad(elem);
            }
         }
      }

      this.out.println(a.a(""));
   }

   /**
    * Copies each filter value into the current row when there is data. For a key containing the
    * separator text, only the part after its last occurrence is used as the column name.
    */
   public void applyFilters() throws Exception {
      if(this.data.hasData(this.rs)) {
         Iterator keys = this.filter.getKeys();

         while(keys.hasNext()) {
            String key = (String)keys.next();
            String column = key;
            if(key.indexOf(a.a("")) != -1) {
               column = key.substring(key.lastIndexOf(a.a("")) + 1, key.length());
            }

            this.rs.updateObject(column, this.filter.getItem(key).value);
         }
      }

   }

   /**
    * Writes the whole page: loading indicator, head with imports and CSS, element variables,
    * client methods, body with background and navigation, permission overlay, controller, then
    * navigation and tabs when the menu is shown, and finally onload and flash code. Elements are
    * built first because designCss and the loops below read them without building.
    */
   public void design() throws Exception {
      this.createElements();
      this.out.println("");
      this.out.println(a.a(""));
      // The loading indicator is skipped when the advanced property converts to true.
      if(!Functions.stringToBoolean(this.sys.getAdvancedProperty(a.a("")))) {
         Functions.createLoading(this.out, this.htmli.getSkin().getDir(), false, this.resources);
      }

      this.out.println("");
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a("") + Functions.stringToHTMLString(this.form.getDescription()) + a.a(""));
      this.out.println(a.a("") + Settings.CHARSET + a.a(""));
      this.designImports();
      this.designCss();
      this.out.println(a.a(""));
      this.out.println("");
      this.out.println(a.a(""));
      boolean richText = this.findRichText(this.elements);
      this.out.println(a.a("") + richText + a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a("") + this.sys.getCode() + a.a(""));
      this.out.println(a.a("") + this.id + a.a(""));
      this.out.println(a.a("") + this.form.getGuid() + a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      Iterator elemIt = this.getElements().iterator();

      while(elemIt.hasNext()) {
         HTMLElement elem = (HTMLElement)elemIt.next();
         String name = a.a("") + elem.getComponent().getCode();
         this.out.print(a.a(""));
         this.out.print(name);
         this.out.print(a.a(""));
         this.out.print(name);
         this.out.println(a.a(""));
         // A detail panel with a creation form also declares one variable per sub-element, named
         // the same way from the component code.
         if(elem.getClass().isAssignableFrom(HTMLDetailPanel.class) && ((HTMLDetailPanel)elem).getCreationForm() != null) {
            List subElements = ((HTMLDetailPanel)elem).getCreationForm().getElements();
            Iterator subIt = subElements.iterator();

            while(subIt.hasNext()) {
               HTMLElement subElem = (HTMLElement)subIt.next();
               name = a.a("") + subElem.getComponent().getCode();
               this.out.print(a.a(""));
               this.out.print(name);
               this.out.print(a.a(""));
               this.out.print(name);
               this.out.println(a.a(""));
            }
         }
      }

      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println("");
      // Client methods and row state are written before the body.
      this.prepareComponents();
      String background = "";
      if(this.form.getColor() != null && this.form.getColor().length() > 0) {
         background = a.a("") + this.form.getColor() + a.a("");
      }

      // The image path is set here so that designJsTabs, called later, sees it.
      if(this.form.getProperty(ComponentProperty.IMAGEM).length() > 0 && !this.form.getProperty(ComponentProperty.IMAGEM).equals("")) {
         this.image = a.a("") + this.sys.getCode() + a.a("") + this.form.getProperty(ComponentProperty.IMAGEM);
      }

      this.out.print(a.a("") + background);
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a("") + this.sys.getCode() + a.a(""));
      this.out.println(a.a("") + this.form.getCode() + a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a("") + this.getRow() + a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.print(a.a("") + background + a.a("") + background + a.a(""));
      this.out.println(a.a(""));
      if(!this.form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
      }

      if(this.image.length() > 0) {
         ImageType imageType = null;
         if(this.form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO).length() > 0) {
            imageType = ImageType.getByDescription(this.form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO));
         }

         // Any image type other than STRETCH is drawn as a CSS background with the type's key and
         // the chosen repeat; a stretched or unknown type gets a sized element, 62 less than the
         // form height when NAVEGACAO does not match.
         if(imageType != null && imageType != ImageType.STRETCH) {
            String repeat = a.a("");
            if(imageType.getCssKey().equals(a.a(""))) {
               repeat = a.a("");
            }

            String style = "";
            style = style + a.a("") + this.image + a.a("");
            style = style + a.a("") + repeat + a.a("");
            style = style + a.a("") + imageType.getCssKey() + a.a("");
            this.out.println(a.a("") + style + a.a(""));
         } else {
            if(!this.form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
               this.out.println(a.a("") + (this.form.getHeight() - 62) + a.a(""));
            } else {
               this.out.println(a.a(""));
            }

            this.out.println(a.a("") + this.image + a.a(""));
            this.out.println(a.a(""));
         }
      }

      this.out.println("");
      this.addFormLoadInformations();
      // PERMISSION access adds an overlay with the system code, form code, width, tabTop,
      // description and height.
      if(this.access == AccessType.PERMISSION) {
         this.out.print(a.a(""));
         this.out.print(this.sys.getCode() + a.a("") + this.form.getCodeStr() + a.a("") + this.form.getWidth() + a.a("") + this.tabTop + a.a(""));
         this.out.println(this.form.getDescription() + a.a("") + this.form.getHeight() + a.a(""));
         if(this.form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
            this.out.println(a.a(""));
         }

         this.out.println(a.a(""));
      }

      this.out.println(a.a(""));
      this.designJsMakerController();
      if(this.showMenu) {
         this.designJsNavigation();
         this.designJsTabs();
         this.printNavigation();
      }

      if(this.access == AccessType.PERMISSION) {
         this.out.println(a.a(""));
      }

      this.designOnload();
      this.designFlashInteraction();
      this.out.println(a.a(""));
      this.out.println("");
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println("");
      this.out.println(a.a(""));
      this.out.println("");
   }

   /**
    * Searches depth first for a memo whose TEXTO_RICO property is 1 or 2, building each detail
    * panel's creation form on the way. A non-empty property that is not an integer makes
    * Integer.parseInt throw.
    */
   public boolean findRichText(List<HTMLElement> elems) throws Exception {
      Iterator it = elems.iterator();

      while(it.hasNext()) {
         HTMLElement elem = (HTMLElement)it.next();
         if(elem instanceof HTMLDetailPanel) {
            HTMLDetailPanel detailPanel = (HTMLDetailPanel)HTMLDetailPanel.class.cast(elem);
            detailPanel.getCreationForm().createElements();
            if(this.findRichText(detailPanel.getCreationForm().getElements())) {
               return true;
            }
         }

         if(elem instanceof HTMLMemo) {
            HTMLMemo memo = (HTMLMemo)HTMLMemo.class.cast(elem);
            String richText = memo.getComponent().getProperty(ComponentProperty.TEXTO_RICO).trim();
            if(richText.length() > 0) {
               int value = Integer.parseInt(richText);
               if(value == 1 || value == 2) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Writes the six client-side rule methods, the form's JS actions, then the row state the client
    * needs: primary keys, row number, skin directory, data, filter, edit and insert flags. The
    * rule call block is written only when the second action lookup returns any rules.
    */
   public void prepareComponents() throws Exception {
      this.createElements();
      this.out.println("");
      this.out.println(a.a(""));
      this.beforeUpdateClientMethod();
      this.beforeInsertClientMethod();
      this.beforeDeleteClientMethod();
      this.afterUpdateClientMethod();
      this.afterInsertClientMethod();
      this.afterDeleteClientMethod();
      this.out.println(a.a(""));
      Iterator it = this.action.getAction(a.a(""), WFRAvailableRuleType.JS).iterator();

      while(it.hasNext()) {
         String code = (String)it.next();
         this.out.println("  " + code + a.a(""));
      }

      this.out.println(a.a(""));
      this.out.println(a.a("") + Functions.stringToJs(this.primaryKeys()) + a.a(""));
      this.out.println(a.a("") + this.getRow() + a.a(""));
      this.out.println(a.a("") + this.htmli.getSkin().getDir() + a.a(""));
      this.out.println(a.a("") + this.data.hasData(this.rs) + a.a(""));
      this.out.println(a.a("") + this.filterMode + a.a(""));
      this.out.println(a.a("") + this.data.isInEdit(this.rs) + a.a(""));
      this.out.println(a.a("") + this.data.isInInsert(this.rs) + a.a(""));
      List rules = this.action.getAction(a.a(""), WFRAvailableRuleType.JS);
      if(rules.size() > 0) {
         this.designExecuteRule(a.a(""), a.a(""), a.a(""));
      }

      this.out.println(a.a(""));
      this.out.println("");
   }

   /**
    * Writes the client onload code. The show-mode parameter selects one extra line for 1, 2 or 99;
    * missing or empty means 0, and a non-numeric value throws NumberFormatException.
    */
   public void designOnload() throws Exception {
      this.out.println(a.a(""));
      String showMode = this.request.getParameter(a.a(""));
      showMode = showMode == null?"":showMode;
      switch(showMode.length() == 0?0:Integer.parseInt(showMode)) {
      case 1:
         this.out.println(a.a(""));
         break;
      case 2:
         this.out.println(a.a(""));
         break;
      case 99:
         this.out.println(a.a(""));
      }

      // On the system main form, when the request flag is true, the system's JS actions run before
      // the form's.
      if(this.getWFRForm().isSystemMainForm() && Boolean.valueOf(this.request.getParameter(a.a(""))).booleanValue()) {
         HTMLAction systemAction = new HTMLAction(this.data, this.sys, this.sys, null, null);
         List systemRules = systemAction.getAction(a.a(""), WFRAvailableRuleType.JS);
         if(!systemRules.isEmpty()) {
            this.out.println(a.a(""));
            Iterator it = systemRules.iterator();

            while(it.hasNext()) {
               String code = (String)it.next();
               this.out.println("  " + code + a.a(""));
            }
         }
      }

      List formRules = this.action.getAction(a.a(""), WFRAvailableRuleType.JS);
      if(!formRules.isEmpty()) {
         this.out.println(a.a(""));
         Iterator it = formRules.iterator();

         while(it.hasNext()) {
            String code = (String)it.next();
            this.out.println("  " + code + a.a(""));
         }
      }

      // The system's server rule runs only when this form's code equals the integer in the
      // system's CODIGO_FORM property.
      if(this.getWFRForm().isSystemMainForm() && Boolean.valueOf(this.request.getParameter(a.a(""))).booleanValue()) {
         int mainFormCode = Integer.parseInt(this.sys.getProperty(ComponentProperty.CODIGO_FORM));
         if(this.getWFRForm().getCode() == mainFormCode) {
            this.htmli.executeRule(this.sys, a.a(""), new WFRFormData(), new InnerPrintWriter(this.out), this.request, this.response);
         }
      }

      this.executeRule(a.a(""));
      this.executeRule(a.a(""));
      if(this.htmli.isDevelopmentMode()) {
         this.out.println(a.a("") + Functions.stringToJs(this.resources.getString(ExceptionMessage.LABEL_LOAD_TIME)) + a.a(""));
         this.out.println(a.a(""));
      }

      this.out.println(a.a(""));
      // Errors are gathered from the form, each subform and each element, so all load problems are
      // shown together.
      ArrayList errors = new ArrayList();
      errors.addAll(this.form.getErrors());

      int i;
      for(i = 0; i < this.form.getSubForms().size(); ++i) {
         errors.addAll(((WFRForm)this.form.getSubForms().get(i)).getErrors());
      }

      for(i = 0; i < this.elements.size(); ++i) {
         errors.addAll(((HTMLElement)this.elements.get(i)).getErrors());
      }

      this.out.println(a.a(""));
      Iterator errorIt = errors.iterator();

      while(errorIt.hasNext()) {
         Object error = errorIt.next();
         if(error instanceof HTMLError) {
            this.out.println("  " + Functions.getInteractionErrorMessage((HTMLError)error, this.resources));
         } else {
            this.out.println("  " + Functions.getInteractionErrorMessage(error.toString()));
         }
      }

      this.out.println(a.a(""));
      this.out.println(a.a(""));
      if(errors.size() > 0) {
         this.out.println(a.a(""));
      }

      // Snippets queued by addOnLoad while components were designed are written here.
      Iterator onLoadIt = this.onLoad.iterator();

      while(onLoadIt.hasNext()) {
         String code = (String)onLoadIt.next();
         this.out.println("  " + code + a.a(""));
      }

      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      // Actions of rule type 1 are read and the default type restored right after, so later
      // getAction calls on the same action object use the default again.
      this.action.setExecuteRuleType(1);
      formRules = this.action.getAction(a.a(""));
      if(!formRules.isEmpty()) {
         this.out.println(a.a(""));
         Iterator it = formRules.iterator();

         while(it.hasNext()) {
            String code = (String)it.next();
            this.out.println("  " + code + a.a(""));
         }
      }

      this.action.setExecuteRuleTypeAsDefault();
      // The system-level actions of type 1 follow the same rule for the main form and get the
      // default type back as well.
      if(this.getWFRForm().isSystemMainForm() && Boolean.valueOf(this.request.getParameter(a.a(""))).booleanValue()) {
         HTMLAction systemAction = new HTMLAction(this.data, this.sys, this.sys, null, null);
         systemAction.setExecuteRuleType(1);
         List systemRules = systemAction.getAction(a.a(""));
         if(!systemRules.isEmpty()) {
            this.out.println(a.a(""));
            Iterator it = systemRules.iterator();

            while(it.hasNext()) {
               String code = (String)it.next();
               this.out.println("  " + code + a.a(""));
            }
         }

         systemAction.setExecuteRuleTypeAsDefault();
      }

      this.out.println(a.a(""));
   }

   /**
    * Writes a fixed block of script lines; nothing in it depends on form state.
    */
   private void designFlashInteraction() {
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
      this.out.println(a.a(""));
   }

   static {
      // Script lists used by the light import path, one for forms and one for reports.
      DEFAULT_FORM_JS_IMPORT = new String[]{a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("")};
      DEFAULT_REPORT_JS_IMPORT = new String[]{a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("")};
      merged = false;
      // Patterns are compiled once per class load and shared by all instances.
      literalPattern = Pattern.compile(a.a(""));
      fieldPattern = Pattern.compile(a.a(""));
      fieldNoDBAwarePattern = Pattern.compile(a.a(""));
      logger = Logger.getLogger(HTMLForm.class);
   }

   /**
    * Merges when no merge has succeeded yet or DEBUG is on, then, outside debug, appends the
    * merged bundle path chosen by useMap. The path is appended even when the merge has failed.
    */
   public void mergeImports(String[] files, List<String> imports, boolean useMap) {
      if(!merged || this.DEBUG) {
         this.doMergeImports(files, imports, useMap);
      }

      if(!this.DEBUG) {
         if(useMap) {
            imports.add(JS.getPath(a.a("")));
         } else {
            imports.add(JS.getPath(a.a("")));
         }
      }

   }

   /**
    * Like the list variant, but prints the merged bundle's script tag directly.
    */
   public void mergeImports() {
      if(!merged || this.DEBUG) {
         this.doMergeImports();
      }

      if(!this.DEBUG) {
         this.out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
      }

   }

   public synchronized void doMergeImports() {
      // Fixed list of 40 script files for the full import path; imports is null, so debug output
      // goes straight to out.
      String[] files = new String[]{a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("")};
      this.doMergeImports(files, (List<String>)null, true);
   }

   // Merges the script files into one file once; in debug mode each file is imported on its own.
   public void doMergeImports(String[] files, List<String> imports, boolean useMap) {
      // The class lock lets only one thread merge; merged is checked again inside so a thread that
      // waited does not merge a second time. In DEBUG each file is listed on its own, either
      // printed or added to imports, and merged stays false. A failed merge only prints the stack
      // trace and leaves merged false, so a later call tries again.
      synchronized(HTMLForm.class) {
         if(!merged || this.DEBUG) {
            ArrayList fileList = new ArrayList();

            for(int i = 0; i < files.length; ++i) {
               fileList.add(files[i]);
               if(this.DEBUG) {
                  if(imports == null) {
                     this.out.println(a.a("") + JS.getPath(a.a("") + files[i]) + a.a(""));
                  } else {
                     imports.add(JS.getPath(a.a("") + files[i]));
                  }
               }
            }

            try {
               if(!this.DEBUG) {
                  String target = a.a("");
                  // The bundle's target name depends on useMap; JS.reloadHash is then called for
                  // that target.
                  if(!useMap) {
                     target = a.a("");
                  }

                  MergeFiles.merge(WFRConfig.dir() + a.a(""), fileList, target);
                  JS.reloadHash(a.a("") + target);
                  merged = true;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   public void innerHTML(String eventName) throws Exception {
      this.innerHTML(eventName, 0);
   }

   /**
    * Answers a partial refresh for an event. Each element is rebound to the current request,
    * response and rs and writes its own fragment; in development mode its time is printed. Errors
    * are collected only after all fragments are written.
    */
   public void innerHTML(String eventName, int position) throws Exception {
      long start = System.currentTimeMillis();
      this.createElements();
      List elems = this.getElements();
      ArrayList errors = new ArrayList();
      this.out.println(a.a("") + this.data.hasData(this.rs) + a.a(""));

      for(int i = 0; i < elems.size(); ++i) {
         long elemStart = System.currentTimeMillis();
         HTMLElement elem = (HTMLElement)elems.get(i);
         elem.setHttpServletRequest(this.request);
         elem.setHttpServletResponse(this.response);
         elem.setResultSet(this.rs);
         WFRPrintWriter writer = new WFRPrintWriter(this.out);
         elem.innerHTML(writer, eventName);
         if(this.developmentMode) {
            this.out.println(a.a("") + elem.getComponent().getCode() + a.a("") + (System.currentTimeMillis() - elemStart));
         }
      }

      for(int i = 0; i < elems.size(); ++i) {
         errors.addAll(((HTMLElement)elems.get(i)).getErrors());
      }

      this.out.println(a.a(""));
      // For the two events checked here, the insert and edit state from construction decides the
      // extra lines, since the current flags may already have been cleared.
      if(eventName.equalsIgnoreCase(a.a("")) || eventName.equalsIgnoreCase(a.a(""))) {
         if(this.wasEditMode) {
            this.out.println(a.a(""));
         }

         if(this.wasIncludeMode) {
            this.out.println(a.a(""));
         }
      }

      if(eventName.equalsIgnoreCase(a.a(""))) {
         this.out.println(a.a(""));
      }

      if(eventName.equalsIgnoreCase(a.a(""))) {
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
      } else if(eventName.equalsIgnoreCase(a.a(""))) {
         this.out.println(a.a(""));
      } else if(eventName.equalsIgnoreCase(a.a(""))) {
         this.out.println(a.a(""));
      } else if(eventName.equalsIgnoreCase(a.a(""))) {
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
         this.out.println(a.a(""));
      } else if(eventName.equalsIgnoreCase(a.a("")) && this.includeMode) {
         this.out.println(a.a(""));
      }

      // The trailer repeats the current edit and insert flags, runs a server rule, then writes
      // navigation, row number, primary keys and collected errors.
      this.out.println(a.a("") + this.data.isInEdit(this.rs) + a.a(""));
      this.out.println(a.a("") + this.data.isInInsert(this.rs) + a.a(""));
      this.out.println(a.a(""));
      this.executeRule(a.a(""));
      this.printNavigation();
      this.out.println(a.a("") + this.getRow() + a.a(""));
      this.out.println(a.a("") + Functions.stringToJs(this.primaryKeys()) + a.a(""));
      Iterator errorIt = errors.iterator();

      while(errorIt.hasNext()) {
         Object error = errorIt.next();
         if(error instanceof HTMLError) {
            this.out.println("  " + Functions.getInteractionErrorMessage((HTMLError)error, this.resources));
         } else {
            this.out.println("  " + Functions.getInteractionErrorMessage(error.toString()));
         }
      }

      this.out.println(a.a(""));
      // Total time of the whole partial refresh in milliseconds.
      this.out.println(a.a("") + (System.currentTimeMillis() - start));
   }

   public void beforeInsertClientMethod() throws Exception {
      this.out.println(a.a(""));
      this.designExecuteRule("");
      this.out.println(a.a(""));
   }

   public void afterUpdateClientMethod() throws Exception {
      this.out.println(a.a(""));
      this.designExecuteRule("");
      this.out.println(a.a(""));
   }

   public void beforeUpdateClientMethod() throws Exception {
      this.out.println(a.a(""));
      this.designExecuteRule("");
      this.out.println(a.a(""));
   }

   /**
    * Uses this form's filter as text for the open command.
    */
   public String getFormOpenCommand() {
      return getFormOpenCommand(this.form, this.filter.toString());
   }

   /**
    * Writes the form code and guid; in development mode it also writes the description and
    * loadTime.
    */
   public void addFormLoadInformations() {
      this.out.println(a.a("") + this.form.getCode() + a.a("") + this.form.getGuid() + a.a(""));
      if(this.htmli.getAccess() == AccessType.DEVELOPMENT) {
         this.out.println(a.a("") + Functions.stringToJs(this.form.getDescription()) + a.a("") + this.form.getCode() + a.a("") + this.form.getGuid() + a.a("") + this.loadTime + a.a(""));
      }

   }

   /**
    * Children are only appended here.
    */
   public void addChild(HTMLForm form) {
      this.childs.add(form);
   }

}
