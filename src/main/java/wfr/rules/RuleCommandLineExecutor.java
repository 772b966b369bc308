/*
 * Runs one rule once from command-line input. The constructor fills two case-insensitive maps from
 * the arguments and then from an optional XML document, checks that the required settings are
 * present, and connects to the system described by a settings file. run then logs on, loads the
 * rule, turns the collected parameters into typed inputs, executes the rule inside a transaction,
 * and writes the result to a file or to standard output. run depends on the system and maps that
 * the constructor prepares.
 */
package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Classe responsável pela execução da regra no modo de linha de comando.
 */
public class RuleCommandLineExecutor
{

  private Map<String, String> ruleParamsValues;
  private WFRData             data;
  private WFRSystem           system;
  private boolean             debug;

  /**
   * Keys are case-insensitive, so lookups succeed whatever case the user typed. ruleParamsValues
   * uses the same ordering for rule inputs.
   */
  private Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private String              locale;

  private void validate() throws Exception
  {

    boolean valid = true;

    String[] required = new String[] {
        a.a(""),
        a.a(""),
        a.a(""),
        a.a("")

    };

    StringBuilder sb = new StringBuilder();

    sb.append(a.a(""));
    for (String key : required)
    {
      // A key counts as missing when it is absent, null or blank. All missing keys are collected
      // so that one exception lists each of them on its own line; for example, two blank keys give
      // two lines.
      if (!values.containsKey(key) || values.get(key) == null || values.get(key).trim().length() == 0)
      {
        sb.append("\n").append(key);
        valid = false;
      }
    }

    if (!valid)
    {
      sb.append(a.a(""));
      sb.append(a.a(""));
      sb.append(a.a(""));
      sb.append(a.a(""));
      throw new Exception(sb.toString());
    }

  }

  private void loadFromArguments(String[] args) throws Exception
  {
    
    for (String arg : args)
    {
      int index = arg.indexOf("");
      String key = arg.substring(0, index);
      String value = arg.substring(index + 1, arg.length());
      // Arguments whose key starts with the prefix are settings. Every other key is passed to the
      // rule as an input parameter.
      if (key.startsWith(a.a("")))
      {
        values.put(key, value);
      }
      else
      {
        ruleParamsValues.put(key, value);
      }
    }
  }

  public void run() throws Exception
  {

    try
    {
      data = system.logon(values.get(a.a("")), values.get(a.a("")), null, true, a.a(""), a.a(""));

      WFRRuleClient wfrClient = new WFRRuleClient(system, data, new PrintWriter(new StringWriter()), null);

      WFRFormData form = new WFRFormData();
      WFRRule rule = system.getRuleManager().getRuleClass(values.get(a.a("")), wfrClient, data.connection(), form, false);

      Variant[] variants = null;

      // Inputs are matched by name against ruleParamsValues and typed by position from the rule
      // metadata. A missing parameter yields a Variant built from null, and a rule with no inputs
      // is executed with a null array.
      String[] inputs = rule.getInputNames();
      if(inputs != null && inputs.length > 0){
        variants = new Variant[inputs.length];
        for(int i =0; i < inputs.length; i++){
          String value = ruleParamsValues.get(inputs[i]);
          WFRRuleType inputType = rule.getMetaData().get(i);
          variants[i] = new Variant(inputType, value);
        }
      }
      
      
      Variant result = Variant.VARIANT_NULL;
      try
      {
        // The whole execution runs in one transaction: it commits on success, and on any exception
        // it rolls back and rethrows, so no partial changes are kept.
        data.connection().startTransaction();
        result = rule.execute(variants);
        data.connection().commitTransaction();
      }
      catch (Exception e)
      {
        data.connection().rollbackTransaction();
        throw e;
      }

      
      String output = values.get(a.a(""));
      if(output != null && output.trim().length() > 0){
        File file = new File(output);
        // Missing parent folders are created only for a new output file. An existing file is
        // overwritten with the result encoded in Settings.CHARSET.
        if(!file.exists()){
          File parent = file.getParentFile();
          if(parent != null){
            parent.mkdirs();
          }
        }
        FileOutputStream fos = null;
        try
        {
          fos = new FileOutputStream(file);
          fos.write(result.toString().getBytes(Settings.CHARSET));
        }
        finally
        {
          if(fos != null){
            fos.close();
          }
        }
      }else{
        System.out.print(result.toString());
      }
      
    }
    finally
    {
      // Closing runs even when loading or execution fails. data is still null if logon itself
      // threw.
      if (data != null)
        data.close();
    }

  }

  public boolean debug()
  {
    return debug;
  }

  public RuleCommandLineExecutor(String[] args) throws Exception
  {
    ruleParamsValues = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    // Order matters: load fills the maps, validate checks them, and connect reads the settings
    // file path and the log mode from them.
    load(args);
    validate();
    connect();
  }

  private void loadFromXML() throws Exception
  {

    // This runs after the arguments are loaded, so any key the XML sets replaces the value given
    // as an argument.
    if (values.containsKey(a.a("")))
    {
      String xml = values.get(a.a(""));
      Element root = Functions.parseXML(xml.trim(), null, false).getRootElement();
      // These four keys are written even when the child element is absent. In that case JDOM
      // returns null and the stored value becomes null, while login and password below change only
      // when their element exists.
      values.put(a.a(""), root.getChildTextTrim(a.a("")));
      values.put(a.a(""), root.getChildTextTrim(a.a("")));
      values.put(a.a(""), root.getChildTextTrim(a.a("")));
      values.put(a.a(""), root.getChildTextTrim(a.a("")));

      Element login = root.getChild(a.a(""));
      if (login != null)
      {
        values.put(a.a(""), login.getTextTrim());
      }

      Element password = root.getChild(a.a(""));
      if (password != null)
      {
        values.put(a.a(""), password.getTextTrim());
      }

      Element paramsNode = root.getChild(a.a(""));
      if (paramsNode != null)
      {
        List<Element> params = paramsNode.getChildren(a.a(""));

        for (Element element : params)
        {
          if (element == null)
            continue;

          // Entries without a name are skipped. A named entry with no value child is stored as
          // null.
          String name = element.getChildTextTrim(a.a(""));
          if (name == null || name.length() == 0)
            continue;

          String value = element.getChildTextTrim(a.a(""));
          ruleParamsValues.put(name, value);

        }

      }

    }

  }

  private void load(String[] args) throws Exception
  {
    loadFromArguments(args);
    loadFromXML();
  }

  public String getLocale()
  {
    return locale;
  }

  private void connect() throws Exception
  {
    File fileWFRE = new File(values.get(a.a("")));
    if (!fileWFRE.exists())
      throw new Exception(a.a("") + values.get(a.a("")) + a.a(""));

    String logMode = values.get(a.a(""));

    debug = Functions.stringToBoolean(logMode);

    // This sets a static flag, so the debug choice applies to all logging in the process and not
    // only to this executor.
    Logger.debugMode = debug;

    WFREFile wfre = new WFREFile(fileWFRE);

    wfre.setParameter(a.a(""), "");

    // The canonical path of this folder becomes the application context and the base of the class
    // and source folders.
    File mainFolder = new File(a.a(""));
    String absolutePath = mainFolder.getCanonicalPath();
    WFRConfig.setContext(absolutePath);
    Functions.setClassFolder(absolutePath + a.a(""));
    Functions.setSourceFolder(absolutePath + a.a(""));

    system = WFRSystem.getInstance(wfre);

  }
}
