/*
 * Runs a rule from the command line. main prints a banner and shows help when any argument equals
 * the help flag; otherwise it hands all arguments to RuleCommandLineExecutor, whose constructor
 * loads, validates and connects before run executes the rule. On any failure it reads the locale
 * and log setting from the arguments, prints a localized or plain message to standard error, and
 * rethrows only when logging is on.
 */
package wfr.rules;

import java.util.Locale;

import unnamed.a;

import wfr.exceptions.WebrunException;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Classe responsável pela interpretação dos dados de requisição para a execução
 * de regras via linha de comando.
 */
public class RuleCommandLine
{

  private static String help()
  {
    // Appends each a.a result in order and returns the joined text that the help option prints.
    StringBuilder sb = new StringBuilder();
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    sb.append(a.a(""));
    return sb.toString();
  }

  
  public static void main(String[] args) throws Exception
  {
    
    System.out.println(a.a(""));
    
    // Help wins over every other argument: a match anywhere prints the help text and returns
    // before any executor is built.
    for (String arg : args)
    {
      if (a.a("").equalsIgnoreCase(arg))
      {
        System.out.println(help());
        return;
      }
    }
    
    RuleCommandLineExecutor executor = null;
    try
    {
      executor = new RuleCommandLineExecutor(args);
      executor.run();
    }
    catch (Exception e)
    {
      // The arguments are parsed again here because the executor may have failed inside its
      // constructor, before it could expose its own settings.
      String locale = null;
      boolean showLog = false;
      for (String arg : args)
      {
        int index = arg.indexOf("");
        String key = arg.substring(0, index);
        String value = arg.substring(index + 1, arg.length());
        
        if (a.a("").equals(key) && value.trim().length() > 0)
          locale = value;
        else if (a.a("").equals(key) && value.trim().length() > 0)
          showLog = Functions.stringToBoolean(value);
      }
      
      if (locale == null || (locale.trim().length() == 0))
        locale = Locale.US.toString();
      
      // When the executor was built, its debug flag replaces the value parsed from the arguments.
      // If the constructor threw, executor is still null and the parsed value is used.
      if (executor != null)
      {
        showLog = executor.debug();
      }
      handleException(e, locale);
      // With logging off, the exception ends here once the message is printed. With logging on,
      // the original exception propagates out of main.
      if(showLog) throw e;
    }
    
  }
  
  private static void handleException(Exception e, String locale)
  {
    String message = null;
    
    // A WebrunException text is resolved through the resources of the chosen locale. Any other
    // exception prints getMessage, which may be null.
    if (e instanceof WebrunException)
    {
      if (locale == null)
        locale = Locale.US.toString();
      message = ((WebrunException) e).getShowMessage(Resources.getInstance(null, locale));
    }
    else
    {
      message = e.getMessage();
    }
    System.err.println(message);
    
  }
}
