/*
 * Fills a text template with values to produce one Java source file, records the written file, and
 * can compile all recorded sources. create works out the source, class and template directories
 * from the package name and loads the template properties. start then reads the template into
 * content and fills the package and class fields. It calls the subclass's generate, saves the
 * result and adds the source and class paths to generatedFiles. setField and setLiteralField edit
 * the shared content buffer, so they only take effect between the template load in start and the
 * save that follows generate.
 */
package wfr.code;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.a;

import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFRAction;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public abstract class CodeGenerator {


	/**
	 * Set by start; when true, compileFiles runs and the separate action and property files are
	 * also copied into class_path.
	 */
	protected boolean compileFile = false;
	protected boolean generateReports = false;

	protected DBConnection db;
	/**
	 * Pairs of source and class paths in the order they were recorded; compileFiles reads them.
	 * Subclasses may forward addFile to a parent generator, so the pairs can gather in the
	 * parent's list instead.
	 */
	protected List<ClassCode> generatedFiles;
	/**
	 * When true, start skips compileFiles. The component and form generators set it in their
	 * constructors, so their own start never compiles.
	 */
	protected boolean cancelCompileOperation = false;

	protected CodeGeneratorProgressInterface progress;
	protected boolean generateAllRules = false;
	protected static final String IDENT2 = "    ";
	/**
	 * Template text being filled. It is null until start loads it, so setField called before start
	 * would hit a null buffer.
	 */
	protected StringBuilder content;
	protected String template_path;
	protected static final String IDENT = "  ";
	protected String packageName;
	protected static final String IDENT3 = "      ";
	/**
	 * Template file name relative to template_path; subclasses set it in their constructor so
	 * start can read it.
	 */
	protected String fileTemplate = "";
	protected String destination;
	protected String className;
	protected static Logger logger = Logger.getLogger(CodeGenerator.class);
	protected String src_path;
	protected WebrunProperties properties = new WebrunProperties();
	/**
	 * When true, start deletes the source directory before generating, and also the class
	 * directory when compiling.
	 */
	protected boolean cleanPath = false;
	protected String class_path;

	public String getClassPath() {
		return class_path;
	}

	public String getClassName() {
		return className;
	}
	
	public void setProgressBar(CodeGeneratorProgressInterface pb) {
		progress = pb;
	}
	
	public String getSourcePath() {
		return src_path;
	}	

	/**
	 * All paths sit under WFRConfig.dir(). A failed properties load is printed and ignored, so
	 * construction still succeeds.
	 */
	protected void create(DBConnection db, String packageName, String className) throws WFRException {
		this.db = db;
		this.packageName = packageName;
		this.className = className;
		// Dots in the package become separator characters, so package x.y ends src_path with x/y/
		// on a '/' system; class_path applies the same mapping under destination.
		this.src_path = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar + packageName.replace('.', File.separatorChar) + File.separatorChar;
		this.destination = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
		this.class_path = destination + packageName.replace('.', File.separatorChar) + File.separatorChar;
		this.template_path = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
		try {
			properties.load(template_path + a.a(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected abstract void finalize() throws Exception;

	protected void beforeStart() {

	}

	protected void afterStart() {

	}

	/**
	 * The flags are stored before cleaning and before generate so that subclasses and child
	 * generators read them. The class name may change here to avoid overwriting an existing
	 * source. That final name is filled into the template and used for the saved file and the
	 * recorded class path. Progress stops at 90.
	 */
	public void start(boolean compile, boolean generateReports, boolean genAllRules) throws Exception {
		setPercentMessage(ExceptionMessage.INFO_PREPARING_GENERATION);
		beforeStart();
		compileFile = compile;
		this.generateReports = generateReports;
		generateAllRules = genAllRules;
		if (cleanPath){
			cleanPath(new File(src_path));
			if (compileFile){
				cleanPath(new File(class_path));
			}
		}
		// Must run before the class field is filled and the copy path is built, so the template,
		// the file name and the recorded class path all use the same free name.
		className = getAvailableFile(src_path, className, a.a(""));

		String systemFile = template_path + fileTemplate;
		String copyFile = src_path + className + a.a("");
		logger.debug("", "", a.a("") + copyFile + a.a("") + fileTemplate);
		// Each start reloads the template, so fields filled in an earlier run are discarded.
		content = new StringBuilder(Functions.getFileContent(systemFile));
		setLiteralField(a.a(""), this.packageName);
		setLiteralField(a.a(""), this.className);

		generate();

		Functions.saveBytesToFile(content.toString().getBytes(Settings.CHARSET), copyFile);
		// A subclass override can send this pair to a parent generator's list instead of this one.
		addFile(copyFile, this.class_path + className + a.a(""));
		setPercentMessage(ExceptionMessage.INFO_COMPILING_SYSTEM);
		if (compileFile && !cancelCompileOperation){
			compileFiles();
		}
		afterStart();
		setPercent(90);
	}

	protected void setPercent(int n) {
		if (progress != null)
			progress.setPercent(n);
	}

	protected void setPercentMessage(ExceptionMessage em, Object ... args) {
		if (progress != null)
			progress.setMessage(em,args);
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * First tries the plain name, then the name with a fixed suffix plus a counter 1, 2, and so
	 * on, up to 100 extra tries. For example, if Foo and the counter-1 variant exist but the
	 * counter-2 variant does not, the counter-2 name is returned. An empty extension means the
	 * separator is omitted.
	 */
	protected String getAvailableFile(String path, String className, String extension) {
		String new_class_name = className;
		File f = new File(path + className + (extension.length() > 0 ? a.a("") + extension : ""));
		int counter = 1;
		int maxFiles = 100;
		int num_files = 1;
		while ((num_files <= maxFiles) && (f.exists())) {
			new_class_name = className + a.a("") + counter;
			f = new File(path + new_class_name + (extension.length() > 0 ? a.a("") + extension : ""));
			counter++;
			++num_files;
		}
		return new_class_name;
	}

	/**
	 * Starting i at -1 and pre-incrementing fills slot 0 first, so the array follows
	 * generatedFiles' order exactly.
	 */
	protected void compileFiles() throws Exception {
		String files[] = new String[generatedFiles.size()];
		int i = -1;
		for (ClassCode fi : generatedFiles) {
			files[++i] = fi.javaFile;
		}
		Functions.compileFile(files, className, null, destination);
	}

	protected String createName(String text) {
		return RulesFunctions.reduceVariable(text, false);
	}

	/**
	 * After each replacement it restarts the search from index 0 of the edited buffer. If the
	 * target is absent, content is left unchanged.
	 */
	private void replaceAll(StringBuilder content, String what_to_replace, String replace_by) {
		int index = content.indexOf(what_to_replace);
		int start_index = index;
		while (index != -1) {
			content.replace(start_index, start_index + what_to_replace.length(), replace_by);
			index = content.indexOf(what_to_replace);
			start_index = index;
		}
	}

	/**
	 * Lowercases only the first character, e.g. Order gives order. An empty className throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getObjectName() {
		return className.substring(0, 1).toLowerCase() + className.substring(1);
	}

	public String getFullClassName() {
		return packageName + a.a("") + className;
	}

	public String getTemplatePath() {
		return template_path;
	}

	/**
	 * Writes every key's actions to a separate file next to the generated source. Each action
	 * carries its type description and its parameters rendered by generateXML(false), after their
	 * metadata is loaded from the template directory. An empty map writes nothing. When compiling,
	 * the same text is also saved under class_path.
	 */
	public void generateActions(Map<String, List<WFRAction>> actionMap) throws Exception {
		StringBuffer buffer = new StringBuffer();
		Set<String> keySet = actionMap.keySet();
		if (keySet.size() > 0) {
			buffer.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
			buffer.append(a.a(""));
			for (String key : keySet) {
				List<WFRAction> actions = actionMap.get(key);
				buffer.append(a.a("") + key + a.a(""));
				for (WFRAction action : actions) {
					buffer.append(a.a("") + action.getType().getDescription() + a.a(""));
					action.getParameters().getMetadata().load(template_path + a.a(""));
					buffer.append(action.getParameters().generateXML(false));
					buffer.append(a.a(""));
				}
				buffer.append(a.a(""));
			}
			buffer.append(a.a(""));
			Functions.saveBytesToFile(buffer, src_path + className + a.a(""));
			if (compileFile)
				Functions.saveBytesToFile(buffer, class_path + className + a.a(""));
		}
	}

	/**
	 * Null becomes constant text. Strings and other non-numeric objects are escaped with
	 * textToString and framed by constant pieces. Numbers are inserted with toString unchanged.
	 */
	private String getValue(Object object) {
		if (object == null)
			return a.a("");
		else if (object instanceof String)
			return a.a("") + textToString(object.toString()) + a.a("");
		else if (object instanceof Number) {
			return object.toString();
		} else {
			return a.a("") + textToString(object.toString()) + a.a("");
		}
	}

	/**
	 * Checks only the first three characters against a fixed prefix, so any value shorter than
	 * three characters never counts.
	 */
	private boolean isSignatured(String value) {
		if (value.length() >= 3 && value.substring(0, 3).equals(a.a(""))) {
			return true;
		}
		return false;
	}

	/**
	 * For each key it writes a metadata line when the loaded metadata has that key, then a value
	 * line built with getValue. A failed metadata load is printed, and the values are still
	 * written.
	 */
	protected StringBuffer generateWebrunProperties(WebrunProperties properties, String tag, String identation, boolean header) throws Exception {
		StringBuffer temp = new StringBuffer();
		Set<?> keys = properties.keySey();
		if (header) {
			temp.append(identation + a.a("") + tag + a.a(""));
		}
		WebrunProperties metadata = properties.getMetadata();
		try {
			metadata.load(template_path + a.a(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Copying the keys into an array first means the loop does not iterate the live key view.
		for (String key : keys.toArray(new String[keys.size()])) {
			if (metadata.containsKey(key)) {
				temp.append(identation + a.a("") + key + a.a("") + metadata.getString(key) + a.a(""));
			}
			String value = getValue(properties.get(key));
			if (isSignatured(value)) {
				// signed values are stored Base64-encoded and XOR-encrypted after a 3-char prefix
				value = Functions.xorDecrypt(Base64Decoder.decode(value.substring(3)));
			}
			temp.append(identation + tag + a.a("") + key + a.a("") + value + a.a(""));
		}
		return temp;
	}

	/**
	 * Writes no property values, only an optional header and one line naming className. The
	 * callers shown here save the properties to a file named after the class.
	 */
	protected StringBuffer generateWebrunXMLProperties(WebrunProperties properties, String tag, String identation, boolean header) {
		StringBuffer temp = new StringBuffer();
		if (header) {
			temp.append(identation + a.a("") + tag + a.a(""));
		}
		temp.append(identation + tag + a.a("") + className + a.a(""));
		return temp;
	}

	/**
	 * The counter runs across all keys, so each action gets a distinct group suffix; two keys with
	 * two actions each give groups 1 to 4. Each group holds the action's parameters from
	 * generateWebrunProperties and is followed by a line registering the action with its type,
	 * moment and group. An object name built with createName(key) ties each key's lines together.
	 */
	protected StringBuffer generateActions(Map<String, List<WFRAction>> actionMap, String section, String identation, boolean header) throws Exception {
		StringBuffer temp = new StringBuffer();
		if (header) {
			temp.append(identation + a.a(""));
			temp.append(identation + a.a("") + section + a.a(""));
		}
		Set<String> keySet = actionMap.keySet();
		int counter = 0;
		for (String key : keySet) {
			String object_name = a.a("") + createName(key);
			temp.append(identation + a.a("") + key + a.a(""));
			temp.append(identation + a.a("") + object_name + a.a(""));
			for (Iterator<WFRAction> iterator = actionMap.get(key).iterator(); iterator.hasNext();) {
				WFRAction action = iterator.next();
				counter++;
				temp.append(identation + a.a(""));
				String group = a.a("") + counter;
				temp.append(generateWebrunProperties(action.getParameters(), group, identation, true));

				temp.append(identation + a.a("") + action.getType().getDescription() + a.a("") + key + a.a(""));
				temp.append(identation + object_name + a.a(""));
				temp.append(a.a(""));
				temp.append(a.a("") + action.getType().getDescription() + a.a(""));
				temp.append(a.a("") + action.getMoment() + a.a(""));
				temp.append(group + a.a(""));
				temp.append(a.a(""));
			}
			temp.append(identation + section + a.a("") + key + a.a("") + object_name + a.a(""));
		}
		return temp;
	}

	/**
	 * Deletes depth first, files before their directory, and finally the path itself. Exceptions
	 * are swallowed, and a directory that still holds entries stays in place because File.delete
	 * fails on it. A missing path yields null from listFiles and nothing is removed.
	 */
	protected void cleanPath(File path) {
		File[] tree=null;
		if ((tree = path.listFiles())!=null){
			for (File f: tree){
				try{
					if (f.isDirectory()){
						cleanPath(f);
					} else {
						f.delete();
					}
				} catch (Exception e){
					
				}
			}
		}
		path.delete();
	}

	public void addFiles(List<ClassCode> e) {
		generatedFiles.addAll(e);
	}

	public void addFile(String source, String dest) {
		generatedFiles.add(new ClassCode(source, dest));
	}

	public CodeGenerator() {
		generatedFiles = new ArrayList<ClassCode>();
	}

	public String getDestination() {
		return destination;
	}

	/**
	 * generatedFiles must exist before create, because later addFile calls rely on it.
	 */
	public CodeGenerator(DBConnection conn, String packageName, String className) throws WFRException {
		generatedFiles = new ArrayList<ClassCode>();

		create(conn, packageName, className);
	}

	public abstract void generate() throws Exception;

	/**
	 * Wrapping the text in a StringBuilder sends it to setField's last branch, so it is inserted
	 * verbatim, without escaping or framing; null takes the null branch.
	 */
	public void setLiteralField(String name, Object object) {
		if (object != null) {
			setField(name, new StringBuilder(object.toString()));
		} else
			setField(name, null);
	}

	/**
	 * Reads the result set column that has the same name as the template field.
	 */
	public void setRsField(String name, ResultSet rs) throws Exception {
		setField(name, rs.getObject(name));
	}

	/**
	 * Builds a lookup key from name and replaces every match in content. Strings are escaped and
	 * framed, while numbers and other objects are inserted through toString.
	 */
	public void setField(String name, Object object) {
		String o_string = null;
		if (object == null)
			o_string = a.a("");
		else if (object instanceof String) {
			o_string = a.a("") + textToString((String) object) + a.a("");
		} else if (object instanceof Number) {
			o_string = object.toString();
		} else {
			o_string = object.toString();
		}
		replaceAll(content, a.a("") + name + a.a(""), o_string);
	}

	/**
	 * Swaps backslash, double quote, newline and carriage return for fixed text each, and copies
	 * every other character unchanged.
	 */
	private String textToString(String string) {
		StringBuilder buffer = new StringBuilder();
		int chars_size = string.length();
		for (int i = 0; i < chars_size; i++) {
			char ch = string.charAt(i);
			if (ch == '\\') {
				buffer.append(a.a(""));
			} else if (ch == '\"') {
				buffer.append(a.a(""));
			} else if (ch == '\n') {
				buffer.append(a.a(""));
			} else if (ch == '\r') {
				buffer.append(a.a(""));
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}


	/**
	 * Pairs a generated source path with the class path recorded for it; compileFiles reads only
	 * javaFile.
	 */
	protected class ClassCode{
		public final String classFile;
		public final String javaFile;
		public ClassCode(String javaFile, String classFile){
			this.javaFile = javaFile;
			this.classFile = classFile;
		}
	}
}
