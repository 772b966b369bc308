/*
 * Builds a parameter-entry form from a report definition parsed by DFMParser, then collects that
 * report's sort fields. One root property holds an XML parameter list. createComponents parses it
 * with JDOM, has sortParams reorder and pair its range elements, and turns each element it accepts
 * into a typed, sized component placed down the form. The two halves of a recorded range share one
 * row, with a label between them. create must run parsing, createComponents and dumpSortFields in
 * that order, since both later steps read parser.
 */
package wfr.com;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.WFRConfig;
import wfr.util.dfm.DFMParser;

public class WFRMakerReport extends WFRReport {

    /**
     * Set by create; createComponents and dumpSortFields both dereference it, so they must not run
     * before create.
     */
    private DFMParser parser = null;

    /** Regex utilizado para verificar se o nome do campo é uma definição do registro inicial de um between. */
    private static final Pattern BETWEEN_PATTERN_INITIAL = Pattern.compile(a.a("")); //$NON-NLS-1$

    /** Regex utilizado para verificar se o nome do campo é uma definição do registro final de um between. */
    private static final Pattern BETWEEN_PATTERN_FINAL = Pattern.compile(a.a("")); //$NON-NLS-1$
    
    private static final String PARAMETER = "";
    
    private static final String TRUE = "";

    public String getExe() {
        return a.a(""); //$NON-NLS-1$
    }

    /**
     * Reads a sort-list property from the parser root and tokenizes it on a delimiter. Each entry
     * is split on a separator into table and field, and an entry lacking the second part throws
     * ArrayIndexOutOfBoundsException. A field unknown to the system is replaced by a placeholder
     * WFRField with the field name as description, an empty default and no data type, then added
     * to sort and sortList.
     */
    private void dumpSortFields() {
        String sort3 = parser.getRoot().getProperty(a.a("")); //$NON-NLS-1$
        
        if (sort3 != null) {
        	StringTokenizer tk = new StringTokenizer(sort3, a.a("")); //$NON-NLS-1$
        	while (tk.hasMoreElements()) {
        		String ln = tk.nextToken().trim();
        		ln = ln.split("")[0]; //$NON-NLS-1$
        		String tbl = ln.split(a.a(""))[0]; //$NON-NLS-1$
        		String fld = ln.split(a.a(""))[1]; //$NON-NLS-1$
        		
        		if (!sort.containsKey(fld)) {
        			WFRField field = getSystem().getField(tbl, fld);
        			
        			if (field == null)
        			    field = new WFRField(getSystem(), fld, tbl, fld, "", null); //$NON-NLS-1$
        			
        			sort.put(tbl + a.a("") + fld, field); //$NON-NLS-1$ //$NON-NLS-2$
        			sortList.add(field);
        		}
        	}
        }
    }

    /**
     * The first pass copies the list and indexes range halves by the key captured from their name:
     * initial halves in betweenIni, final halves in betweenEnd. The second pass removes a final
     * half whose initial half is still indexed, and inserts a final half right after its initial
     * half, recording the key in betweenNamesOut. Tracing [end(x), y, ini(x)] gives [y, ini(x),
     * end(x)] with x recorded.
     */
    private List<Element> sortParams(List<Element> list, List<String> betweenNamesOut) {
	    List<Element> ret = new ArrayList<Element>(list.size());
	    Map<String, Element> betweenIni = new HashMap<String, Element>();
	    Map<String, Element> betweenEnd = new HashMap<String, Element>();
	    String name;
	    Matcher matcherIni;
	    Matcher matcherEnd;
	    Element can;
	    
	    for(Element e : list) {
	    	name = e.getAttributeValue(a.a("")); //$NON-NLS-1$
	    	
	    	matcherIni = BETWEEN_PATTERN_INITIAL.matcher(name);
	    	
	    	if (matcherIni.find()) {
	    		name = matcherIni.group(1);
	    		betweenIni.put(name, e);
	    	} else {
	    		matcherEnd = BETWEEN_PATTERN_FINAL.matcher(name);
	    		
	    		if (matcherEnd.find()) {
	    			name = matcherEnd.group(1);
	    			betweenEnd.put(name, e);
	    		}
	    	}
	    			
	    	ret.add(e);
	    }
	    
	    for(int i = 0; i < ret.size(); i++) {
	    	can = ret.get(i);
	    	name = can.getAttributeValue(a.a("")); //$NON-NLS-1$
	    	
	    	matcherEnd = BETWEEN_PATTERN_FINAL.matcher(name);
	    	
	    	if (matcherEnd.find()) {
	    		can = betweenIni.remove(matcherEnd.group(1));
	    		
	    		// List.remove(Object) drops the first equal element, and the loop index still
	    		// advances, so the element that shifts into slot i is not examined.
	    		if (can != null)
	    			ret.remove(ret.get(i));
	    	}
	    	
	    	matcherIni = BETWEEN_PATTERN_INITIAL.matcher(name);
	    	
	    	if (matcherIni.find()) {
	    		name = matcherIni.group(1);
	    		can = betweenEnd.remove(name);
	    		
	    		if (can != null) {
	    			ret.add(i + 1, can);
	    			betweenNamesOut.add(name);
	    		}
	    	}
	    }
	    
	    return ret;
	}

	public WFRMakerReport(final WFRSystem system, final StringBuffer buf) throws WFRException {
		super(system, buf);
	
		// localReportSupport is true only if a fixed subdirectory of WFRConfig.dir() exists when
		// the object is constructed.
		type = ReportType.MakerReport;
	
		File makerDir = new File(WFRConfig.dir() + a.a("")); //$NON-NLS-1$
		localReportSupport = makerDir.exists();
	}
	
	protected void create() throws WFRException {
	    try {
	        parser = new DFMParser(allFile.toString());
	    } catch(DFMParser.DFMParserException e) {
	        throw new WFRException(e);
	    }
	    
	    createComponents();
	    dumpSortFields();
	
	    allFile = null;
	}

	public boolean canDesign() {
	    return true;
	}

	public String getCmd() {
	    return WFRConfig.reportsExecutable(a.a("")); //$NON-NLS-1$
	}

	/**
	 * Maps a type name to a java.sql.Types constant by exact comparison with fixed names; some
	 * names give DOUBLE, some give DATE, and any other name, including an empty one, gives OTHER.
	 */
	private int convertFromMakerType(String dataType) {
		int aType = java.sql.Types.OTHER;
			
		if(dataType.compareTo(a.a("")) == 0) { //$NON-NLS-1$
			aType = java.sql.Types.DOUBLE;
		}
			
		if(dataType.compareTo(a.a("")) == 0) { //$NON-NLS-1$
			aType = java.sql.Types.DOUBLE;
		}
			
		if(dataType.compareTo(a.a("")) == 0 || dataType.compareTo(a.a("")) == 0) { //$NON-NLS-1$ //$NON-NLS-2$
			aType = java.sql.Types.DATE;
		}
		
		if(dataType.compareTo(a.a("")) == 0 || dataType.compareTo(a.a("")) == 0) {
			aType = java.sql.Types.DATE;
		}
			
		if(dataType.compareTo(a.a("")) == 0) {
			aType = java.sql.Types.DOUBLE;
		}
		
		return aType;
	}


	private void createComponents() throws WFRException {
		Document doc = null;
	    SAXBuilder b;
	    
	    int depy = 25;
	
	    try {
	        form = new WFRDBForm(getSystem(), hashCode());
	    } catch (Exception e1) {
	        throw new WFRException(e1);
	    }
	
	    form.setDescription(getName());
	    getSystem().addForm(form);
		
	    try {
			b = new SAXBuilder();
			
			// If the property is missing, a fixed default XML text is parsed instead; getBytes
			// uses the platform default charset.
			String x = parser.getRoot().getProperty(a.a("")); //$NON-NLS-1$
			if (x == null)
				x = a.a(""); //$NON-NLS-1$
			
			doc = b.build(new ByteArrayInputStream(x.getBytes()));
		} catch (Exception e) {
			throw new WFRException(e);
		}
		
		Element root = doc.getRootElement();
		List<String> betweenNames = new ArrayList<String>();
		
		// Iterates the reordered children, so a recorded range's final half is processed directly
		// after its initial half.
		for (Element element : sortParams((List<Element>) root.getChildren(), betweenNames)) {
			
			if (!"".equals(element.getName())) //$NON-NLS-1$
				continue;
		
			String type = element.getAttributeValue(a.a("")); //$NON-NLS-1$
			String name = element.getAttributeValue(a.a("")); //$NON-NLS-1$
			int sqlType = -1;
			
			// A true-valued child forces VARCHAR. Otherwise, one attribute is converted, and if it
			// yields OTHER the element's type attribute is tried; with neither present, sqlType
			// stays -1.
			Element elementDataType = element.getChild(a.a("")); //$NON-NLS-1$
						
			if (elementDataType != null && Boolean.valueOf(elementDataType.getValue())) {
				sqlType = Types.VARCHAR;
			} else if (element.getAttribute(a.a("")) != null) { //$NON-NLS-1$
				sqlType = convertFromMakerType(element.getAttribute(a.a("")).getValue());
				if (sqlType == Types.OTHER) {
					sqlType = convertFromMakerType(type);
				}
			}

			String la = element.getChildText(a.a("")); //$NON-NLS-1$
			String campo = element.getChildText(a.a("")); //$NON-NLS-1$
			
			// A value with no separator gives the whole text as the table and an empty field name.
			String[] tk = campo.split(a.a("")); //$NON-NLS-1$
			String table = tk[0];
			String field = ""; //$NON-NLS-1$
			if (tk.length > 1)
				field = tk[1];
			
			boolean req = "".equals(element.getChildText(a.a(""))); //$NON-NLS-1$
			boolean ro = "".equals(element.getChildText(a.a(""))); //$NON-NLS-1$
			boolean visible = !"".equals(element.getChildText(a.a(""))); //$NON-NLS-1$
			String defaultValue = element.getChildText(a.a("")); //$NON-NLS-1$
			int size;
			
			// A missing or non-numeric size becomes -1, and no maximum length is set below.
			try {
				size = Integer.parseInt(element.getChildText(a.a("")));
			} catch (Exception e) {
				size = -1;
			}
	
			Map circ = new HashMap();
			circ.put(ComponentProperty.CAMPO, name);
			circ.put(ComponentProperty.CRITERIA, name);
	
			// The index comes from the original root children, not from the reordered list, so
			// names follow document order.
			circ.put(ComponentProperty.NOME, a.a("") + String.valueOf(root.indexOf(element) + 1)); //$NON-NLS-1$
			
			Matcher m = BETWEEN_PATTERN_INITIAL.matcher(name);
			String tmp = null;
			boolean betweenDerivado = false;
			
			if (m.find())
				tmp = m.group(1);
			
			betweenDerivado = (tmp != null && betweenNames.contains(tmp));
			
			m = BETWEEN_PATTERN_FINAL.matcher(name);
			tmp = null;

			if (m.find())
				tmp = m.group(1);
			
			// The final half of a recorded range moves back 65 units onto the previous row, at a
			// different x. An 'L' label at x = 135 goes between the halves: if the initial half is
			// at y = 90, depy becomes 90 again and the label sits at y = 95.
			if (tmp != null && betweenNames.contains(tmp)) {
				depy = depy - 65;
				
				circ.put(ComponentProperty.POSICAO_X, a.a("")); //$NON-NLS-1$
				circ.put(ComponentProperty.DESCRICAO, la);
				
				WFRComponent comp;
				try {
					comp = WFRComponent.getComponent(form, 'L');
				} catch (Exception e) {
					throw new WFRException(e);
				}
				comp.setProperty(ComponentProperty.NOME, a.a("") + String.valueOf(root.indexOf(element) + 1)); //$NON-NLS-1$
				comp.setProperty(ComponentProperty.POSICAO_X, String.valueOf(135));
				comp.setProperty(ComponentProperty.POSICAO_Y, String.valueOf(depy + 5));
				comp.setProperty(ComponentProperty.DESCRICAO, a.a("")); //$NON-NLS-1$
				
				comp.setProperty(ComponentProperty.ALTURA, a.a("")); //$NON-NLS-1$
				comp.setProperty(ComponentProperty.TAMANHO, a.a("")); //$NON-NLS-1$
				
				form.addComponent(comp, ""); //$NON-NLS-1$
			}
			else {
				circ.put(ComponentProperty.DESCRICAO, la);
				circ.put(ComponentProperty.POSICAO_X, a.a("")); //$NON-NLS-1$
			}
			
			circ.put(ComponentProperty.POSICAO_Y, String.valueOf(depy));
			circ.put(ComponentProperty.ALTURA, a.a("")); //$NON-NLS-1$
			if (sqlType == java.sql.Types.DOUBLE || sqlType == java.sql.Types.INTEGER || sqlType == java.sql.Types.DATE) {
				circ.put(ComponentProperty.TAMANHO, a.a("")); //$NON-NLS-1$
			} else {
				circ.put(ComponentProperty.TAMANHO, a.a("")); //$NON-NLS-1$
			}
	
			char circType = 'E'; // Campo de digitacao integral
			
			// One type becomes a 'K' lookup component, with its SQL, key field, list field and an
			// optional data source; it replaces the width set above.
			if (type.equals(a.a(""))) { //$NON-NLS-1$
				circType = 'K';
				String campochave = element.getChildText(a.a("")); //$NON-NLS-1$
				String campolista = element.getChildText(a.a("")); //$NON-NLS-1$
				String sqlcomp = element.getChildText(a.a("")); //$NON-NLS-1$
				
				circ.put(ComponentProperty.ESTILO, ""); //$NON-NLS-1$
				circ.put(ComponentProperty.SQL, sqlcomp); //$NON-NLS-1$
				circ.put(ComponentProperty.CAMPO_CHAVE, campochave);
				circ.put(ComponentProperty.CAMPO_LISTA, campolista);
				
				if (element.getChildText(a.a("")) != null //$NON-NLS-1$
						&& element.getChildText(a.a("")).length() > 0) //$NON-NLS-1$
					circ.put(ComponentProperty.FONTEDEDADOS, element.getChildText(a.a(""))); //$NON-NLS-1$
				circ.remove(a.a("")); //$NON-NLS-1$
				circ.put(ComponentProperty.TAMANHO, a.a("")); //$NON-NLS-1$
			} else if (type.equals(a.a(""))) { //$NON-NLS-1$
				circType = 'E';
			}
			
	        // Both halves of a recorded range get one fixed width, overriding any width chosen
	        // earlier.
	        if (betweenDerivado || (tmp != null && betweenNames.contains(tmp)))
	            circ.put(ComponentProperty.TAMANHO, a.a("")); //$NON-NLS-1$
				
			circ.put(ComponentProperty.VISIVEL, String.valueOf(visible));
	
			if(size > -1)
				circ.put(ComponentProperty.TAMANHO_MAXIMO, String.valueOf(size));
			
			WFRComponent comp;
			try {
				comp = new WFRComponent(form, circ, circType);
			} catch (Exception e2) {
				throw new WFRException(e2);
			}
			
			// When the system knows the field, the result of cloneObj is changed instead of the
			// returned object. A non-blank default is applied to it; a blank one clears the
			// default.
			WFRField f = getSystem().getField(table, field);
			
			if (f == null) {
				WFRDataType dtp = new WFRDataType(sqlType, sys);
				f = new WFRField(sys, (String) circ.get(ComponentProperty.DESCRICAO), table, field, defaultValue, dtp);
			} else {
				try {
					f = f.cloneObj();
					
					if (defaultValue != null && defaultValue.trim().length() != 0)
						f.setDefaultValue(defaultValue);
					else
						f.setDefaultValueAsNull();
				} catch (CloneNotSupportedException e1) {
					throw new WFRException(e1);
				}
			}
			
			// A missing data type is created first; the SQL type is then set to sqlType in every
			// case, since the try block follows the if unconditionally.
			if (f.getDataType() == null) {
				WFRDataType dtp = new WFRDataType(sqlType, sys);
				f.setDataType(dtp);
			} try {
				f.getDataType().setSQLType(sqlType, 0, 0, 0, sys);
			} catch (Exception e1) {
			    throw new WFRException(e1);
			}
			
			comp.setRequired(req);
			comp.setReadOnly(ro);
			comp.setDataFields(new WFRField[] { f });
			
			comp.setTables(new String[] { table });
			comp.findParameters();
			components.add(comp);
			form.addComponent(comp, ""); //$NON-NLS-1$
		
			// Each component advances 65 units; the earlier subtraction for a final range half
			// cancels this, so the pair occupies one row.
			depy += 65;
		}
	
		form.processForm();
		form.checkDependences();
	}
}
