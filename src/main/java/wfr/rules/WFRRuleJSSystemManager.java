/*
 * Builds the client-side JavaScript for a system's rules and keeps it in step with the database.
 * processRules runs first: it checks whether the system uses distinct JS files, loads the rule
 * name map that isJSRule reads, and calls compileRules only when distinct JS is off. compileRules
 * compares a hash over all client-rule hashes with the one kept from the last build. Only when
 * they differ does it read and parse the rules, have WFRRuleJSCompiler turn each into a function,
 * and write the joined script to disk. Separately, the static processI18NJs turns translation
 * property files into script files and records a reference per resource, which getI18NJs returns.
 */
package wfr.rules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Realiza o tratamento das regras escritas em javascript.
 */
public class WFRRuleJSSystemManager {

    /**
     * Hash of the last compiled rule set. It starts at -1, which Math.abs of an int hash never
     * returns, so the first compileRules call always builds the script.
     */
    private int hash = -1;
    
    private WFRSystem sys;
    
    /**
     * Rule names, both original and reduced, mapped to a column value; processRules replaces the
     * whole map. It starts empty, so isJSRule answers false for reloadable systems until
     * processRules has run.
     */
    private Map<String, String> rules = Collections.emptyMap();

    public static final String FILE_NAME = "";

    public static final int CLIENT_RULE = 1;

    private static Logger logger = Logger.getLogger(WFRRuleJSSystemManager.class);

    /**
     * Group 1 of a match against a property key becomes the constant name in the generated
     * translation script; keys that do not match are left out.
     */
    private static final Pattern JS_PATTERN = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);

    /**
     * Static and shared by every instance: processI18NJs fills it, keyed by the resource name
     * taken from the property file name, and getI18NJs reads it.
     */
    private static Map<String, String> i18nMap = new HashMap<String, String>();

    public static final String FILE_DIR = "";
    
    private boolean distinctJS = false;
    
    private WFRRuleJSCompiler ruleJSCompiler;
    
    private String jsName;
    
    /**
     * Returns true when the rule's code is not in previousRules yet, and stores it then, or when
     * the stored rule's hash differs. Because compileRules passes a fresh map, only a later row
     * repeating a code with the same hash returns false.
     */
    private boolean generateFunction(Rule newRule, Map<Long, Rule> previousRules) {
        Rule previousRule;
        boolean hashIsChanged = false;
        if ((previousRule = previousRules.get(newRule.getCodigo())) == null) {
            previousRules.put(newRule.getCodigo(), newRule);
            hashIsChanged = true;
        } else if (!previousRule.getHash().equals(newRule.getHash())) {
            hashIsChanged = true;
        }
        return hashIsChanged;
    }
    
    public static void processI18NJs() throws Exception {
        File pastaRegras = new File(Functions.classFolder() + File.separator + a.a(""));
        File[] files = pastaRegras.listFiles();
        if ((pastaRegras != null) && pastaRegras.exists() && pastaRegras.isDirectory()) {
            String diretorioDestino = WFRConfig.dir() + File.separator + a.a("");
            File arquivoJs;
            // The template is read line by line and joined with "\n" between lines, so the copy in
            // tmp has no trailing newline.
            if ((arquivoJs = new File(WFRConfig.dir() + File.separator + a.a(""))).exists()) {
                StringBuilder tmp = new StringBuilder();
                BufferedReader reader = new BufferedReader(new FileReader(arquivoJs));
                while (reader.ready()) {
                    tmp.append(reader.readLine());
                    if (reader.ready()) {
                        tmp.append("\n");
                    }
                }

                files = pastaRegras.listFiles();
                for (File file : files) {
                    if (file.getName().endsWith(a.a(""))) {
                        InputStream input = new FileInputStream(file);
                        Properties c = new Properties();
                        c.load(input);
                        // An empty property file produces no script and no i18nMap entry.
                        if (c.size() > 0) {
                            String resource = file.getName().replace(a.a(""), "").replace(a.a(""), "");
                            StringBuilder sb = new StringBuilder();
                            sb.append(a.a("") + resource + a.a(""));
                            Enumeration<Object> keys = c.keys();
                            while (keys.hasMoreElements()) {
                                String chave = (String) keys.nextElement();
                                Matcher matcher;
                                if ((matcher = JS_PATTERN.matcher(chave)).find()) {
                                    String nomeConstante = matcher.group(1);
                                    String valorTraducao = c.getProperty(chave);
                                    // The translated value is escaped for JavaScript first and
                                    // then has one more substring replaced before it is appended.
                                    String s = Functions.stringToJs(valorTraducao);
                                    s = s.replace(a.a(""), a.a(""));
                                    sb.append(a.a("")).append(nomeConstante).append(a.a("")).append(s).append(a.a(""));
                                }
                            }
                            // The constants built in sb are put into the template in place of a
                            // fixed marker.
                            String jsgerado = tmp.toString().replace(a.a(""), sb.toString());
                            File gerado = new File(diretorioDestino + File.separator + resource + a.a(""));
                            gerado.getParentFile().mkdirs();
                            // The stored reference ends with the absolute hash of the generated
                            // text, so a change in any translation gives a new reference.
                            i18nMap.put(resource, a.a("") + resource + a.a("") + a.a("") + Math.abs(jsgerado.hashCode()));
                            Functions.saveBytesToFile(jsgerado.getBytes(Settings.CHARSET), gerado);
                        }
                    }
                }

            }
        }
    }

    /**
     * Retorna a lista das regras cliente (javascript) cadastradas no banco de dados.
     * 
     * @param db
     *            conexao do banco de dados
     * @return {@link List}
     * @throws Exception
     *             em caso de erro durante a operacao
     */
    private List<Rule> getJSRules(DBConnection db) throws Exception {
        List<Rule> result = new ArrayList<Rule>();
        ResultSet rs = null;
        PreparedStatement pstm = null;
        String ruleKey = "";
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(a.a(""));
            sb.append(a.a(""));
            sb.append(a.a(""));

            // The single parameter is set to CLIENT_RULE, so only client rules are read.
            pstm = db.getPreparedStatement(sb.toString());
            pstm.setInt(1, CLIENT_RULE);
            rs = pstm.executeQuery();
            Rule rule;
            while (rs.next()) {
                rule = new Rule();
                rule.setCodigo(rs.getLong(a.a("")));

                ruleKey = rs.getString(a.a(""));

                rule.setNome(RulesFunctions.reduceVariable(ruleKey));
                rule.setNomeOriginal(ruleKey);

                rule.setDescricao(rs.getString(a.a("")));
                rule.setHash(rs.getString(a.a("")));
                int pos = rs.findColumn(a.a(""));
                String xmlString = null;
                int type = rs.getMetaData().getColumnType(pos);
                // Binary column types may hold gzip-compressed or plain bytes and are decoded to
                // text either way; any other column type is read directly as a string.
                switch (type) {
                case Types.BINARY:
                case Types.BLOB:
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                    byte[] bytesFromDB = rs.getBytes(pos);
                    if (!Functions.isGZipCompressed(bytesFromDB)) {
                        xmlString = new String(rs.getBytes(pos), Settings.CHARSET);
                    } else {
                        xmlString = Functions.uncompressing(bytesFromDB);
                    }
                    break;
                default:
                    xmlString = rs.getString(pos);
                    break;
                }
                // A rule with null or blank XML is still added to the result, only flagged, so one
                // bad row does not stop the rest.
                if ((xmlString == null) || (xmlString.trim().equals(""))) {
                    rule.setCompressedError(true);
                } else {

                    SAXBuilder builder = new SAXBuilder();
                    // Impede a resolucao de entidades e DTDs externos
                    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    Document document = builder.build(new StringReader(xmlString.trim()));
                    Element root = document.getRootElement();
                    rule.setRoot(root);
                }
                result.add(rule);
            }
        } catch (Exception e) {
            throw new WFRException(e, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, ruleKey);
        } finally {
            DBConnection.close(pstm);
            DBConnection.close(rs);
        }
        return result;
    }

    /**
     * Verifica se uma regra é javascript.
     * 
     * @param ruleName
     *            nome da regra
     * @return true, se for regra escrita em javascript, false, caso contrario
     */
    public boolean isJSRule(String ruleName) {
        // Reloadable systems look the name up in the map loaded by processRules, which has both
        // the original and reduced name; otherwise a name counts as JavaScript when the rule
        // manager has no class for it.
        if (sys.isReloadable()) {
            return rules.containsKey(ruleName);
        } 
        else {
            return sys.getRuleManager().getRuleClass(ruleName) == null;
        }
    }

    /**
     * Construtor
     * 
     * @param sys
     *            sistema
     * @throws Exception
     *             em caso de erro durante a operacao
     */
    public WFRRuleJSSystemManager(WFRSystem sys) throws Exception {
        super();
        this.sys = sys;
        ruleJSCompiler = new WFRRuleJSCompiler(this.sys);
    }

    /**
     * Retorna a referencia ao javascript de traducao gerado para o recurso informado.
     * 
     * @return {@link String}
     */
    public static String getI18NJs(String locale) {
        return i18nMap.get(locale);
    }

    /**
     * Retorna se o sistema passou a usar JS como um arquivo distinto.
     * 
     * @return true se passou a usar JS distinto, false caso contrario.
     */
    public boolean distinctJSSupport() {
        return distinctJS;
    }
    
    public void compileRules(DBConnection db) throws Exception {
        try {
            // The hash is recomputed on every call, but rules are only read and compiled when it
            // differs from the stored one.
            int newHash = getJSRulesHash(db);
            // jsName is set on every call, so getJsName uses it from then on even if nothing is
            // rebuilt.
            jsName = a.a("") + sys.getCode().toLowerCase() + a.a("") + "" + a.a("");
            if (newHash != hash) {
                List<Rule> rules;
                Map<String, Rule> rulesMap = new HashMap<String, Rule>();
                Map<Long, Rule> previousRules = new HashMap<Long, Rule>();
                StringBuilder result = new StringBuilder();
                result.append(a.a(""));
                result.append("\n");
                rules = getJSRules(db);

                /* Indexa as regras pelo nome */
                for (Rule rule : rules) {
                    rulesMap.put(rule.getNome(), rule);
                }
                for (Rule rule : rules) {
                    boolean changed = generateFunction(rule, previousRules);
                    if (changed) {
                        String js = ruleJSCompiler.getJsFunction(rule);
                        rule.setFunction(js);
                        previousRules.put(rule.getCodigo(), rule);
                        rulesMap.put(rule.getNome(), rule);
                    }
                }
                // Functions are joined in HashMap value order, which does not follow the query's
                // row order.
                result.append(getJsFunctions(previousRules));
                result.append(a.a(""));
                logger.info("", sys.getCode(), a.a(""));
                saveFile(result.toString(), jsName);
                // The hash is stored only after the file is saved, so a failure at any earlier
                // step leaves the old hash and the next call rebuilds.
                hash = newHash;
            }
        } catch (Exception e) {
            logger.error("", sys.getCode(), e.getMessage(), e);
            throw e;
        }
    }
    
    public String getJsName() {
        if (jsName != null) {
            // The rule set hash is appended so the returned name changes whenever the rules do;
            // before compileRules has run, the base name is built without it.
            return jsName + a.a("") + hash;
        } else {
            return a.a("") + sys.getCode().toLowerCase() + a.a("") + "" + a.a("");
        }
    }

    /**
     * Realiza o tratamento das regras escritas na linguagem javascript.
     * 
     * @param db
     *            conexao do banco de dados
     * @throws Exception
     *             em caso de erro
     */
    public synchronized void processRules(DBConnection db) throws Exception {
        ResultSet rs = null;
        try {
            // The first query's result set is only opened and closed; distinctJS becomes true only
            // if the second query returns a row, and any exception from either leaves it false.
            rs = db.getResultSet(a.a(""));
            DBConnection.close(rs);
            rs = db.getResultSet(a.a(""));
            if (rs.next()) {
                distinctJS = true;
            } else {
                distinctJS = false;
            }
        } catch (Exception e) {
            distinctJS = false;
        } finally {
            DBConnection.close(rs);
        }
        Map<String, String> ruleCache = new HashMap<String, String>();
        try {
            rs = db.getResultSet(a.a(""));
            while (rs.next()) {
                // Each row is stored under its name and its reduced name, so lookups work with
                // either form.
                ruleCache.put(rs.getString(a.a("")), rs.getString(a.a("")));
                ruleCache.put(RulesFunctions.reduceVariable(rs.getString(a.a(""))), rs.getString(a.a("")));
            }
            // The map is swapped in only after all rows have been read, so an exception keeps the
            // previous map in place.
            rules = ruleCache;
        } finally {
            DBConnection.close(rs);
        }
        if (!distinctJS) {
            compileRules(db);
        }
    }
    
    /**
     * Concatenates the function text compiled for each rule into one script body.
     */
    private String getJsFunctions(Map<Long, Rule> previousRules) {
        StringBuilder tmp = new StringBuilder();
        for (Rule rule : previousRules.values()) {
            tmp.append(rule.getFunction());
        }
        return tmp.toString();
    }

    private void saveFile(String js, String jsFileName) throws IOException {
        File folder;
        // The folder under the config directory, named with the system code, is created only when
        // it is missing; the script itself is written at the config directory joined with the
        // given file name.
        if (!(folder = new File(WFRConfig.dir() + File.separator + "" + File.separator + a.a("") + sys.getCode().toLowerCase())).exists()) {
            folder.mkdirs();
        }
        Functions.saveBytesToFile(js.getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator + jsFileName);
    }

    /**
     * Calcula o hash das regras cliente (javascript) cadastradas.
     * 
     * @param db
     *            conexao
     * @return hash das regras
     * @throws Exception
     *             em caso de erro durante a operacao
     */
    private int getJSRulesHash(DBConnection db) throws Exception {
        ResultSet rs = null;
        PreparedStatement pstm = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(a.a(""));
            sb.append(a.a(""));
            sb.append(a.a(""));

            pstm = db.getPreparedStatement(sb.toString());
            pstm.setInt(1, CLIENT_RULE);
            rs = pstm.executeQuery();
            String hash;
            StringBuilder sbHash = new StringBuilder();
            // Hashes of all client rules are joined in row order, so changing any rule's hash, or
            // adding or removing a rule, changes the string and usually its hashCode.
            while (rs.next()) {
                hash = rs.getString(a.a(""));
                sbHash.append(hash);
            }
            return Math.abs(sbHash.toString().hashCode());
        } catch (Exception e) {
            throw new WFRException(e, ExceptionMessage.ERROR_CATCH_HASH_CLIENT_RULES);
        } finally {
            DBConnection.close(pstm);
            DBConnection.close(rs);
        }
    }
}
