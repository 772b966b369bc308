package wfr.rules;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

public class WFRRuleManager {

	private Map<String,Rule> rules = new HashMap<>();
	private String fileDir;
	private HashMap<String,String> javaFunctions;
	private String filePackage;
	private RulesClassLoader rulesClassLoader;
	private static Logger logger = Logger.getLogger(WFRRuleManager.class);
	private static final String wfrRuleName = "";

	private WebServiceImporter wsImporter;

//	Mapa das regras em execução (ativas)
	private Map<Integer,WFRRule> runningRules = new HashMap<>();
	private WFRSystem sys;

	public synchronized Map<Integer,WFRRule> getRunningRules(){
		return runningRules;
	}

	/**
	 * Remove todas as regras do appcode atual
	 *  exemplo: spx_apm1prom.
	 */
	public void removeRules(){
		File dir = new File(fileDir);
		if(dir.exists()){
                        
                        File files[] = dir.listFiles(new WFRSystemRulesFilenameFilter(sys));
                        for(File f : files){
                            f.delete();
                        }
                        
		}

	}
	
        public String createFromXML(DBConnection db,Element ruleNode) throws Exception{
            
            String rNomeOriginal,rHash,rDescricao,rXML;
            rNomeOriginal = ((Element) XPath.newInstance(a.a("")).selectSingleNode(ruleNode)).getTextTrim();
            rHash = ((Element) XPath.newInstance(a.a("")).selectSingleNode(ruleNode)).getTextTrim();
            rDescricao =  ((Element) XPath.newInstance(a.a("")).selectSingleNode(ruleNode)).getTextTrim();
            rXML =  Functions.getStringFromBase64( ((Element) XPath.newInstance(a.a("")).selectSingleNode(ruleNode)).getText() );
            
            Rule rule = new Rule();
            rule.setNomeOriginal(rNomeOriginal);
            rule.setHash(rHash);
            rule.setDescricao(rDescricao);
            
            String name = RulesFunctions.reduceVariable(rule.getNomeOriginal());
            rule.setNome(name);
            
            Document dom = Functions.parseXMLString(rXML, null, false);
            
            rule.setRoot(dom.getRootElement());
            
            WFRRuleCompilerAb c = getRuleCompilerInstance(db,true);
            c.getFunction(rule, filePackage, "");

            String path = fileDir + rule.getNome() + a.a("");
            rule.setPath(path);

            if(!this.rulesClassLoader.classFileExists(filePackage 
                                    + a.a("") + rule.getNome(), rule.getHash())){
                    Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), path);
                    this.rulesClassLoader.compile(path, rule.getNomeOriginal(), rule.getHash());    
            }
            
            cleanRule(rule);

            rules.put(rNomeOriginal, rule);
        
            return path;
        }
        
//	Construtor
//	Prepara o diretório dos fontes das regras e o pacote das classes geradas.
	public WFRRuleManager(WFRSystem sys) throws Exception{
		this.wsImporter = new WebServiceImporter();
		rulesClassLoader = new RulesClassLoader();
		javaFunctions = new HashMap<>();
                String subDir = a.a("") + sys.getCode().toLowerCase() + a.a("");
		fileDir = Functions.rulesSourceFolder() + subDir;
		filePackage = a.a("") + sys.getCode().toLowerCase() + a.a("");
		this.sys = sys;
	}

	/**
	 * Pega uma regra através do nome, compila e retorna uma instancia da mesma.
	 * @param name
	 * @param sraServer
	 * @param db
	 * @param wfrRules
	 * @param isServerSide
	 * @return
	 * @throws Exception
	 */
	public WFRRule getRuleClass(String name,WFRRuleClient sraServer,DBConnection db, WFRFormData wfrRules,boolean isServerSide) throws Exception{

		if(this.sys.isReloadable()){

			if(rules.containsKey(name)){
				/**
				 * Se o sistema for reloadable então só iremos reizar o create()
				 * quando a nossa aplicação estiver em modo de desenvolvimento.
				 * Ao rodar em produção não temos a necessidade de recompilar as
				 * regras para cada requisição.
				 */
				if(isServerSide){
					create(db, name,true,isServerSide,true);
				}
			}else{

			/**
			 * Se a regra não existe na nossa lista de regras então iremos
			 * forçar o create() para realizar o pré compilação.
			 */

				create(db, name, false, isServerSide,true);
			}

			WFRRule function = this.getCompiledRuleClass(name, sraServer, db, wfrRules);
			
//			Ajusta o modo de desenvolvimento da regra
			function.setDevelopmentMode(isServerSide);

			return function;

		}else{
			return this.getRuleInstance(name,db, sraServer, wfrRules);
		}
		
	}
	
	/**
	 * Retorna a regra em execução com o ID informado.
	 * @param id
	 * @return
	 * @throws Exception
	 */

	public synchronized WFRRule getRunningRule(int id) throws Exception{
		if(!runningRules.containsKey(id)){
			throw new WFRException(ExceptionMessage.ERROR_STOPPED_RULE_EXECUTION);
		}else{
			return runningRules.get(id);	
		}
		
	}
	
	/**
	 * Função responsavel por retornar a instancia da classe de compilação.
	 * @param db
	 * @param isServerSide
	 * @return
	 * @throws Exception
	 */
	private WFRRuleCompilerAb getRuleCompilerInstance(DBConnection db, boolean isServerSide) throws Exception{

		Class<?> cl = null;
		try{
			cl =  Class.forName("" + db.getDriverName());
		}catch(ClassNotFoundException e){
			cl = Class.forName("");
		}

		Constructor c = cl.getConstructor(new Class[]{WFRSystem.class,boolean.class});

		return WFRRuleCompilerAb.class.cast(c.newInstance(new Object[]{this.sys,isServerSide}));
	}

	/**
	 * Retorna uma instancia java baseada no SQL informado. Irá a todo momento
	 * criar novas regras visto que a mesma não é "reutilizável" então é contra
	 * indicado seu uso em um loop.
	 * @param sql
	 * @param db
	 * @param sraServer
	 * @param wfrRules
	 * @return
	 * @throws Exception
	 */
	public WFRRule getJavaFunction(String sql,DBConnection db, WFRRuleClient sraServer, WFRFormData wfrRules) throws Exception{
		String name = "";
		
		if(!javaFunctions.containsKey(sql)){
			name = a.a("")+ Math.abs(sql.hashCode());
			StringBuilder java = getRuleCompilerInstance(db,false).compileJavaFunction(sql, filePackage, name,"");
			Functions.saveBytesToFile(java.toString().getBytes(Settings.CHARSET), fileDir + name + a.a(""));
			Functions.compileFile(fileDir + name + a.a(""),a.a(""));
			javaFunctions.put(sql, filePackage + a.a("") + name);
		}
		
		WFRRule rule = (WFRRule)WFRRule.class.cast(WebrunClassLoader.forName(javaFunctions.get(sql)).newInstance());

		rule.create(this,db, sraServer, wfrRules);

		return rule;
	}
	
	private WFRRule getRuleInstance(String name,DBConnection db, WFRRuleClient sraServer, WFRFormData wfrRules) throws Exception{
		
		
		Class<?> cl = WebrunClassLoader.forName(filePackage + a.a("") + RulesFunctions.reduceVariable(name));

		Constructor c = cl.getConstructor(new Class[]{WFRRuleManager.class,DBConnection.class,WFRRuleClient.class,WFRFormData.class});
		WFRRule rule = WFRRule.class.cast(c.newInstance(new Object[]{this,db,sraServer,wfrRules}));

		rule.create(this, db, sraServer, wfrRules);
	
		rule.setRuleName(name);
		
		return rule;


	}

	/**
	 * Adiciona uma regra à lista de regras em execução para permitir
	 * parar sua execução futuramente de forma assincrona.
	 * @param r
	 */
	public synchronized void addRunningRule(WFRRule r){
		runningRules.put(r.getRID(), r);
	}

	/**
	 * Esta função é responsável por gerar o código fonte de uma regra certa
	 * @param db
	 * @param name
	 * @throws Exception
	 */
	public String createSourceFile(DBConnection db,String name)throws Exception{
		
        return create(db,name,false,true,false);
        
        }
	
	public WFRRule getCompiledRuleClass(String name,WFRRuleClient sraServer,DBConnection db,WFRFormData wfrRules) throws Exception{
		
		Rule r = rules.get(name);

		Class<?> cl = this.rulesClassLoader.loadClass(filePackage + a.a("") + r.getNome(), r.getHash());
		
		if(cl == null) {
			throw new WFRException(ExceptionMessage.ERROR_RULE_CLASS_NOT_FOUND,  a.a("") + sys.getCode().toLowerCase() + a.a("") + r.getNome());
		}
	
		WFRRule rule = WFRRule.class.cast(cl.newInstance());
		rule.create(this, db, sraServer, wfrRules);
		
		/**
		 * Introduzindo o nome da regra em tempo de execução, pois caso contrário
		 * observamos que o processo de geração de código fonte, está alterando o
		 * nome original da regra.
		 */

		rule.setRuleName(name);
		
		return rule;
	
	}
	
	public WebServiceImporter getWebServiceImporter(){
		return wsImporter;
	}
	
	public WFRSystem getSys(){
		return sys;
	}
	
	public synchronized void removeRunningRule(WFRRule rule){
		runningRules.remove(rule.getRID());
	}
	
	/**
	 * cria a descrição e o fonte da regra, compilando-a quando solicitado.
	 * @param db
	 * @param name
	 * @param compile
	 * @param debug
	 * @param compileIfServerSide
	 * @return
	 * @throws Exception
	 */
	private String create(DBConnection db,String name,boolean compile,boolean debug,boolean compileIfServerSide) throws Exception{
                
		PreparedStatement pst = null;
		ResultSet rs = null;
		String path = null;
		
		try{
			StringBuilder sql = new StringBuilder();
			
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));
			
			pst = db.getPreparedStatement(sql.toString());
			pst.setString(1, name);
			
			rs = pst.executeQuery();
			
			if(rs.next()){
				String rNomeOriginal,rHash,rDescricao,rXML;
				
				rNomeOriginal = rs.getString(a.a(""));
				rHash = rs.getString(a.a(""));
				rDescricao = rs.getString(a.a(""));
				rXML = "";
				
				int xmlColumn = rs.findColumn(a.a(""));
				switch(rs.getMetaData().getColumnType(xmlColumn)){
					case Types.LONGVARBINARY:
					case Types.VARBINARY:
					case Types.BINARY:
					case Types.BLOB:
						// Conteúdo binário pode estar compactado com GZip
						byte[] bytes = rs.getBytes(xmlColumn);
						if(Functions.isGZipCompressed(bytes)){
							rXML = Functions.uncompressing(bytes);
						}else{
							rXML = new String(rs.getBytes(xmlColumn), Settings.CHARSET);
						}
						break;
					default:
						rXML = rs.getString(xmlColumn);
						break;
				}
				
				Rule rule = new Rule();
				rule.setNomeOriginal(rNomeOriginal);
				rule.setHash(rHash);
				rule.setDescricao(rDescricao);
               
                if(compile){
                    Rule r = rules.get(name);
                    if(r != null && r.getHash().equals(rule.getHash())){
                            return null;
                    }
                }	
				String _name = RulesFunctions.reduceVariable(rule.getNomeOriginal());
				rule.setNome(_name);
				
				InputSource source = new InputSource();
				source.setCharacterStream(new StringReader(rXML.trim()));
					
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document dom = builder.build(source);
				
				rule.setRoot(dom.getRootElement());
				
				WFRRuleCompilerAb c = getRuleCompilerInstance(db,debug);
				c.getFunction(rule, filePackage, "");
				
				path = fileDir + rule.getNome() + a.a("");
				rule.setPath(path);
				
				/**
				 * Realizando a mesma verifiação do getRuleClass() para poder criar
				 * regras diretamente do banco de dados.
				 */

				if(compileIfServerSide){
					
					if(!this.rulesClassLoader.classFileExists(filePackage + a.a("") + rule.getNome(), rule.getHash())){
						Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), path);
						this.rulesClassLoader.compile(path, rule.getNomeOriginal(), rule.getHash());	
					}
					
					cleanRule(rule);
					rules.put(name, rule);
				}else{
					Functions.saveBytesToFile(rule.getFunction().getBytes(), path);
				}
				
	
			}else{
				if(rules.get(name) == null){
					throw new WFRRuleException(ExceptionMessage.ERROR_RULE_NOT_FOUND,name);
				}else{
					path = rules.get(name).getPath();
				}
				
			}
			
		}catch (SQLException e) {
			logger.error("", sys.getCode(),e.getMessage(),e);
		}finally{
			DBConnection.close(rs);
		}

		return path;
	}
	
/**
 * Dado um nome de variável pega a class relacionada à regra.
 * @param name
 * @return
 */
	public Class<?> getRuleClass(String name) {
		try {
			return WebrunClassLoader.forName(filePackage + a.a("") +  RulesFunctions.reduceVariable(name));
		} catch (Exception e) {
			return null;
		}

	}
	
	private void cleanRule(Rule rule){
		rule.setFunction(null);
		rule.setRoot(null);
	}

}
