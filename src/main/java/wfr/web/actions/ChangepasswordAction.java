package wfr.web.actions;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRAction;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.web.Action;

public class ChangepasswordAction extends Action
{
  private static final long serialVersionUID = -1657962906516006954L;
  private static final Logger logger = Logger.getLogger(ChangepasswordAction.class);
  
  protected void execute() throws Exception
  {
    String old_password = getParameter(a.a(""));
    String password = getParameter(a.a(""));
    String password_confirmation = getParameter(a.a(""));

    if (old_password.trim().length() == 0)
    {
      throw new WFRException(ExceptionMessage.ERROR_REQUIRED_FIELD, new ExceptionMessage[] { ExceptionMessage.LABEL_CURRENT_PASSWORD });
    }

    if (password.trim().length() == 0)
    {
      throw new WFRException(ExceptionMessage.ERROR_REQUIRED_FIELD, new ExceptionMessage[] { ExceptionMessage.LABEL_NEW_PASSWORD });
    }

    if (password_confirmation.trim().length() == 0)
    {
      throw new WFRException(ExceptionMessage.ERROR_REQUIRED_FIELD, new ExceptionMessage[] { ExceptionMessage.LABEL_CONFIRM_NEW_PASSWORD });
    }

    if (password_confirmation.compareTo(password) != 0)
    {
      throw new WFRException(ExceptionMessage.ERROR_FIELDS_COMPARISON_DONT_CONFER, new ExceptionMessage[] { ExceptionMessage.LABEL_NEW_PASSWORD, ExceptionMessage.LABEL_CONFIRM_NEW_PASSWORD });
    }

    if (old_password.compareTo(htmlInterface.getPassword()) != 0)
    {
      throw new WFRException(ExceptionMessage.ERROR_INCORRECT_FIELD, new ExceptionMessage[] { ExceptionMessage.LABEL_CURRENT_PASSWORD });
    }
    
    List actions = system.getActions(a.a(""));

    if (actions != null && actions.size() > 0)
    {
      WFRAction action = (WFRAction)actions.get(0);
      String script = action.getParam(a.a(""));

      try
      {
        WFRRuleClient rc = new WFRRuleClient(system, data, out, request);
        WFRFormData formData = new WFRFormData();
        WFRRule rule = system.getRuleManager().getRuleClass(script, rc, data.connection(), formData, htmlInterface.isDevelopmentMode());
        
        data.connection().startTransactionIfNecessary();
        
        rule.execute(VariantPool.get(old_password), VariantPool.get(password)).getLong().intValue();

        data.connection().commitTransaction();

        htmlInterface.setPassword(password);
      }
      catch (Exception exception)
      {
        logger.error(htmlInterface.getUser(), system.getCode(), a.a("") + script + a.a(""), exception);
        
        try
        {
          if (data != null)
          {
            data.connection().rollbackTransaction();
          }
        }
        catch (Exception ex2)
        {
          logger.error(htmlInterface.getUser(), system.getCode(), a.a("") + script + a.a(""), ex2);
        }
        
        throw exception;
      }
    }
    else
    {
      PreparedStatement preparedstatement = null;
      
      try
      {
        preparedstatement = data.connection().getConnection().prepareStatement(a.a(""));
        
        preparedstatement.setString(1, Functions.MD5AsString(String.valueOf(htmlInterface.getAcessUser().getCode()) + password));
        preparedstatement.setInt(2, htmlInterface.getAcessUser().getCode());
        preparedstatement.executeUpdate();
        
        data.connection().commit();
      }
      finally
      {
        DBConnection.close(preparedstatement);
      }
      
      htmlInterface.setPassword(password);
      
      if (htmlInterface.getAcessUser().getLoginType() != '\u0001')
      {
        try
        {
          preparedstatement = data.connection().getConnection().prepareStatement(a.a(""));
          preparedstatement.setDate(1, new Date(new java.util.Date().getTime()));
          preparedstatement.setInt(2, htmlInterface.getAcessUser().getCode());
          preparedstatement.executeUpdate();

          data.connection().commit();
        }
        catch (Exception exception)
        {
          throw exception;
        }
        finally
        {
          DBConnection.close(preparedstatement);
        }
      }

      String script = a.a("") + system.getCode() + a.a("") + htmlInterface.getUser();
      StringBuffer html = new StringBuffer();

      html.append(a.a(""));
      html.append(a.a("")).append(Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_ALTERED_PASSWORD))).append(a.a(""));
      html.append(a.a(""));
      html.append(a.a(""));
      html.append(a.a(""));
      html.append(a.a(""));
      html.append(a.a("")).append(script.toString()).append(a.a(""));
      html.append(a.a(""));
      html.append(a.a(""));
      html.append(a.a(""));

      out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
      out.println("");
      out.println(a.a(""));
      out.println(html.toString());
      out.println(a.a(""));
      out.println("");
    }
  }

  public ChangepasswordAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext);
  }
}
