/*
 * Stores each user's default field values for a page as an XML list through one shared XStream
 * instance, and keeps a caller-owned map keyed by page name and then field name in step with it.
 * setFieldDefaultValue and removeFieldDefaultValue change that map first and then rewrite the
 * whole page file from the page's entries through updateXML. carregarFieldDefaultValueMap reads a
 * page file back, converts values whose text ends in a marker into Date or Double, and merges the
 * entries into a map. The user passed to the constructor is part of every file path.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class WFRDefaultValue implements Serializable {
    private static final long serialVersionUID = 6538508515137509111L;

    /**
     * Shared by all instances and configured once by the static block: aliases for the list and
     * entry types, then XStream's default security with only these two types added, so fromXML
     * accepts only the defaults plus them.
     */
    private static final XStream stream = new XStream();
    static {
	stream.alias(a.a(""), ArrayList.class);
	stream.alias(a.a(""), WFRFieldDefaultValue.class);
	XStream.setupDefaultSecurity(stream);
	stream.allowTypes(new Class[] { ArrayList.class, WFRFieldDefaultValue.class });
    }

    private String user;
    private static Logger logger = Logger.getLogger(WFRDefaultValue.class);

    /**
     * Creates the missing folder chain and an empty file before returning, so updateXML can delete
     * and recreate the file without checking that it exists.
     */
    private File getFile(final String folder, final String name) throws IOException{
	File f = new File(folder);

	if(!f.exists()) {
	    f.mkdirs();
	}

	final File file = new File(f, name);

	if(!file.exists()) {
	    file.createNewFile();
	}

	return file;
    }

    public WFRDefaultValue(String user) {
	super();
	this.user = user;
    }

    /**
     * A null outer map, or one without jspName, gets a fresh page map, and with a null outer map
     * the change reaches only the file. An entry with the same field name is replaced, so a page
     * holding A and B that receives C is written back as three entries. An IOException is logged
     * under systemCode and not rethrown, so the map keeps the change even if the write failed.
     */
    public void setFieldDefaultValue(Map<String, Map<String, WFRFieldDefaultValue>> defaultValues, String systemCode,
	    String jspName, String fieldName, Object fieldValue) {
	try {
	    Map<String, WFRFieldDefaultValue> defaultValue;

	    if (defaultValues != null && defaultValues.containsKey(jspName)) {
		defaultValue = defaultValues.get(jspName);
	    } else {
		defaultValue = new HashMap<>();
	    }

	    WFRFieldDefaultValue fieldDefaultValue = new WFRFieldDefaultValue();
	    fieldDefaultValue.setFieldName(fieldName);
	    fieldDefaultValue.setFieldValue(fieldValue);
	    defaultValue.put(fieldName, fieldDefaultValue);

	    if (defaultValues != null)
		defaultValues.put(jspName, defaultValue);

	    updateXML(defaultValue, systemCode, jspName);
	} catch (IOException e) {
	    logger.error("", systemCode, e.getMessage(), e);
	}
    }

    /**
     * A missing file leaves defaultValue untouched. Entries are put by field name and overwrite
     * existing keys. The path uses the system's settings folder code, while updateXML builds its
     * path from the systemCode argument.
     */
    @SuppressWarnings("unchecked")
    public void carregarFieldDefaultValueMap(Map<String, WFRFieldDefaultValue> defaultValue, String jspName,
	    WFRSystem systemBean) throws IOException {
	FileReader reader = null;
	try {
	    File file = new File(WFRConfig.configDir() + a.a("") + systemBean.getFolderSettingsCode() + a.a("") + user
		    + a.a("") + jspName + a.a(""));
	    if (file.exists()) {
		reader = new FileReader(file);

		List<WFRFieldDefaultValue> fieldDefaults = (List<WFRFieldDefaultValue>) stream.fromXML(reader);
		for (Iterator<WFRFieldDefaultValue> iterator = fieldDefaults.iterator(); iterator.hasNext();) {
		    WFRFieldDefaultValue defaultValueObject = (WFRFieldDefaultValue) iterator.next();

		    Object value = defaultValueObject.getFieldValue();

		    // Values carrying a type marker suffix are turned back into a Date from epoch
		    // milliseconds or into a Double, using the text that Functions.getIniString extracts;
		    // other values stay as read, and malformed digits throw NumberFormatException out of
		    // the method.
		    if (value != null && value.toString().endsWith(a.a(""))) {
			value = new Date(Long.parseLong(Functions.getIniString(value.toString(), a.a(""))));
			defaultValueObject.setFieldValue(value);

		    } else if (value != null && value.toString().endsWith(a.a(""))) {
			value = Double.valueOf(Functions.getIniString(value.toString(), a.a("")));
			defaultValueObject.setFieldValue(value);
		    }

		    defaultValue.put(defaultValueObject.getFieldName(), defaultValueObject);
		}
	    }
	} finally {
	    // The close sits in finally so the reader is released even when parsing or conversion
	    // throws.
	    if (reader != null) {
		reader.close();
	    }
	}
    }

    /**
     * Replaces the file content with every entry of the page map, written as one list; an empty
     * map gives a file holding an empty list.
     */
    private void updateXML(Map<String, WFRFieldDefaultValue> fieldDefaultValueMap, String systemCode, String jspName)
	    throws IOException {
	FileWriter writer = null;

	try {
	    File file = getFile(WFRConfig.configDir() + a.a("") + systemCode + a.a("") + user, a.a("")
		    + jspName + a.a(""));

	    file.delete();
	    file.createNewFile();

	    writer = new FileWriter(file);

	    Collection<WFRFieldDefaultValue> defaultValues = fieldDefaultValueMap.values();

	    ArrayList<WFRFieldDefaultValue> list = new ArrayList<>();
	    for (Iterator<WFRFieldDefaultValue> iterator = defaultValues.iterator(); iterator.hasNext();) {
		list.add(iterator.next());
	    }
	    list.trimToSize();

	    stream.toXML(list, writer);
	} finally {
	    if (writer != null) {
		writer.close();
	    }
	}
    }

    /**
     * The page must already be in defaultValue, or the remove throws a NullPointerException that
     * is not caught, because only IOException is. Removing an absent field still rewrites the
     * file.
     */
    public void removeFieldDefaultValue(Map<String, Map<String, WFRFieldDefaultValue>> defaultValue, String systemCode,
	    String jspName, String fieldName) {
	try {
	    Map<String, WFRFieldDefaultValue> defaultValueMap = defaultValue.get(jspName);
	    defaultValueMap.remove(fieldName);
	    defaultValue.put(jspName, defaultValueMap);
	    updateXML(defaultValueMap, systemCode, jspName);
	} catch (IOException e) {
	    logger.error("", systemCode, e.getMessage(), e);
	}
    }
}
