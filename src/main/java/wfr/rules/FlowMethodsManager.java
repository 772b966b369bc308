/*
 * Gathers flow methods, each carrying Java and JavaScript source, from an XML rules file and a
 * database query into one shared sorted map. It then writes a Java source file and a JavaScript
 * file from that map. Each generated file records a hash of the concatenated sources, and
 * regeneration is skipped when the recorded hash still matches. setWebrunFunctions must run first,
 * since both compile methods read the map it fills. Loading, hashing and writing happen only when
 * the system reports itself reloadable, and removeFromSession empties the map.
 */
package wfr.rules;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.JDOMParseException;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.util.WebrunClassLoader;

/**
 * Gerenciador de acesso de HandyScripts.
 * 
 */
public class FlowMethodsManager implements Serializable
{
	/**
	 * Assigned by compileJavascriptFunctions and null until that method has run once.
	 */
	private String rulesJSFunctionsName;
	private static final long serialVersionUID = -1647313469380720988L;
	private String fileDir;
	private static final String JS_FILE_DIR = "";
	private static final String wfrRuleName = "";
	private WFRSystem sys;
	private static Logger logger = Logger.getLogger(FlowMethodsManager.class);
	/**
	 * Stays 0 until compileJavascriptFunctions runs on a reloadable system, and a zero or negative
	 * value leaves the file name without a hash suffix.
	 */
	private int rulesJSFunctionsHash;
	public String filePackage;

	private String rulesXMLPath;

	/**
	 * The key is the call name followed by the parameter count, so "sum" with two parameters is
	 * stored as "sum2". A later put with the same key replaces the earlier method. Because it is a
	 * TreeMap, the generated files and their hashes follow key order rather than load order.
	 */
	private final Map<String, FlowMethod> methods = Collections.synchronizedMap(new TreeMap<String, FlowMethod>());

	/**
	 * Retorna o nome do arquivo javascript dos handyscripts, acrescido do
	 * hash quando este ja foi calculado.
	 * @return nome do arquivo javascript
	 */
	public String getRulesFunctionsName()
	{
		// For a name "x" with hash 12345, the result is "x", then fixed separator text, then
		// "12345".
		return (rulesJSFunctionsHash > 0) ? rulesJSFunctionsName + a.a("") + rulesJSFunctionsHash : rulesJSFunctionsName;
	}

	public String compileJavaFunctions() throws Exception
	{
		// Passes true, so the generated source is also compiled.
		return this.compileJavaFunctions(true);
	}

	/**
	 * Carrega os handyscripts do arquivo xml e do banco de dados quando o
	 * sistema e recarregavel. Do banco, somente o primeiro handyscript de
	 * cada nome e considerado.
	 * @param connection
	 */
	public void setWebrunFunctions(DBConnection connection) throws Exception 
	{
		// Somente quando o sistema e recarregavel
		if(sys.isReloadable())
		{
			logger.info(a.a(""));
			
			// Trata o arquivo xml de regras
			File arquivo;

			// Only the exists check decides here, because new File never yields null. When the
			// file is absent, only database methods are loaded.
			if((arquivo = new File(rulesXMLPath)) != null && arquivo.exists())
			{
				Document doc;
				
				try 
				{
					String schema = WFRConfig.schemasDir() + File.separatorChar + a.a("");

					// A parse failure is rethrown as a WFRException for invalid XML, which stops
					// the whole load.
					doc = Functions.parseXML(rulesXMLPath, schema, true);
				}
				catch (JDOMParseException e) 
				{
					throw new WFRException(e, ExceptionMessage.ERROR_INVALID_XML);
				}

				Element root = doc.getRootElement();

				// Le categorias de funcoes do xml
				XPath xpath;
				List nodes;
				// Categories are collected before any function is read, so every category lookup
				// below can find them.
				Map<Long, FlowMethodCategory> cats = new HashMap<Long, FlowMethodCategory>();
					
				if ((nodes = (xpath = XPath.newInstance(a.a(""))).selectNodes(root)) != null && !nodes.isEmpty())
				{
					for (Element node : (List<Element>) nodes) 
					{
						// Top-level categories get a null parent, and putXMLFlowCategory adds
						// their subcategories recursively.
						putXMLFlowCategory(node, null, cats);
					}
				}
					
				// Le funcoes do xml
				for (Element node : (List<Element>) (nodes = (xpath = XPath.newInstance(a.a(""))).selectNodes(root)))
				{
					FlowMethod f = new FlowMethod();

					// Long.parseLong throws NumberFormatException on missing or non-numeric text,
					// which aborts the load.
					f.setCode(Long.parseLong(node.getChildTextTrim(a.a(""))));
					
					f.setCallName(node.getChildTextTrim(a.a("")));
					f.setVariantReturn(node.getChildTextTrim(""));
					
					Long catCode;
					catCode = Long.parseLong(node.getAttributeValue(""));
						
					// An unknown category code leaves the method with a null category.
					f.setCategory(cats.get(catCode));
						
					List childs;
						
					if ((childs = node.getChild("").getChildren()) != null && !childs.isEmpty())
					{
						// Parameters are ordered by their numeric attribute, not by document
						// order, and a repeated order value keeps the last name seen.
						Map<Integer, String> ordenacaoDosParams = new TreeMap<Integer, String>();

						for(Element e : (List<Element>)childs)
						{
							Integer ordem = Integer.valueOf(e.getAttributeValue(a.a("")));
							String value = e.getValue();

							ordenacaoDosParams.put(ordem, value);
						}
						
						// For example, entries 2 to "b" and 1 to "a" produce ["a", "b"].
						List<String> nomes = Arrays.asList(ordenacaoDosParams.values().toArray(new String[ordenacaoDosParams.size()]));
						
						f.setParams(nomes);
					}
						
					Element detail = node.getChild(a.a(""));
					
					f.setName(detail.getChildTextTrim(""));

					f.setDescription(detail.getChildTextTrim(""));
					
					f.setSummary(detail.getChildTextTrim(a.a("")));

					XPath s;
					Element e;
						
					// A source is set only when its node is found, so a missing node leaves the
					// FlowMethod default in place.
					if ((e = (Element) (s = XPath.newInstance(a.a(""))).selectSingleNode(node)) != null)
					{
						f.setJavaSource(e.getValue());
					}
						
					if ((e = (Element) (s = XPath.newInstance(a.a(""))).selectSingleNode(node)) != null)
					{
						f.setJavascriptSource(e.getValue());
					}
					
					// A method with no parameter list counts as zero parameters, so its key is the
					// call name followed by "0".
					int params = 0;
					
					if(f.getParams() != null && !f.getParams().isEmpty()) 
					{
						params = f.getParams().size();
					}
					
					methods.put(f.getCallName() + params, f);
				}
			}
			
			// The database is read even when the XML file was missing.
			ResultSet rs = null;
				
			try
			{
				StringBuffer strSelectRules = new StringBuffer();
					
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
				strSelectRules.append(a.a(""));
					
				rs = connection.getResultSet(strSelectRules.toString());

				// Names already taken. Only the first row for each trimmed name is kept, so the
				// order of rows from the query decides which one wins.
				List<String> lNames = new ArrayList<String>();
				
				while (rs.next())
				{
					String ruleName = rs.getString(a.a(""));
					
					// Rows with a null or blank name are skipped entirely.
					if (ruleName == null)
					{
						continue;
					}
					else if ((ruleName = ruleName.trim()).length() == 0)
					{
						continue;
					}
					else if (lNames.contains(ruleName))
					{
						// Deixa so rules com nomes unicos
						continue;
					}
						
					lNames.add(ruleName);
						
					FlowMethod f = new FlowMethod();
					f.setCode(rs.getLong(a.a("")));
					f.setName(rs.getString(a.a("")));
					f.setDescription(rs.getString(a.a("")));							
					f.setCallName(rs.getString(a.a("")));
					f.setVariantReturn(rs.getString(a.a("")));
					f.setSummary(rs.getString(a.a("")));
					
					String srcJava = "";
					
					// The column's SQL type decides how it is read. Binary types are read as
					// bytes, then decompressed when gzip-compressed or decoded with
					// Settings.CHARSET otherwise, and null bytes leave the empty string. Any other
					// type is read with getString, which can return null.
					int col = rs.findColumn(a.a(""));
					int type = rs.getMetaData().getColumnType(col);
						
					switch(type)
					{
						case Types.BINARY:
						case Types.BLOB:
						case Types.LONGVARBINARY:
						case Types.VARBINARY:
							
							byte[] bytes;
							
							bytes = rs.getBytes(col);
							
							if (Functions.isGZipCompressed(bytes))
							{
								srcJava = Functions.uncompressing(bytes);
							}
							else if (bytes != null)
							{
								srcJava = new String(bytes, Settings.CHARSET);
							}
							
							break;
								
						default:
							srcJava = rs.getString(col);
							break;
					}
											
					f.setJavaSource(srcJava);

					String srcJavascript = "";
					
					// Reads the JavaScript source column by the same rules as the Java source.
					col = rs.findColumn(a.a(""));
					type = rs.getMetaData().getColumnType(col);
						
					switch(type)
					{
						case Types.BINARY:
						case Types.BLOB:
						case Types.LONGVARBINARY:
						case Types.VARBINARY:
								
							byte[] bytes;
							
							bytes = rs.getBytes(col);
							
							if (Functions.isGZipCompressed(bytes))
							{
								srcJavascript = Functions.uncompressing(bytes);
							}
							else if (bytes != null)
							{
								srcJavascript = new String(bytes, Settings.CHARSET);
							}
								
							break;
								
						default:
							srcJavascript = rs.getString(col);
							break;
					}
						
					f.setJavascriptSource(srcJavascript);
														
					// Each row gets its own category object with no parent, unlike XML methods,
					// which share the category instances from cats.
					FlowMethodCategory flc = new FlowMethodCategory();
					flc.setCode(rs.getLong(a.a("")));
					flc.setDescription(rs.getString(a.a("")));
					f.setCategory(flc);
					
					// All parameter names come from one column, split by a separator. A blank
					// value gives no parameters, and the key then ends in "0".
					String nomes = rs.getString(a.a(""));
						
					if (nomes != null && nomes.trim().length() > 0)
					{
						List<String> asList = Arrays.asList(nomes.trim().split(a.a("")));
						
						f.setParams(asList);
					}
					
					int params = 0;
					
					if(f.getParams() != null && !f.getParams().isEmpty()) 
					{
						params = f.getParams().size();
					}
					
					// Uses the same key scheme as the XML loop, so a database method replaces an
					// XML method with the same call name and parameter count.
					methods.put(f.getCallName() + params, f);
				}
			}
			finally
			{
				// Closes the result set whether the loop finishes or throws.
				DBConnection.close(rs);
			}
		}				
	}

	/**
	 * Gerando o js 
	 * @throws Exception
	 */
	public void compileJavascriptFunctions() throws Exception
	{
		// The name is set on every call, even when the system is not reloadable.
		this.rulesJSFunctionsName = a.a("") + sys.getCode().toLowerCase() + a.a("") + a.a("");
		if(sys.isReloadable())
		{
			this.rulesJSFunctionsHash = FlowMethodsManager.extractJavascriptHash(methods);
			
			// When the hash stored in the existing file equals the hash of the current sources,
			// the file is left untouched. That is the case when no JavaScript source has changed
			// since the last write.
			int hash = Functions.getHashInFileComment(WFRConfig.dir() + File.separator + rulesJSFunctionsName);
			
			if (rulesJSFunctionsHash == hash)
			{
				return;
			}
			
			// The new header carries this hash, so a later call with unchanged sources returns
			// early.
			String s = getJavascriptSource(methods, rulesJSFunctionsHash);
				
			this.saveFile(s, rulesJSFunctionsName);
		}
	}
	
	/**
	 * Concatenates every Java source in map key order and hashes the result. An empty or null map
	 * hashes the empty string and gives 0.
	 */
	private static int  extractJavaHash(Map<String, FlowMethod> javaMethods) 
	{
		StringBuilder javaRules = new StringBuilder();

		if ( javaMethods != null && !javaMethods.isEmpty() )
		{
			for(FlowMethod method : javaMethods.values())
			{
				javaRules.append(method.getJavaSource());
			}
		}

		return Math.abs(javaRules.toString().hashCode());
	}

	/**
	 * Grava o javascript das regras no arquivo informado, criando antes o
	 * diretorio do sistema caso nao exista.
	 * @param javascriptRules
	 * @param fileName 
	 * @throws IOException
	 */
	private void saveFile(String javascriptRules, String fileName) throws IOException 
	{
		// Creates the system's directory, with any missing parents, before the file is written.
		File fil = new File(WFRConfig.dir() + File.separator + JS_FILE_DIR + File.separator + a.a("") + sys.getCode().toLowerCase());
		
		if (!fil.exists())
		{
			fil.mkdirs();
		}
		
		// Encodes the text with Settings.CHARSET and writes it to fileName directly under the
		// configuration directory.
		Functions.saveBytesToFile(javascriptRules.getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator + fileName);
	}
	
	/**
	 * Gerando o java src
	 * @param compile true - se for compilar. False - somente gera o code em java
	 * @throws Exception
	 */
	public String compileJavaFunctions(boolean compile) throws Exception
	{
		File f;
		String path = fileDir + "" + a.a("");
		
		if (sys.isReloadable())
		{
			f = null;
			
			// Keeps a backup copy of the current source so that a failed compile can restore it.
			if (new File(path).exists())
			{
				f = new File(path + a.a(""));
				
				Functions.copyFileTo(new File(path), f);
			}
			
			// The hash of the sources currently in the map, compared with the hash recorded in the
			// file on disk.
			final int oldHash = extractJavaHash(methods);

			final int hashDeArquivo = Functions.getHashInFileComment(path);
			
			boolean iguais = (oldHash == hashDeArquivo);
			
			// Records whether a compiled class for the generated source is already present.
			boolean existe = WebrunClassLoader.classFileExists(filePackage + a.a("") + "");
			
			// There are three cases. If the hash differs, the file is rewritten and then compiled.
			// If the hash matches and the class exists, the path is returned without compiling. If
			// the hash matches but no class exists, the existing file is compiled without being
			// rewritten.
			if (!iguais)
			{
				//Mesmo nomes,hashes diferentes
				String fileContent = this.getJavaSource(methods, oldHash);
					
				Functions.saveBytesToFile(fileContent.getBytes(Settings.CHARSET), path);
			}
			else if (existe)
			{
				return path;
			}
			
			if(compile)
			{
				try
				{
					Functions.compileFile(path, "");
				}
				catch (Exception e)
				{
					// On a compile failure, the backup is restored and deleted and the exception
					// is rethrown. With no earlier file there is no backup, so the failed source
					// stays on disk.
					if (f != null)
					{
						Functions.copyFileTo(f, new File(path));
						f.delete();
					}					
					
					throw e;
				}
			}
		}

		// Also reached on a non-reloadable system, where no file work is done at all.
		return path;
	}

	/**
	 * Builds the Java file in four parts: a header holding the hash, the package, fixed
	 * declaration text with the current API version, then each method's source. The hash written
	 * here is the value that compileJavaFunctions compares on later calls.
	 */
	private String getJavaSource(Map<String, FlowMethod> map, int hash) 
	{
		StringBuilder javaSrc = new StringBuilder();

		javaSrc.append(a.a("")).append("\n"); 
		javaSrc.append(a.a("")).append(a.a("")).append(hash).append("\n");
		javaSrc.append(a.a("")).append("\n");
		javaSrc.append(a.a("")).append(this.filePackage).append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a("")).append("").append(a.a(""));
		javaSrc.append(a.a("")).append("").append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a("")).append("").append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a("")).append("").append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a("")).append(sys.getProperty(ComponentProperty.CURRENT_API_VERSION)).append(a.a(""));
		javaSrc.append(a.a(""));
		javaSrc.append(a.a(""));

		for (Iterator iterator = map.values().iterator(); iterator.hasNext();)
		{
			FlowMethod flowMethod = (FlowMethod) iterator.next();

			String source = flowMethod.getJavaSource();
			String description = flowMethod.getDescription();

			// Methods with null or blank Java source add nothing. The others are trimmed, indented
			// by two spaces and preceded by their description comment.
			if(source != null && source.trim().length() > 0)
			{
				javaSrc.append("\n");
				insertJavaComment(javaSrc, description);
				javaSrc.append("  ").append(source.trim());
				javaSrc.append("\n");
			}
		}

		javaSrc.append(a.a(""));

		return javaSrc.toString();
	}
	
	/**
	 * A null or blank description adds nothing. Otherwise it is trimmed, cleaned with a pattern,
	 * split on newlines, and each line is written indented. The counter adds separator text after
	 * every line except the last, so a three-line description gets it after lines one and two.
	 */
	private void insertJavaComment(StringBuilder javaSrc, String description) 
	{
		int linha = 1;

		if(description != null && description.trim().length() != 0)
		{
			String[] vetor = description.trim().replaceAll(a.a(""), "").split("\n");

			javaSrc.append("  ").append(a.a("")); 
			javaSrc.append("\n");

			for(String s : vetor)
			{
				javaSrc.append("  ").append(a.a("")).append(s);

				// Se nao foi a ultima linha
				if(linha++ < vetor.length)
				{
					javaSrc.append(a.a(""));
				}

				javaSrc.append("\n");
			}

			javaSrc.append("  ").append(a.a(""));
			javaSrc.append("\n");
		}
	}

	public void removeFromSession() 
	{
		// Until setWebrunFunctions runs again, the compile methods see an empty map.
		methods.clear();
	}
	
	/**
	 * Derives the source folder, package and XML path from the system code in lower case. A null
	 * system throws NullPointerException here.
	 */
	public FlowMethodsManager(WFRSystem s) {
		this.sys = s;
		final String rulesPath = Functions.rulesSourceFolder() + a.a("") + sys.getCode().toLowerCase() + a.a("");
		
		this.fileDir = rulesPath;
		this.filePackage = a.a("") + sys.getCode().toLowerCase() + a.a("");
		this.rulesXMLPath = WFRConfig.dir() + a.a("");
	}

	/**
	 * Works like insertJavaComment but without the two-space indent.
	 */
	private void insertJavascriptComment(StringBuilder javascriptRules, String description) 
	{
		int linha = 1;

		if(description != null && description.trim().length() != 0)
		{
			String[] vetor = description.trim().replaceAll(a.a(""), "").split("\n");

			javascriptRules.append(a.a(""));
			javascriptRules.append("\n");

			for(String s : vetor)
			{
				javascriptRules.append(a.a("")).append(s);

				// Se nao foi a ultima linha
				if(linha++ < vetor.length)
				{
					javascriptRules.append(a.a(""));
				}

				javascriptRules.append("\n");
			}

			javascriptRules.append(a.a(""));
			javascriptRules.append("\n");
		}
	}

	/**
	 * Concatenates every JavaScript source in map key order and hashes the result. An empty or
	 * null map gives 0.
	 */
	private static int extractJavascriptHash(Map<String, FlowMethod> javaMethods) 
	{
		StringBuilder javascriptRules = new StringBuilder();

		if ( javaMethods != null && !javaMethods.isEmpty() )
		{
			for(FlowMethod method : javaMethods.values())
			{
				javascriptRules.append(method.getJavascriptSource());
			}
		}

		return Math.abs(javascriptRules.toString().hashCode());
	}

	/**
	 * The header carries the hash that compileJavascriptFunctions reads back, and methods with
	 * blank JavaScript source are left out.
	 */
	public String getJavascriptSource(Map<String, FlowMethod> rulesMap, int hash) 
	{
		StringBuilder javascriptRules = new StringBuilder();

		javascriptRules.append(a.a("")).append("\n");
		javascriptRules.append(a.a("")).append("\n");
		javascriptRules.append(a.a("")).append(a.a("")).append(hash).append("\n");
		javascriptRules.append(a.a("")).append("\n");

		for (Iterator iterator = rulesMap.values().iterator(); iterator.hasNext();)
		{
			FlowMethod flowMethod = (FlowMethod) iterator.next();

			String source = flowMethod.getJavascriptSource();
			String description = flowMethod.getDescription();

			if(source != null && source.trim().length() > 0)
			{
				javascriptRules.append("\n");
				insertJavascriptComment(javascriptRules, description);
				javascriptRules.append(source.trim());
				javascriptRules.append("\n");
			}
		}
		
		javascriptRules.append("\n").append(a.a(""));

		return javascriptRules.toString();
	}
	
	/**
	 * Registers the category under its code, where a repeated code replaces the earlier entry. It
	 * then recurses depth-first into the child container's nodes, passing this category as their
	 * parent.
	 */
	private void putXMLFlowCategory(Element nodeCat, FlowMethodCategory parent, Map<Long, FlowMethodCategory> mapCats)
	{
		Long code = Long.parseLong(nodeCat.getAttributeValue(""));
		
		FlowMethodCategory cat = new FlowMethodCategory();

		cat.setCode(code);
		cat.setDescription(nodeCat.getChildTextTrim(""));
		cat.setParent(parent);
		
		mapCats.put(code,cat);
	
		Element n = null;
		List catChilds = null;
		
		// Trata as subcategorias recursivamente
		if ((n = nodeCat.getChild(a.a(""))) != null && (catChilds = n.getChildren(a.a(""))) != null && !catChilds.isEmpty())
		{
			for(Element childNode : (List<Element>) catChilds)
			{
				putXMLFlowCategory(childNode, cat, mapCats);
			}
		}
	}
}
