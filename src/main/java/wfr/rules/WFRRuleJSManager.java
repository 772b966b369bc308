/*
 * Builds the client-side JavaScript file for one form's rules. process runs the
 * dependency-generating rule for the form inside a transaction. It then uses WFRRuleJSDependence
 * to load and hash the rules the form depends on and compiles functions only for rules that are
 * new or whose hash changed. If the target file under the jsRule directory does not exist, it
 * writes all cached functions there. When distinct JS support is off, the system's shared JS file
 * name is used instead.
 */
package wfr.rules;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRRuleJSManager {

   private WFRForm form;
   private static Logger logger = Logger.getLogger(WFRRuleJSManager.class);
   private static final String FILE_DIR = "jsRule";
   /**
    * Compiled rules keyed by code. Its values, in HashMap iteration order, make up the body of the
    * generated file.
    */
   private Map<Long, Rule> rulesMapByCodigo = new HashMap<Long, Rule>();
   /**
    * The same compiled rules keyed by reduced name. It is filled alongside rulesMapByCodigo.
    */
   private Map<String, Rule> rulesMapByNome = new HashMap<String, Rule>();
   public static final String RULE_DEP_NAME = "WFR - Gerar dependências";
   /**
    * Null until process sets it, which is what hasJsFile checks.
    */
   private String jsName;
   private WFRSystem sys;
   private WFRRuleJSCompiler ruleJSCompiler;

  /** Verifica se a função da regra deve ser gerada: a regra é nova ou seu hash difere
   *  do da regra já carregada.
   */
  private boolean generateFunction(Rule rule, Map<Long, Rule> rulesMap) {
    Rule ruleOld;
    boolean generate = false;
    // A new rule is added to the map here. For a changed hash the map still holds the old rule
    // until the caller replaces it.
    if ((ruleOld = rulesMap.get(rule.getCodigo())) == null) {
      rulesMap.put(rule.getCodigo(), rule); // Regra nova, adiciona no mapa.
      generate = true;
    } else { if (!ruleOld.getHash().equals(rule.getHash())) {generate = true;}}
    return generate;
 }


  /**
   * Creates the jsRule directory under WFRConfig.dir() if needed, then writes the code, encoded
   * with Settings.CHARSET, to jsFileName resolved against WFRConfig.dir(). jsFileName must
   * therefore already include the directory part.
   */
  private void saveFile(String jsCode, String jsFileName) throws IOException {
   File jsFileDir = new File(WFRConfig.dir() +
                             File.separator + FILE_DIR);
    if (!jsFileDir.exists()) { jsFileDir.mkdirs(); }
    byte[] jsCodeBuf = jsCode.getBytes(Settings.CHARSET);
    Functions.saveBytesToFile(jsCodeBuf, WFRConfig.dir() + File.separator +
                              jsFileName);
  }

 public String getRulesFunctionsName() {
   return this.sys.getFlowMethodsManager().getRulesFunctionsName();
 }

  public boolean hasJsFile() {
    return this.jsName != null;
  }

  public boolean isJSRule(String ruleName) throws Exception {
    return this.sys.getJSManager().isJSRule(ruleName);
  }

  public void process(DBConnection conn) throws Exception {
    if (this.sys.getJSManager().distinctJSSupport()) {
      try {
        // Executa a regra que gera as dependências
        WFRRule ruleDep = this.sys.getRuleManager().getRuleClass(RULE_DEP_NAME, new WFRRuleClient(sys, null, new PrintWriter(new StringWriter())), conn, new WFRFormData(), false);
        conn.startTransaction();
        // The form code is the rule's only argument. The rule runs in its own committed
        // transaction so its dependency data is stored before the dependency query reads it.
        ruleDep.start(new Variant(Integer.valueOf(this.form.getCode())));
        conn.commitTransaction();

        WFRRuleJSDependence ruleJSDep = new WFRRuleJSDependence(this.sys, this.form.getCode());
        ruleJSDep.process(conn);

        int jsHash = ruleJSDep.getHash();  // Hash das regras das quais o formulário depende.
        // Sem regras dependentes não gera o arquivo JS
        if (jsHash != 0) {
          String fileName = FILE_DIR + File.separator + ruleJSDep.getJSFileName();
          File fileRule = new File(WFRConfig.dir() + File.separator + fileName);
          // Carrega as regras do formulário e gera as funções das que são novas ou foram alteradas.
          List<Rule> listRules = ruleJSDep.getJSRules(conn);
          StringBuilder sbFunctions = new StringBuilder();
          sbFunctions.append(a.a(""));
          sbFunctions.append("\n");
          for (Iterator it = listRules.iterator(); it.hasNext(); ) {
            Rule rule = (Rule)it.next();
            // Rules whose hash did not change keep the function compiled in an earlier call. Only
            // new or changed rules are compiled again.
            if (generateFunction(rule, this.rulesMapByCodigo)) {
              String ruleCode = this.ruleJSCompiler.getJsFunction(rule);
              rule.setFunction(ruleCode);
              this.rulesMapByCodigo.put(rule.getCodigo(), rule);
              this.rulesMapByNome.put(rule.getNome(), rule);
            }
          }

          // The map is never cleared here, so rules cached by earlier calls on this instance are
          // written too.
          sbFunctions.append(getJsFunctions(rulesMapByCodigo));
          sbFunctions.append(a.a(""));
          logger.info("SYSTEM", this.sys.getCode(), a.a(""));
          // Backslashes that a Windows File.separator puts in the name are turned into forward
          // slashes.
          this.jsName = fileName.replace('\\', '/');
          // Only a missing file is written. An existing file is kept even when functions were
          // recompiled.
          if (!fileRule.exists()) {this.saveFile(sbFunctions.toString(), this.jsName); }
        }
      }
      catch(Exception e) {
        // Any error is logged and swallowed, so process returns normally and jsName may not be
        // set.
        conn.rollbackTransaction();
        logger.error("SYSTEM", this.sys.getCode(), e.getMessage(),  e);
      }
    }
    else {
      // Regras .JS não serão geradas; usa o arquivo JS do sistema.
      this.jsName = this.sys.getJSManager().getJsName();
    }
  }

  /**
   * Joins every cached rule's compiled function in map iteration order, which HashMap does not tie
   * to rule codes.
   */
  private String getJsFunctions(Map<Long, Rule> rulesMap) {
    StringBuilder sbFunctions = new StringBuilder();
    for (Iterator it = rulesMap.values().iterator(); it.hasNext(); ) {
      Rule rule = (Rule)it.next();
      sbFunctions.append(rule.getFunction());
    }
    return sbFunctions.toString();
  }

  public WFRRuleJSManager(WFRSystem sys, WFRForm form) throws Exception {
   this.sys = sys;
   this.form = form;
    ruleJSCompiler = new WFRRuleJSCompiler(sys);
  }

  /** Retorna o nome do javascript gerado
  * @return String
  */
  public String getJsName() {
    return this.jsName;
  }


}
