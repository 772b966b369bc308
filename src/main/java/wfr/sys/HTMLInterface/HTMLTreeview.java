/*
 * Renders a tree component as script lines written to the page's PrintWriter, filling it from the
 * component's SQL query. The constructor decides whether the tree depends on other values, and
 * innerHTML uses that to decide whether to redraw. designJsInit and innerHTML both end in
 * loadTreeView, which either builds a single-query tree or hands named level components to
 * HTMLTreeViewLevel. A single-query tree is built in one of two ways. Either each row becomes a
 * node whose children load later (insertSingleNode), or the whole hierarchy is walked recursively
 * through insertNodes, with getResultsetFiltered fetching each node's children by the parent
 * field.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Resources;

public class HTMLTreeview extends HTMLElement {
    /**
     * Event handler lists for the open and close events; the constructor fills them with empty
     * lists, and processEvents registers each one both for server-side processing and as a JS
     * event.
     */
    protected List<String> onBeforeCloseList;
    protected List<String> onBeforeOpenList;

    private static final long serialVersionUID = -1539993806327604851L;
    protected List<String> onAfterCloseList;
    /**
     * True when PARAMETROS is set, or when the SQL has parameters or matches
     * PreparedSQL.COMPONENT_PATTERN; computed once in the constructor.
     */
    protected boolean hasDependence;
    protected List<String> onAfterOpenList;
    protected boolean autoCollapse = false;

    @Override
	public void innerHTML(WFRPrintWriter writer, String value) throws Exception {
        // Redraws only when the tree depends on other values, or when the incoming value is empty
        // or equals the a.a marker; the inner test then skips the redraw for that marker.
        if (this.hasDependence || ((value != null)&&(value.equals("")||value.equals(a.a(""))))) {
            if (!value.equals(a.a(""))) {
                out.println(a.a("") + this.component.getCode() + a.a(""));
                out.println(a.a("") + this.component.getCode() + a.a("") + WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + a.a(""));
                this.loadTreeView();
            }
        }
    }
    
    /**
     * Builds a multi-level tree from a split list of component names in the tree's form. One
     * HTMLTreeViewLevel is created per name and linked back to this tree, and only the first level
     * is asked to design, receiving all level components in order. Each name must resolve to a
     * component whose factory element is an HTMLTreeViewLevel, or the cast fails.
     */
    public void handleComponentsLevels(String levels) throws Exception {
    	if(levels==null||levels.isEmpty()) return;
    	
    	String[] ls = levels.split(a.a(""));
    	WFRForm f = sys.getFormByGuid(this.component.getForm().getGuid());
    	ArrayList<WFRComponent> la = new ArrayList<WFRComponent>();
    	ArrayList<HTMLTreeViewLevel> lb = new ArrayList<HTMLTreeViewLevel>();

    	for(int i=0;i<ls.length;i++) {
    		WFRComponent com = f.getComponentByName(ls[i]);
    		HTMLTreeViewLevel eachLevel = (HTMLTreeViewLevel)HTMLElementFactory.getInstance(htmli, data, com, sys, rs, out);
    		eachLevel.setTree(this);
        	lb.add(eachLevel);
        	la.add(com);
    	}
    	HTMLTreeViewLevel level = (HTMLTreeViewLevel) lb.get(0);
    	level.designLevel(la);
    }   
    
    /**
     * Clears and redraws the tree. With a non-empty column value, the criteria from PARAMETROS (or
     * an empty Criteria) are narrowed by CAMPO_LISTA with operator code 2. With a null or empty
     * value, formValues stays null and getResultsetFiltered falls back to its own default
     * criteria.
     */
    public void filter(String filteredColumn) throws Exception {        
        out.println(a.a("") + this.component.getCode() + a.a(""));
        out.println(a.a("") + this.component.getCode() + a.a("") + WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + a.a(""));

        Criteria formValues = null;

        if (filteredColumn != null && filteredColumn.length() > 0)
        {
        	String crit = component.getProperty(ComponentProperty.PARAMETROS);

        	if (crit.length() > 0) {
                formValues = new Criteria(crit, this.rs, this.data, this.request);
            }
            else {
                formValues = new Criteria();
            }
            formValues.addItem(this.component.getProperty(ComponentProperty.CAMPO_LISTA), filteredColumn, 2);
        }
        this.buildSimpleTreeView(formValues);        
    }

    /**
     * Like getResultsetFiltered, but parameters are resolved against the given currentRs instead
     * of this.rs, and with no PARAMETROS the criteria stay null, so no parent-field condition is
     * added.
     */
    public ResultSet getResultsetFilteredByResultSet(WFRComponent comp, ResultSet currentRs) throws Exception {
    	String query = comp.getProperty(ComponentProperty.SQL);
        PreparedSQL preparedSQL = this.data.parseParams(query,currentRs, this.request);
        Criteria crit = null;

        String parameters = comp.getProperty(ComponentProperty.PARAMETROS);
        if (parameters.length() > 0)
        {
            crit = new Criteria(parameters,currentRs,this.data, request);
        }
        ResultSet localResultSet;

        //Retorna todos(Não fará paginação)
        localResultSet = this.data.search(currentRs,preparedSQL,crit,"AND",false, null,1,this.data.connection(), this.request);

        return localResultSet;
    }

    /**
     * An empty NIVEIS property means the tree comes from this component's own SQL; otherwise the
     * listed components supply one level each.
     */
    protected void loadTreeView() throws Exception {
    	String niveis = this.component.getProperty(ComponentProperty.NIVEIS);
        if(niveis == null||niveis.isEmpty()) {
        	this.buildSimpleTreeView(null);
        }else {
        	this.handleComponentsLevels(niveis);
        }
    }

	@Override
    public void processEvents() throws Exception {
        super.processEvents();
        this.processEvents(a.a(""), this.onBeforeOpenList);
        this.processEvents(a.a(""), this.onAfterOpenList);
        this.processEvents(a.a(""), this.onBeforeCloseList);
        this.processEvents(a.a(""), this.onAfterCloseList);
        this.doJsEvent(a.a(""), this.onBeforeOpenList);
        this.doJsEvent(a.a(""), this.onAfterOpenList);
        this.doJsEvent(a.a(""), this.onBeforeCloseList);
        this.doJsEvent(a.a(""), this.onAfterCloseList);
    }

    /**
     * A non-null formValues replaces the parameter criteria entirely. When CARGA_POSTERGADA is
     * set, each root row is emitted flat, with only a child probe. Otherwise insertNodes walks the
     * full hierarchy starting at node index 0 with parent -1, which marks root nodes. The root
     * result set is closed here in both branches.
     */
    public void buildSimpleTreeView(Criteria formValues) throws Exception {
    	//Se o formValues não for nulo, forçar a condição de parâmetros será ignorada
    	
    	ResultSet localResultSet = this.getResultsetFiltered(this.component, formValues);
        String keyField = this.component.getProperty(ComponentProperty.CAMPO_CHAVE);
        String labelField = this.component.getProperty(ComponentProperty.CAMPO_LISTA);

        out.println(a.a("") + this.component.getCode() + a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        
        if(component.getPropertyAsBool(ComponentProperty.CARGA_POSTERGADA)) {
        	while(localResultSet.next()){
            	this.insertSingleNode(localResultSet, component.getProperty(ComponentProperty.CAMPO_CHAVE),component.getProperty(ComponentProperty.CAMPO_LISTA) );
            }
        }
        else {
        	int NIVEL_0 = 0;
        	int NEO = -1;
        	this.insertNodes(this.component, localResultSet,keyField,labelField, NIVEL_0, NEO);
        }
        DBConnection.close(localResultSet);
    }

    /**
     * Overridden to emit nothing, so no z-index script is written for the tree.
     */
    @Override
	protected void setZIndexJS() {
    	return;
    }

    public HTMLTreeview(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out) throws Exception {
        super(htmli, data, sys, com, rs, out);
        this.onBeforeOpenList = new ArrayList<String>();
        this.onAfterOpenList = new ArrayList<String>();
        this.onBeforeCloseList = new ArrayList<String>();
        this.onAfterCloseList = new ArrayList<String>();

        // The checks run from cheapest to most costly and stop at the first one that finds a
        // dependence.
        this.hasDependence = (com.getProperty(ComponentProperty.PARAMETROS).length() > 0);

        if (!this.hasDependence) {
            String query = com.getProperty(ComponentProperty.SQL);
            this.hasDependence = (WFRData.getParams(query).size() > 0);
            if (!this.hasDependence) {
                Matcher matcher = PreparedSQL.COMPONENT_PATTERN.matcher(query);
                this.hasDependence = matcher.find();
            }
        }
    }

    /**
     * Chooses the criteria from the type of pvalue. A Criteria is used as given. A null pvalue
     * uses the PARAMETROS criteria, or, without them, the condition CAMPO_PAI is null, which
     * selects root rows. Any other value selects rows whose CAMPO_PAI equals it; for example, key
     * 5 fetches the children of node 5. All rows come back in one page.
     */
    public ResultSet getResultsetFiltered(WFRComponent comp, Object pvalue) throws Exception {
    	String query = comp.getProperty(ComponentProperty.SQL);
        PreparedSQL preparedSQL = this.data.parseParams(query,this.rs, this.request);
        Criteria crit = null;

        if (pvalue instanceof Criteria)
        {
        	crit = (Criteria)pvalue;
        }
        else if (pvalue == null) {
        	String parameters = comp.getProperty(ComponentProperty.PARAMETROS);
            if (parameters.length() > 0) {
                crit = new Criteria(parameters,this.rs,this.data, this.request);
            }
            else {
                crit = new Criteria();
                crit.addItem(comp.getProperty(ComponentProperty.CAMPO_PAI), null);
            }
        }
        else {
            crit = new Criteria();
            crit.addItem(comp.getProperty(ComponentProperty.CAMPO_PAI), pvalue);
        }
        ResultSet localResultSet;

        //Retorna todos(Não fará paginação)
        localResultSet = this.data.search(this.rs,preparedSQL,crit,
                        "AND", false, null,1, this.data.connection(), this.request);
        return localResultSet;
    }

    /**
     * Emits one node and decides whether it can expand by running the child query and reading only
     * its first row. The status comes from a fixed column when the row has it; when reading that
     * column throws, status becomes 1 if a child exists and otherwise stays 2.
     */
    public void insertSingleNode(ResultSet localResultSet, String keyField, String labelField) throws Exception {
    	boolean hasChild;

        String label = this.toJavascript(localResultSet.getString(labelField));
        String key = this.toJavascript(localResultSet.getString(keyField));

        out.println(a.a("") + label + a.a(""));
        out.println(a.a("") + key + a.a(""));
        out.println(a.a("") + label + a.a(""));
        out.println(a.a(""));
        ResultSet localResultSet2 = 
    	this.getResultsetFiltered(this.component,localResultSet.getObject(keyField));
        hasChild = localResultSet2.next();
        localResultSet2.close();

        int status = 2;
        String icon = null;
        try {
            status = localResultSet.getInt(a.a(""));
        }
        catch (Exception e3) {
        	if(hasChild) {
        		status = 1;
        	}
        }

        // The icon column is optional, so a read failure just leaves the icon null; a non-empty
        // value is wrapped in a path built around the system code.
        try {
            icon = localResultSet.getString(a.a(""));
            if (icon != null && icon.length() > 0) {
                icon = a.a("") + this.sys.getCode() + a.a("") + icon + a.a("");
            }
        }
        catch (Exception e) {}

        // A CAMPO_ICONE column overrides the icon above. A value that starts and ends with the two
        // a.a markers is wrapped with the system code; anything else is used as it stands.
        if (this.component.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0) {
            String icon2 = localResultSet.getString(this.component.getProperty(ComponentProperty.CAMPO_ICONE));

            if (icon2 != null && icon2.length() > 0) {
                if (icon2.startsWith(a.a("")) && icon2.endsWith(a.a(""))) {
                    icon = a.a("") + this.sys.getCode() + a.a("") + icon2 + a.a("");
                }
                else {
                    icon = icon2;
                }
            }
        }
        // Status 1 with no children and no icon writes two fixed lines; status 1 with children
        // writes the localized loading label as a placeholder child.
        if (status == 1) {
            if (!hasChild) {
            	if(icon == null) {
                	out.println(a.a(""));
        			out.println(a.a(""));
        		}
			} else {
				out.println(a.a("") + Resources.getInstance(request).getString(ExceptionMessage.LABEL_LOADING)+a.a(""));
        		out.println(a.a(""));
			}
		}
        
        if (icon != null) {
            out.println(a.a("") + icon + a.a(""));
            out.println(a.a(""));
        }
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
        out.println(a.a(""));
    }
    
    /**
     * Runs the component SQL with only its parameters resolved, without criteria or the search
     * paging call.
     */
    public ResultSet getResultset() throws Exception {
        PreparedSQL preparedSQL = this.data.parseParams(this.component.getProperty(ComponentProperty.SQL),this.rs, this.request);
        ResultSet localResultSet = this.data.connection().getResultSet(preparedSQL);
        return localResultSet;
    }

    /**
     * Emits one row per call and recurses twice: once for the row's children and once for the next
     * sibling in the same result set. nivel is a running node index rather than a depth, and the
     * returned value is the last index used. Trace: A gets 0; child B gets 1 with parent 0; B's
     * empty child and sibling calls return 2 and then 3; A's next sibling gets 4 with parent -1.
     */
    public int insertNodes(WFRComponent comp, ResultSet localResultSet, String keyField, String labelField, int nivel, int pai) throws SQLException, Exception {
        if (localResultSet.next()) {
            String icon = null;
            int status = 2;
            // Unlike insertSingleNode, a missing status column leaves status at 2 regardless of
            // children.
            try {
                status = localResultSet.getInt(a.a(""));
            }
            catch (Exception e3) {}
            
            try {
                icon = localResultSet.getString(a.a(""));
                if (icon != null && icon.length() > 0) {
                    icon = a.a("") + this.sys.getCode() + a.a("") + icon + a.a("");
                }
            }
            catch (Exception e) {}

            if (comp.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0) {
                String icon2 = localResultSet.getString(comp.getProperty(ComponentProperty.CAMPO_ICONE));
                if (icon2 != null && icon2.length() > 0) {
                    if (icon2.startsWith(a.a("")) && icon2.endsWith(a.a(""))) {
                        icon = a.a("") + this.sys.getCode() + a.a("") + icon2 + a.a("");
                    }
                    else {
                        icon = icon2;
                    }
                }
            }
            // Root nodes (pai == -1) are written without a parent index; other nodes reference the
            // parent's node index.
            if (pai == -1) {
                this.out.println(a.a("") + nivel + a.a("") + this.toJavascript(localResultSet.getString(labelField)) + a.a(""));
            }
            else {
                this.out.println(a.a("") + nivel + a.a("") + pai + a.a("") + this.toJavascript(localResultSet.getString(labelField)) + a.a(""));
            }
            String label = this.toJavascript(localResultSet.getString(labelField));
            String key = this.toJavascript(localResultSet.getString(keyField));

            this.out.println(a.a("") + key + a.a(""));
            this.out.println(a.a("") + label + a.a(""));
            if (icon != null) { 
                this.out.println(a.a("") + nivel + a.a("") + icon + a.a(""));
            }
            else if (status == 1) {
                this.out.println(a.a("") + nivel + a.a(""));
            }
            this.out.println(a.a("") + nivel + a.a(""));
            this.out.println(a.a("") + nivel + a.a(""));
            this.out.println(a.a("") + nivel + a.a(""));
            this.out.println(a.a("") + nivel + a.a(""));
            this.out.println(a.a("") + nivel + a.a(""));
            this.out.println(a.a("") + nivel + a.a(""));
            this.out.println(a.a("") + nivel + a.a(""));

            ResultSet localResultSet2 = this.getResultsetFiltered(comp, localResultSet.getObject(keyField));
            
            // Children take the next index and use this node's index as their parent; the returned
            // index then feeds the sibling call, so indexes never repeat.
            nivel = this.insertNodes(comp,localResultSet2, keyField, labelField, nivel + 1, nivel);
            DBConnection.close(localResultSet2);
            
            nivel = this.insertNodes(comp,localResultSet, keyField, labelField, nivel + 1, pai);
        }
        return nivel;
    }

    /**
     * Null becomes an empty string; other values are trimmed and escaped for JavaScript by
     * Functions.stringToJs.
     */
    private String toJavascript(String s) {
        return s == null?"":wfr.util.Functions.stringToJs(s.trim());
    }

    @Override
	public int getWidth() {
    	return this.component.getWidth();
    }
    /**
     * Writes the border flag first, plus the description only under PERMISSION access, then the
     * base initialization. After that come the auto-expand flag and the active colour, and finally
     * the nodes, so node lines follow the tree's setup lines.
     */
    @Override
	public void designJsInit(String root) throws Exception {
    	
        out.println(a.a("") + this.component.getCode() + a.a("") + this.component.getPropertyAsBool(ComponentProperty.BORDA) + a.a(""));
        if (this.htmli.getAccess() == AccessType.PERMISSION) {
            this.out.println(a.a("") + this.component.getCode() + a.a("") + wfr.util.Functions.stringToJs(this.component.getDescription()) + a.a(""));
        }
        super.designJsInit(root);

        out.println(a.a("") + this.component.getCode() + a.a(""));
        out.println(a.a("") + this.component.getCode() + a.a("") + this.component.getPropertyAsBool(ComponentProperty.AUTO_EXPANDIR) + a.a(""));
        out.println(a.a("") + this.component.getCode() + a.a("") + WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_ELEMENTO_ATIVO)) + a.a(""));
        this.loadTreeView();
    }
}
