/*
 * Generates one Java source per system that wraps each of its web-service rules as a method, and
 * lists generated sources with their operation names. export loads each rule through the system's
 * rule manager and reads its metadata for parameter and return types. getListOfWebServices reads
 * the same directory back and scans each file with methodPattern.
 */
package wfr.rules;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WebServiceExporter {

	private WFRSystem system;
	
	private static Logger logger = Logger.getLogger(WebServiceExporter.class);
	
	/**
	 * Appended once per nesting level: class members get one copy, method bodies two.
	 */
	private static String IDENT = "  ";

	private DBConnection db;
	
	private static final Pattern methodPattern = Pattern.compile(a.a(""),Pattern.CASE_INSENSITIVE);
	
	public void export()throws Exception{
		List<String> wsR = system.getWebServicesRules();
		String className = system.getCode().toUpperCase() + a.a("");
		StringBuilder file = new StringBuilder();
		file.append(a.a("")).append(className).append(a.a(""));
		file.append(IDENT).append(a.a("")).append(className).append(a.a(""));
		file.append(IDENT+IDENT).append(a.a("")).append(system.getCode()).append(a.a(""));
		file.append(IDENT).append(a.a(""));
		
		// A rule that fails to load is logged and left out, so the file is still written with the
		// other rules.
		for(String ruleId : wsR){
                    
			WFRRule r = null;
			
			try{
	
				// With isServerSide false, a reloadable system does not rebuild an already cached
				// rule, and the instance has development mode off.
				r = system.getRuleManager().getRuleClass(ruleId,null,db,new WFRFormData(),false);
				
			}catch(Exception ex){
					logger.error(ex);
			}
			
			if(r != null){
				StringBuilder parameters = new StringBuilder();
				StringBuilder rParameters = new StringBuilder();
				// i also indexes getInputNames(), so a rule needs at least as many input names as
				// parameter types; parameters gets a separator before every entry but the first.
				for(int i=0;i<r.getMetaData().size();i++){
					rParameters.append(a.a(""));
					if(parameters.length()>0){
						parameters.append(a.a(""));
					}
					parameters.append(r.getMetaData().get(i).getClazz().getName());
					parameters.append(a.a(""));
					parameters.append(Functions.reduceVariable(r.getInputNames()[i]));
					rParameters.append(Functions.reduceVariable(r.getInputNames()[i]));
				}
				
				String retorno = a.a("");
				
				// Without a declared return type the method keeps the default set above.
				if(r.getMetaData().getReturnType() != null){
					retorno = r.getMetaData().getReturnType().getClazz().getName();
				}
				
				/**
				 * Iniciando a declaração da função java correspondente à regra.
				 */
				file.append(IDENT).append(a.a("")+retorno+a.a("")).append(r.getClass().getSimpleName()).append(a.a("")+parameters.toString()+a.a(""));
				file.append(IDENT+IDENT);
				
				/**
				 * Corpo da função
				 */
				
				if(r.getMetaData().getReturnType() != null){
					// This prefix and the part added after the call appear only for rules with a
					// return type, the latter using its simple class name.
					file.append(a.a(""));
				}
				
				file.append(a.a("")).append(Functions.stringToJava(r.getRuleName())).append(a.a(""));
				
				if(rParameters.length() >0)
					file.append(rParameters);
						
				file.append(a.a(""));
				
				if(r.getMetaData().getReturnType() != null){
					file.append(a.a("")+r.getMetaData().getReturnType().getClazz().getSimpleName()).append(a.a(""));
				}
				
				/**
				 * Fim - Função java gerada com sucesso.
				 */
				
				file.append(a.a(""));
				file.append(IDENT).append(a.a(""));
				
			}
			
			
		}
		
		file.append(a.a(""));
		
		// export writes to and getListOfWebServices reads from this same subdirectory; mkdirs
		// creates it on first export.
		String dirname = WFRConfig.dir()+File.separatorChar + a.a("") + File.separatorChar;

		new File(dirname).mkdirs();

		String fullPathFileName = dirname+ className + a.a("");
		
		Functions.saveBytesToFile(file.toString().getBytes(Settings.CHARSET), fullPathFileName);
		
	}
	
	public static class WebServiceDefinition{
		
		public String file = "";
		public List<String> operations;
		public String name = "";
		public WebServiceDefinition(){
			operations = new ArrayList<>();
		}
		
	}
	
	public static List<WebServiceDefinition> getListOfWebServices(){
		List<WebServiceDefinition> ret = new ArrayList<>();
		File f = new File(WFRConfig.dir()+File.separatorChar + a.a("") + File.separatorChar);
		File[] files = f.listFiles();
		// listFiles gives null when the directory does not exist yet, and then an empty list is
		// returned.
		if(files != null){
			for(File file : files){

				if(!file.isDirectory() && file.getName().endsWith(a.a(""))){
					WebServiceDefinition ws = new WebServiceDefinition();
					
					String fileName = file.getName().replace(a.a(""), "");
					WFREFile wfreFile = null;
					// A failed lookup is ignored and the name falls back to the file name without
					// its suffix.
					try { wfreFile = WFRLoader.getWFREFile(fileName); } catch (Exception e) { }
					if(wfreFile != null){
						ws.name = wfreFile.getName();
					}else{
						ws.name = file.getName().replace(a.a(""), "");
					}
					
					ws.file = file.getName();
					StringBuffer s = Functions.getFileContent(file.getAbsolutePath());
					Matcher m = methodPattern.matcher(s);
					// Each match adds its first capture group as one operation, in file order.
					while(m.find()){
						ws.operations.add(m.group(1));
					}	
					ret.add(ws);
				}
				
			}		
		}
		
		return ret;
		
	}
	
	public WebServiceExporter(WFRSystem sys, DBConnection db){
		system = sys;
		this.db = db;
	}
	
	public static void main(String[] args) throws Exception{
		System.out.println(a.a(""));
		// The context is set first because getListOfWebServices resolves its directory through
		// WFRConfig.dir().
		WFRConfig.setContext(a.a(""));
		getListOfWebServices();
	}
	
	
}
