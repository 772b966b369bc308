package wfr.web;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;

/**
 * Fabrica de Actions.
 */
public class ActionFactory {
  /**  Mapa de action */
  private static final Map<String, Class<?>> actions = new ConcurrentHashMap<String, Class<?>>();

  private ActionFactory() {
    super();
  }

  /**
   * Obtem action utilizando o nome informado em um parametro da requisicao.
   *
   * @param request
   * @param response
   * @param servletContext 
   *
   * @return Action encontrada
   *
   * @throws Exception
   */
  public static final Action getAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
    return getAction(request, response, servletContext, request.getParameter(a.a("")));
  }

  /**
   * Metodo de acesso a action.
   *
   * @param request
   * @param response
   * @param servletContext
   * @param actionName
   *
   * @return ActionClass
   *
   * @throws Exception
   */
  public static final Action getAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, String actionName) throws Exception {
    if (actionName != null && actionName.trim().length() > 0) {
      Constructor constructor = ((Class<?>) getActionClass(actionName.trim())).getConstructor(new Class[] {HttpServletRequest.class, HttpServletResponse.class, ServletContext.class});
      return (Action) Action.class.cast(constructor.newInstance(new Object[] {request, response, servletContext}));
    } else {
      throw new WFRException(ExceptionMessage.ERROR_UNSPECIFIED_ACTION);
    }
  }

  /**
   * Carrega a classe de action com o nome informado. Executado apenas na
   * primeira vez que a action eh requisitada. Efetua cache da classe lida/carregada.
   *  
   * @param actionName nome da action.
   *  
   * @return Classe de action.
   * 
   * @throws Exception No caso de nao conseguir carregar a classe.
   */
  private static Class<?> getActionClass(String actionName) throws Exception {
	  actionName = actionName.trim();
	  // Prepara nome da classe da action, colocando primeira letra maiuscula do nome.
	  actionName = actionName.substring(0, 1).toUpperCase() + actionName.substring(1) + a.a("");
	  // Pecorre o cache de classes.
	  Class<?> actionClass = (Class<?>) actions.get(actionName);
	  // Classe nao incluida no cache.
	  if (actionClass == null) {
		  // Carrega, mapeia e armazena classe no cache
		  actionClass = Class.forName(a.a("") + actionName);
		  synchronized (actions) {
			  if (((Class<?>) actions.get(actionName)) == null) {
				  actions.put(actionName, actionClass);
			  }
		  }
	  }
	  return actionClass;
  }

}
