package wfr.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * 
 * Classe mae para todas as classes de action.
 * 
 */
public abstract class Action implements Serializable {

	private static final long serialVersionUID = -5230064406637868652L;

	/*
	 * Valores para o tipo de metodo requisitado, se pode ser : post, get ou
	 * qualquer um.
	 */
	/**
	 * Constante para metodo POST.
	 */
	public static final int POST_METHOD = 1;

	/**
	 * Constante para metodo GET.
	 */
	public static final int GET_METHOD = 2;

	/**
	 * Valor padrao para o metodo, depende se isto e post ou get.
	 */
	protected int methodType = GET_METHOD;

	/* Valores para o tipo de saida da Action */

	/**
	 * Constante para imprimir atraves do PrintWriter.
	 */
	public static final int PRINT_WRITER = 0;

	/**
	 * Constante para imprimir atraves de um outputstream padrao.
	 */
	public static final int OUTPUT_STREAM = 1;

	/**
	 * Define qual saida padrao no metodo doAction() print ou BinaryWriter.
	 */
	protected int outputType = PRINT_WRITER;

	/**
	 * Define se a action e cacheavel pelo browser.
	 */
	protected boolean isCacheable = true;

	/**
	 * Define se esta action exige a autorizao.
	 */
	protected boolean requiresAuthentication = false;

	/**
	 * Variavel do objeto out da requisio
	 */
	protected PrintWriter out;

	/**
	 * Variavel para o OutputStream da resposta do servidor.
	 */
	protected OutputStream outputStream;

	/**
	 * Variavel para o PrintWritter
	 */
	protected boolean isInnerPrintWriter = false;

	public boolean isRequiresAuthentication() {
		return requiresAuthentication;
	}

	public void setOut(PrintWriter out) {
		this.out = out;
	}

	protected boolean requiresManagerUser = false;

	/**
	 * Objeto respons
	 */
	protected HttpServletResponse response;
	protected HttpServletRequest request;
	protected ServletContext servletContext;

	/**
	 * Formulario em que a action foi chamada
	 */
	protected String form;

	/**
	 * WFRSystem com o qual estara trabalhando
	 */
	protected WFRSystem system;

	/**
	 * objeto de Dados
	 */
	protected WFRData data;

	/**
	 * Objeto de Recursos
	 */
	protected Resources resources;

	/**
	 * Habilita a exibio do tempo de execuo em milisegundos ao final da
	 * action.
	 */
	protected boolean showLoadTime = true;

	public ServletContext getServletContext() {
		return servletContext;
	}

	protected boolean allowsExternalAccess = false;

	protected boolean checkFormAuthorization = false;

	protected boolean checkRuleAuthorization = false;

	protected boolean checkReportAuthorization = false;

	public void setCheckFormAuthorization(boolean value) {
		this.checkFormAuthorization = value;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	protected void searchURLMethodType() {
		String r = getParameter(a.a(""));
		if (r.trim().length() > 0) {
			methodType = Integer.parseInt(r.trim());
		}
	}

	protected boolean isPostMethod() {
		return (methodType == POST_METHOD);
	}

	public void setAllowsExternalAccess(boolean value) {
		allowsExternalAccess = value;
	}

	public void setRequiresManagerUser(boolean requiresManagerUser) {
		this.requiresManagerUser = requiresManagerUser;
	}

	protected String getParameter(String param) {
		String ret = Functions.fromISOtoBASE(request.getParameter(param));
		return (ret == null ? "" : ret);
	}

	protected boolean getBooleanParameter(String param) {
		return Functions.stringToBoolean(getParameter(param));
	}

	public boolean isCheckReportAuthorization() {
		return checkReportAuthorization;
	}

	public WFRSystem getSystem() {
		return system;
	}

	protected float getFloatParameter(String param) {
		float ret = 0;
		String aux = getParameter(param);
		if ((aux != null) && (aux.trim().length() != 0))
			ret = Float.parseFloat(aux.trim());
		else
			ret = 0;
		return ret;
	}

	public void setOutputStream(OutputStream stream) {
		this.outputStream = stream;
	}

	/**
	 * Recarrega a pagina pai (aberta antes), passando como parametros, a pagina
	 * acessada atraves de um redirect, que neste caso, e a pagina logo acima,
	 * que foi chamada em um p-ups ou form.
	 * 
	 * @param out
	 */
	protected void reloadParent(PrintWriter out) {
		out.println("");
		out.println(a.a(""));
		out
				.println(a.a(""));
		out
				.println(a.a(""));
		out.println("");
	}

	/**
	 * Metodo que pode ser sobrescrito, quando houver necessidade de se
	 * fazer algum processamento antes da execucao.
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	protected void beforeExecute() throws Exception {

	}

	/**
	 * Obtem o tipo de saida configurado para Action
	 * 
	 * @return Tipo de saida da action
	 */
	public int getOutputType() {
		return outputType;
	}

	public void setCheckRuleAuthorization(boolean value) {
		this.checkRuleAuthorization = value;
	}

	public boolean isAllowsExternalAccess() {
		return allowsExternalAccess;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public boolean isInnerPrintWriter() {
		return isInnerPrintWriter;
	}

	public boolean isCacheable() {
		return isCacheable;
	}

	public void setCheckReportAuthorization(boolean checkReportAuthorization) {
		this.checkReportAuthorization = checkReportAuthorization;
	}

	/**
	 * Define qual o formulario que chamou a Action
	 * 
	 * @param form
	 */
	public void setForm(String form) {
		this.form = form;
	}

	/**
	 * Faz com que a action permita acesso anonimo.
	 * 
	 * @throws Exception
	 */
	protected void allowsAnonymousAccess() throws Exception {
		if (this.session.getMaxInactiveInterval() != htmlInterface.getSessionTime()) {
			this.session.setMaxInactiveInterval(htmlInterface.getSessionTime());
		}
		htmlInterface.connect();
		request.setAttribute(a.a(""), true);
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		this(request, response, servletContext, true);
	}

	public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
			boolean allowNewInterface) throws Exception {
		this.request = request;
		this.response = response;
		this.session = request.getSession();
		this.servletContext = servletContext;
		this.form = getParameter(a.a(""));
		// Este parametro podera conter um valor, indicando a conexao de
		// banco de dados com qual
		// se desejar trabalhar.
		this.dataConnection = getParameter(a.a(""));
		String WFRHtmlInterface = getParameter(a.a(""));

		this.htmlInterface = (HTMLInterface) request.getSession().getAttribute(a.a("") + WFRHtmlInterface);

		if (this.htmlInterface == null) {
			if (allowNewInterface) {
				htmlInterface = HTMLInterface.getInstance(request);
				htmlInterface.setRemoteAddress(request.getRemoteAddr());
				htmlInterface.setRemoteHost(request.getRemoteHost());
			} else
				throw new WFRException(ExceptionMessage.ERROR_SYSTEM_NOT_LOADED);
		}
		if (htmlInterface.getSystem().isClosed()) {
			request.getSession().removeAttribute(a.a("") + WFRHtmlInterface);
			throw new WFRException(ExceptionMessage.INFO_SYSTEM_RELOADED_TRY_AGAIN);
		}
		request.setAttribute(a.a(""), this.htmlInterface);
		this.system = this.htmlInterface.getSystem();
		this.data = this.htmlInterface.getData();
		this.resources = this.htmlInterface.getResources();
		/*
		 * verifica o tipo de metodo passado pela form para esta action
		 */
		if (request.getMethod().equals(a.a("")))
			this.methodType = Action.POST_METHOD;

	}

	/*
	 * metodo abstrato para operao da action pode ser sobrescrito em toda a
	 * extenso que extender esta classe.
	 */
	protected abstract void execute() throws Exception;

	public HttpSession getSession() {
		return this.session;
	}

	/**
	 * Redireciona a resposta para o endereco informado.
	 */
	protected void sendRedirect(String address) throws IOException {
		response.sendRedirect(address);
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	protected void reloadParentOpener(PrintWriter out) {
		this.reloadParentOpener(out, true);
	}

	/**
	 * Recarrega a pagina pai (aberta antes), passando como parametros, a pagina
	 * da indexacao. Caso a action tenha sido chamada de um filtro (index
	 * falling)
	 * 
	 * @param out
	 * @param executeInnerAction :
	 *            indica se o outer ira chamar apos ou nao
	 */
	protected void reloadParentOpener(PrintWriter out, boolean executeInnerAction) {
		out.println("");
		out.println(a.a(""));
		out
				.println(a.a(""));
		if (executeInnerAction)
			out
					.println(a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	/*
	 * Variaveis globais que serao usadas no contexto global desta action e suas
	 * filhas.
	 */

	/**
	 * Objeto sesso http respons.
	 */
	protected HttpSession session;

	/**
	 * Codigo do dados connection a ser usado antes de executar a action
	 */
	protected String dataConnection;

	/**
	 * Interface para fundaes de recursos relacionada parece uma action.
	 */
	protected HTMLInterface htmlInterface;

	/**
	 * Encaminha a chamada para a URL passada
	 * 
	 * @param url
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void forward(String url) throws ServletException, IOException {
		request.getRequestDispatcher(url).forward(request, response);
	}

	/**
	 * Obtem o estado configurado para a propriedade checkRuleAuthorization.
	 * 
	 * @return Estado configurado para a propriedade checkRuleAuthorization
	 */
	public boolean isCheckRuleAuthorization() {
		return checkRuleAuthorization;
	}

	/**
	 * Configura al usa InnerPrintWriter, 
	 * nesse modo a action executada do
	 * interior do DispatchWrapper usa um PrintWriter interno que proteja a stream superior 
	 * de fechamento.
	 * 
	 * @param value Indica simplesmente a mudana o privada
	 *            boolean isInnerPrintWriter: false
	 */
	public void setInnerPrintWriter(boolean value) {
		this.isInnerPrintWriter = value;
	}

	private void _beforeExecute() throws Exception {
		defineOutput();
		defineCache();
		checkAuthentication();
		checkAuthorization();
		checkManagerUser();
	}

	
	/**
	 * Permite definir qual  o objeto data que e esta sendo utilizado, seta variavel global, podendo ser sobrescrito.
	 * 
	 * @param data
	 */
	public void setData(WFRData data) {
		this.data = data;
	}

	/**
	 * Define a configuracao de saida padrao da action para ser um PrintWriter
	 * ou um OutputStream, baseada no tipo de saida; para outros tipos nada e
	 * definido.
	 * 
	 * @see wfr.web.Action#setOutputType(int)
	 * @see wfr.web.Action#getOutputType()
	 */
	protected void defineOutput() throws Exception {
		switch (outputType) {

		case OUTPUT_STREAM:
			outputStream = response.getOutputStream();
			break;

		case PRINT_WRITER:
			if (isInnerPrintWriter) {
				out = new InnerPrintWriter(response.getWriter());
			} else {
				out = response.getWriter();
			}
			break;
		}

	}

	public void setOutputType(int outputType) {
		this.outputType = outputType;
	}

	public void setShowLoadTime(boolean showLoadTime) {
		this.showLoadTime = showLoadTime;
	}

	public boolean isRequiresManagerUser() {
		return requiresManagerUser;
	}

	public PrintWriter getOut() {
		return out;
	}

	protected void checkManagerUser() throws WFRAccessDenied {
		if (requiresManagerUser)
			checkManager();

	}

	protected int getIntegerParameter(String param) {
		int ret = 0;
		String aux = getParameter(param);
		if ((aux != null) && (aux.trim().length() != 0))
			ret = Integer.parseInt(aux.trim());
		else
			ret = 0;
		return ret;
	}

	public int getMethodType() {
		return methodType;
	}

	protected String getTrimParameter(String param) {
		return getParameter(param).trim();
	}

	protected void checkAuthentication() throws Exception {
		if (requiresAuthentication) {
			htmlInterface.checkAccess(true);
		}
	}

	public void setRequiresAuthentication(boolean value) {
		this.requiresAuthentication = value;
	}

	protected void afterExecute() throws Exception {

	}

	public WFRData getData() {
		return this.data;
	}

	protected boolean isGetMethod() {
		boolean teste = false;
		if (getParameter(a.a("")) != null)
			teste = Boolean.parseBoolean(getParameter(a.a("")));

		return ((methodType == GET_METHOD) || teste);
	}

	protected void defineCache() {
		if (!isCacheable) {
			response.setHeader(a.a(""), a.a(""));
			response.setHeader(a.a(""), a.a(""));
			response.setDateHeader(a.a(""), 0);
		}
	}

	public HTMLInterface getHtmlInterface() {
		return htmlInterface;
	}

	/**
	 * @throws Exception
	 */
	public void doAction() throws Exception {
		beforeExecute();
		_beforeExecute();

		long tin = 0;
		if (showLoadTime)
			tin = System.currentTimeMillis();
		execute();

		if (showLoadTime && getOut() != null) {
			getOut().write(a.a("") + (System.currentTimeMillis() - tin)
					+ a.a(""));
		}
		afterExecute();
	}

	public void setMethodType(int methodType) {
		this.methodType = methodType;
	}

	protected double getDoubleParameter(String param) {
		double ret = 0;
		String aux = getParameter(param);
		if ((aux != null) && (aux.trim().length() != 0))
			ret = Double.parseDouble(aux.trim());
		else
			ret = 0.0;
		return ret;
	}

	public void setCacheable(boolean value) {
		this.isCacheable = value;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setHtmlInterface(HTMLInterface htmlInterface) {
		this.htmlInterface = htmlInterface;
	}

	public String getForm() {
		return form;
	}

	public boolean isShowLoadTime() {
		return showLoadTime;
	}

	public void setSystem(WFRSystem system) {
		this.system = system;
	}

	public boolean isCheckFormAuthorization() {
		return checkFormAuthorization;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	protected void checkManager() throws WFRAccessDenied {
		if (!htmlInterface.isManager())
			throw new WFRAccessDenied(ExceptionMessage.ERROR_LOG_LIKE_MANAGER);
	}

	protected void checkAuthorization() throws Exception {
		if ((htmlInterface.getData() == null)
				&& (system.getProperty(ComponentProperty.REQUER_AUTENTICACAO)
						.equalsIgnoreCase(a.a("")))) {
			htmlInterface.logonSys(out, a.a(""),
					a.a(""), null, request, response, false,
					false);
		}
		if (checkFormAuthorization) {
			int pos = form.indexOf('_');
			String s = form;
			if (pos != -1) {
				s = form.substring(0, pos);
			}
			htmlInterface.checkFormAuthorization(s);
		}
		if (checkRuleAuthorization) {
			String rule = getParameter(a.a(""));
			if (rule.length() == 0) {
				rule = getParameter(a.a(""));
			}
			if (rule.length() == 0) {
				rule = getParameter(a.a(""));
			}
			htmlInterface.checkRuleAuthorization(rule);
		}
		if (checkReportAuthorization) {
			htmlInterface.checkReportAuthorization(getParameter(a.a("")));
		}
		if (allowsExternalAccess && !htmlInterface.isAuthenticated()) {
			allowsAnonymousAccess();
		}
		data = htmlInterface.getData();
	}

}
