/*
 * Loads, edits and saves a connection descriptor whose stored bytes pass through
 * Functions.fileDescrypt and are then parsed as XML; a nested element (pe) carries the code,
 * database type, instance and parameter string. Every load path ends in process(Document), which
 * extracts those fields, may reload from a deployment copy, and then scans a subfolder for child
 * descriptor files. Saving reverses this: saveInMemory writes the fields back onto pe, serialises
 * doc and runs it through fileDescrypt again. doc, pe, md5 and the children are refreshed only by
 * a load, which is why save reloads after writing.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.a;

import wfr.rules.RulesFunctions;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFREFile implements Cloneable, Serializable {
	private static final long serialVersionUID = -5422926062074541104L;

	/**
	 * Holds the first three characters of an attribute, plus a marker and the reduced instance
	 * name when an instance is set; getRealCode cuts it back to three characters.
	 */
	private String code;

	/**
	 * Filled by splitting the parameter attribute in process(Document); clone rebuilds it as a
	 * case-insensitive TreeMap.
	 */
	private Map<String, String> params;
	private String dbtype;

	private String instance = "";

	private String name;
	private String file;
	private String folder;
	/**
	 * Set by process(String) from the bytes after fileDescrypt and by updateAsSubconnection from
	 * the bytes it produced; process(StringBuilder, boolean) leaves it unchanged, so an object
	 * built from text has null here.
	 */
	private String wfre64;
	/**
	 * MD5 of the bytes in their stored form, taken before fileDescrypt on each load.
	 */
	private String md5 = "";

	private Document doc;
	/**
	 * Every attribute read and write targets this element of doc, so changes to it appear when doc
	 * is serialised.
	 */
	private Element pe;

	/**
	 * Lets checkDeployment act once per load, so the nested process call it makes does not repeat
	 * the check; saveInMemory and updateAsSubconnection clear it.
	 */
	private boolean deploymentChecked = false;

	

	public void remove() throws Exception{
		new File(getFolder(),getFile()).delete();
	}
	public String getJsName(){
		return Functions.stringToJs(name);
	}
	public Map<String, String> getParameters() {
		return params;
	}

	/**
	 * Writes the current state to dest without changing folder or file and without reloading,
	 * unlike save.
	 */
	public String saveOtherCopy(File dest) throws Exception {
		Functions.saveBytesToFile(saveInMemory(), dest.getAbsolutePath());

		return dest.getAbsolutePath();
	}

	public void setFolder(String _folder) {
		this.folder = _folder;
	}

	/**
	 * Rebuilds the child maps from files with a given extension in a subfolder named after this
	 * descriptor; each child is fully loaded, which scans its own subfolder too. A missing folder
	 * leaves both collections empty.
	 */
	public synchronized void processConnections() throws Exception {
		connections.clear();
		connectionsName.clear();

		File[] l = new File(folder + getName() + File.separatorChar + a.a("") + File.separatorChar).listFiles();

		if (l != null) {
			for (File file : l) {
				if (file != null && file.isFile()) {
					if (Functions.extensionIS(file, a.a(""))) {
						WFREFile c = new WFREFile(file);

						connections.put(c.getName(), c);
						connectionsName.add(c.getName());

						Collections.sort(connectionsName);
					}
				}
			}
		}
	}

	/**
	 * Serialises like saveInMemory, then reparses the resulting bytes through
	 * process(StringBuilder, true) so doc, pe, params and the children match what was produced,
	 * and hands this object to the system looked up by serie. Clearing deploymentChecked first
	 * lets the reparse follow a deployment parameter again.
	 */
	public void updateAsSubconnection(Integer subId, String serie, Boolean value) throws Exception {
		deploymentChecked = false;

		String paramStr = "";

		for (Iterator<Object> iterator = Arrays.asList(params.keySet().toArray()).iterator(); iterator.hasNext();) {
			Object key = iterator.next();

			// Each parameter is written as key, separator, value and terminator; process(Document)
			// reads the text back by splitting on newlines, after a replacement that depends on
			// dbtype.
			paramStr += key + "" + params.get(key) + a.a("");
		}

		pe.setAttribute(a.a(""), paramStr);
		pe.setAttribute(a.a(""), getRealCode());
		pe.setAttribute(a.a(""), dbtype);
		pe.setAttribute(a.a(""), instance);

		String conteudo = documentToString();
		byte[] bytes = Functions.fileDescrypt(conteudo.getBytes(Settings.CHARSET));
		md5 = Functions.MD5AsString(bytes);
		wfre64 = Base64Encoder.encode(bytes);
		process(new StringBuilder(wfre64), true);

		WFRLoader.getSystem(serie).updateSubconection(subId, serie, this, value);
	}

	public void removeParameter(String key) {
		if (key != null) {
			params.remove(key);
		}
	}

	/**
	 * Both nested tags must exist, or item(0) is null and the next call throws a
	 * NullPointerException; an attribute shorter than three characters makes substring throw. The
	 * deployment check runs before the connection scan, so the scan uses the folder of whichever
	 * file was loaded last.
	 */
	private void process(Document vDoc) throws Exception {
		doc = vDoc;

		Element e = vDoc.getDocumentElement();
		e = (Element) e.getElementsByTagName(a.a("")).item(0);
		e = (Element) e.getElementsByTagName(a.a("")).item(0);

		pe = e;

		if (e.getAttribute(a.a("")) != null && e.getAttribute(a.a("")).trim().length() > 0) {
			instance = e.getAttribute(a.a("")).trim();
		}

		code = e.getAttribute(a.a("")).substring(0, 3);

		if (instance.length() > 0) {
			code += a.a("") + RulesFunctions.reduceVariable(instance, true);
		}

		dbtype = e.getAttribute(a.a(""));

		String value = e.getAttribute(a.a(""));

		if (!dbtype.equals(a.a(""))) {
			value = value.replaceAll(a.a(""), "\n");
		}

		params = Functions.stringToMap(value, "\n", "");

		checkDeployment();

		processConnections();

	}


	private java.util.Map<String, WFREFile> connections = new HashMap<String, WFREFile>();
	private List<String> connectionsName = new ArrayList<String>();

	/**
	 * folder keeps a trailing separator because paths are later built by plain concatenation.
	 */
	public WFREFile(File f) throws Exception {
		name = f.getName().replaceAll(a.a(""), "");
		file = f.getName();
		folder = f.getParent() + File.separatorChar;

		process(folder + file);
	}

	/**
	 * When a parameter names a file that exists under the deploy directory, folder and file switch
	 * to that copy and everything reloads from it. name is kept, so processConnections still looks
	 * for the subfolder named after the original.
	 */
	private void checkDeployment() throws Exception {
		if (!deploymentChecked) {
			deploymentChecked = true;

			File deployment = null;

			if (getParameter(a.a("")).length() > 0 && (deployment=new File(WFRConfig.deployDir() + a.a("") + getParameter(a.a(""))))
					.exists()) {
				file = deployment.getName();
				folder = deployment.getParent() + File.separatorChar;
				process(deployment.getAbsolutePath());
			}
		}
	}

	public Map<String, WFREFile> getConnections() {
		return connections;
	}

	/**
	 * Same steps as the serie overload, but reports to the given system under that system's own
	 * code.
	 */
	public void updateAsSubconnection(Integer id, WFRSystem system, Boolean automatico) throws Exception {
		deploymentChecked = false;

		String paramStr = "";

		for (Iterator<Object> iterator = Arrays.asList(params.keySet().toArray()).iterator(); iterator.hasNext();) {
			Object key = iterator.next();

			paramStr += key + "" + params.get(key) + a.a("");
		}

		pe.setAttribute(a.a(""), paramStr);
		pe.setAttribute(a.a(""), getRealCode());
		pe.setAttribute(a.a(""), dbtype);
		pe.setAttribute(a.a(""), instance);

		String doc_string = documentToString();

		byte[] b = Functions.fileDescrypt(doc_string.getBytes(Settings.CHARSET));

		md5 = Functions.MD5AsString(b);

		wfre64 = Base64Encoder.encode(b);

		process(new StringBuilder(wfre64), true);

		system.updateSubconection(id, system.getCode(), this, automatico);
	}

	public String getMD5() {
		return md5;
	}

	/**
	 * Throws when code is shorter than three characters, which process(Document) cannot produce
	 * but setCode can.
	 */
	public String getRealCode() {
		return code.substring(0, 3);
	}

	/**
	 * folderPath is joined directly to the file name, so it needs a trailing separator.
	 */
	public WFREFile(String folderPath, String filePtah) throws Exception {
		name = filePtah.replaceAll(a.a(""), "");
		file = filePtah;
		folder = folderPath;
		process(folder + file);
	}

	public void setParameter(String key, String value) {
		params.put(key, value);
	}

	public String getInstance() {
		return instance;
	}

	public List<String> getConnectionsName() {
		return connectionsName;
	}

	public String getBase64WFRE() {
		return wfre64;
	}

	/**
	 * Copies each entry not matching a name prefix into destDir, creating parent folders and
	 * streaming in 2048-byte chunks; both streams are closed in finally for every entry, and
	 * existing files are overwritten.
	 */
	private void extractJar(File srcJar, File destDir) throws Exception {
		JarFile jarFile = new JarFile(srcJar);
		Enumeration<JarEntry> enumeration = jarFile.entries();

		while (enumeration.hasMoreElements()) {
			JarEntry entry = enumeration.nextElement();

			if (entry.getName().startsWith(a.a(""))) {
				continue;
			}

			String entryName = entry.getName();
			File destFile = new File(destDir.getAbsoluteFile() + String.valueOf(File.separatorChar) + entryName);
			destFile.getParentFile().mkdirs();

			InputStream in = null;
			OutputStream out = null;

			try {
				in = new BufferedInputStream(jarFile.getInputStream(entry));
				out = new BufferedOutputStream(new FileOutputStream(destFile));

				int len = 0;
				byte[] buffer = new byte[2048];

				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}

				out.flush();
			} finally {
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}
			}
		}
	}

	public String getFile() {
		return file;
	}

	public File getLocalFile() {
		return new File(folder + file);
	}

	/**
	 * serie becomes the folder as given, so it needs a trailing separator for save's
	 * concatenation.
	 */
	public String saveAs(String serie, String wfrefile) throws Exception {
		setFolder(serie);
		setFile(wfrefile);
		return save();
	}

	/**
	 * Runs three independent steps, each only when name is non-empty and the source exists:
	 * extract the system's jar into the base directory, then copy the system folder and a shared
	 * folder there with copyIfNotExistsFolderTo.
	 */
	public void extractSystem() throws Exception {
		File jarFile = null;

		if (name != null && name.length() > 0 && (jarFile = new File(WFRConfig.systemsDir() + File.separatorChar + name + a.a(""))).exists()) {
			extractJar(jarFile, new File(WFRConfig.dir()));
		}

		File systemFolder = null;
		if (name != null && name.length() > 0 && (systemFolder = new File(WFRConfig.systemsDir() + File.separatorChar + name)).exists()) {
			Functions.copyIfNotExistsFolderTo(systemFolder, new File(WFRConfig.dir()), false);
		}

		File commonsFolder = null;

		if (name != null && name.length() > 0 && (commonsFolder = new File(WFRConfig.systemsDir() + File.separatorChar + a.a(""))).exists()) {
			Functions.copyIfNotExistsFolderTo(commonsFolder, new File(WFRConfig.dir()), false);
		}
	}

	/**
	 * Calls a no-argument getter whose name is built from a prefix and the property with its first
	 * letter upper-cased. Null descriptors and null values sort first, so null against any value
	 * gives -1. Strings compare ignoring case, other Comparables use compareTo, and anything else
	 * counts as equal. An unknown property throws RuntimeException on the first comparison.
	 */
	public static Comparator<WFREFile> getComparator(final String comparedProperty_) {
		Comparator<WFREFile> comparator = new Comparator<WFREFile>() {
			public int compare(WFREFile em_, WFREFile outra_) {
				if (em_ == null && outra_ == null) {
					return 0;
				}

				if (em_ == null) {
					return -1;
				}

				if (outra_ == null) {
					return 1;
				}

				Object property_value = null;

				Object property_value_ = null;

				Method property_get_method = null;

				try {
					property_get_method = WFREFile.class.getMethod(unnamed.a.a("") + Functions.firstToUpper(comparedProperty_).trim(), (Class[]) null);
					property_value = property_get_method.invoke(em_, (Object[]) null);
					property_value_ = property_get_method.invoke(outra_, (Object[]) null);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}

				if (property_value == null && property_value_ == null) {
					return 0;
				}

				if (property_value == null) {
					return -1;
				}

				if (property_value_ == null) {
					return 1;
				}

				if (String.class.isAssignableFrom(property_get_method.getReturnType())) {
					return ((String) property_value).compareToIgnoreCase((String) property_value_);
				} else if (Comparable.class.isInstance(property_value)) {
					@SuppressWarnings("unchecked")
					Comparable<Object> c = Comparable.class.cast(property_value);
					return c.compareTo(property_value_);
				}

				return 0;
			}
		};

		return comparator;
	}

	private String documentToString() throws Exception {
		OutputFormat format = new OutputFormat(doc);
		StringWriter stringOut = new StringWriter();
		XMLSerializer serial = new XMLSerializer(stringOut, format);
		serial.serialize(doc);
		String doc_string = stringOut.toString();
		return doc_string;
	}

	public void setDBType(String systemDBType) {
		this.dbtype = systemDBType;
	}

	/**
	 * params, connections and connectionsName get new containers so the copies edit them
	 * independently, but the child objects, doc and pe stay shared; saving a clone writes
	 * attributes onto the same DOM element as the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		WFREFile c = (WFREFile) super.clone();

		c.params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			c.params.put(key, params.get(key));
		}

		c.connections = new HashMap<String, WFREFile>();

		for (Iterator<String> iterator = connections.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			c.connections.put(key, connections.get(key));
		}

		c.connectionsName = new ArrayList<String>();

		for (Iterator<String> iterator = connectionsName.iterator(); iterator.hasNext();) {
			String str = (String) iterator.next();
			c.connectionsName.add(str);
		}

		return c;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * Changes only name and file, so the next save writes under the new name in the current
	 * folder.
	 */
	public void setFile(String file) {
		this.name = file.replaceAll(a.a(""), "");
		this.file = file;
	}

	/**
	 * With the flag set, the text is base64-decoded; otherwise its characters are encoded in the
	 * platform charset. The hash is over those bytes before fileDescrypt, matching
	 * process(String), and external entities are disabled before parsing.
	 */
	private void process(StringBuilder info_file, boolean middleware_bbank) throws Exception {
		byte[] tempbits = null;
		byte[] fileBits = null;
		if (middleware_bbank) {
			tempbits = Base64Decoder.decodeToBytes(info_file.toString());
			md5 = Functions.MD5AsString(tempbits);
			fileBits = Functions.fileDescrypt(tempbits);
		} else {
			tempbits = info_file.toString().getBytes();
			md5 = Functions.MD5AsString(tempbits);
			fileBits = Functions.fileDescrypt(tempbits);
		}

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setExpandEntityReferences(false);

		ByteArrayInputStream bin = new ByteArrayInputStream(fileBits);

		Document doc = domFactory.newDocumentBuilder().parse(bin);

		process(doc);
	}

	/**
	 * Has no backing file: folder and file are empty, so save and processConnections work with
	 * paths relative to the working directory unless saveAs sets a location first.
	 */
	public WFREFile(StringBuilder info_file) throws Exception {
		name = "";
		file = "";
		folder = "";
		process(info_file, true);
	}


	/**
	 * A missing key gives an empty string instead of null, which checkDeployment relies on when
	 * testing the length.
	 */
	public java.lang.String getParameter(java.lang.String p0) {
		String ret = "";

		if (params.containsKey(p0)) {
			ret = params.get(p0);
		}

		return ret;
	}

	/**
	 * Writes the file and then reloads it, so md5, wfre64, doc, pe and the children match the
	 * disk; because saveInMemory cleared deploymentChecked, the reload may switch to a deployment
	 * copy.
	 */
	public String save() throws Exception {
		Functions.saveBytesToFile(saveInMemory(), folder + file);

		process(folder + file);
		
		return folder + file;
	}

	public java.lang.Object[] getKeys() {
		return params.keySet().toArray();
	}

	/**
	 * Hashes the bytes save would write, for comparing with getMD5 without touching disk; it still
	 * writes the current fields onto pe.
	 */
	public String caculateMemoryMD5() throws Exception {
		return Functions.MD5AsString(saveInMemory());
	}

	public java.lang.String getFolder() {
		return folder;
	}

	public void setCode(String _code) {
		this.code = _code;
	}

	public void setName(String _code) {
		this.name = _code;
	}

	public boolean hasParameter(String _string) {
		return params.containsKey(_string);
	}

	public java.lang.String getDBType() {
		return dbtype;
	}

	/**
	 * The folder comes from the file's parent, with a trailing separator added.
	 */
	public String saveAs(File newFiles) throws Exception {
		setFile(newFiles);
		return save();
	}

	/**
	 * Writes the parameters, the three-character code, dbtype and instance onto pe, serialises
	 * doc, and passes the text encoded in Settings.CHARSET through fileDescrypt to get stored-form
	 * bytes. Parameters appear in the map's key order.
	 */
	private byte[] saveInMemory() throws Exception {
		deploymentChecked = false;

		String paramStr = "";

		for (Iterator<Object> iterator = Arrays.asList(params.keySet().toArray()).iterator(); iterator.hasNext();) {
			Object key = iterator.next();

			paramStr += key + "" + params.get(key) + a.a("");
		}

		pe.setAttribute(a.a(""), paramStr);
		pe.setAttribute(a.a(""), getRealCode());
		pe.setAttribute(a.a(""), dbtype);
		pe.setAttribute(a.a(""), instance);

		String doc_string = documentToString();

		return Functions.fileDescrypt(doc_string.getBytes(Settings.CHARSET));
	}

	/**
	 * Reads the stored bytes, hashes them, applies fileDescrypt, keeps base64 of the result in
	 * wfre64, and parses it with external entities disabled.
	 */
	private void process(String file) throws Exception {
		byte[] tempbits = null;
		byte[] fileBits = null;		

		tempbits = Functions.getBytesFromFile(file);
		md5 = Functions.MD5AsString(tempbits);
		fileBits = Functions.fileDescrypt(tempbits);
		wfre64 = Base64Encoder.encode(fileBits);

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();

		Document doc = builder.parse(new ByteArrayInputStream(fileBits));

		process(doc);
	}

	/**
	 * getParentFile is null for a bare file name, which makes the folder step throw a
	 * NullPointerException.
	 */
	public void setFile(File newFiles) {
		this.name = newFiles.getName().replaceAll(a.a(""), "");
		this.file = newFiles.getName();
		this.folder = newFiles.getParentFile().getPath() + File.separatorChar;
	}

	public void setInstance(String _instance) {
		if (_instance != null) {
			this.instance = _instance;
		}
	}
}
