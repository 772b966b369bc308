package wfr.rules;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleStopException;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.JS;

/**
 * Esta classe é utilizada nas regras para enviar comandos JavaScript
 * que manipulam o layout no cliente.
 */
public class WFRRuleClient {
	
	private HttpServletRequest request;

	/** Sistema */
	private WFRSystem sys;
	
	/** Escritor de saida */
	private PrintWriter out;
	
	private WFRData data;
	
	public WFRData getData() {
		return data;
	}

	public HttpServletRequest getRequest() {
		if(request != null) {
			return request;
		} else {
			return HTMLInterface.CURRENT_REQUEST.get();
		}
	}
	
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
	
	public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out) {
		this.sys = sys;
		this.data = data;
		setPrintWriter(out);
	}
	
	public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out, HttpServletRequest request) {
		this.sys = sys;
		this.data = data;
		setRequest(request);
		setPrintWriter(out);
	}
	
	/**
	 * Define o escritor de saida para o cliente
	 */
	public void setPrintWriter(PrintWriter out) {
		//Escritor de saida
		this.out = out;
		
		if(this.out == null) {
			this.out = new PrintWriter(new StringWriter());
		}
		
		includeJS(a.a(""));
		includeJS(a.a(""));
	}
	
	/**
	 * Faz o include de um arquivo JavaScript
	 */
	public void includeJS(String jsFile) {
		if(out != null && !(out instanceof InnerPrintWriter)) {
			out.println(a.a("") + JS.getPath(jsFile) + a.a(""));
		}
	}
	
	/**
	 * Retorna o sistema
	 */
	public WFRSystem getSystem() {
		return sys;
	}
	
	/** 
	 * Retorna o escritor de saida
	 */
	public PrintWriter getPrintWriter() {
		return out;
	}
	
	/**
	 * Define um atributo na sessão da requisição.
	 */
	public void setAttribute(String field, Object val) {
		getRequest().getSession().setAttribute(field, val);
	}

	/**
	 * Remove um atributo da sessão da requisição.
	 */
	public void removeAttribute(String field) {
		getRequest().getSession().removeAttribute(field);
	}
	
	/**
	 * Retorna um atributo da sessão da requisição.
	 */
	public Object getAttribute(String field) {
		return getRequest().getSession().getAttribute(field);
	}
	
	/**
	 * Retorna um atributo enviado através da requisição
	 */
	public Object getRequestAttribute(String name) {
		return getRequest().getAttribute(name);
	}

	/**
	 * Retorna o prefixo dos comandos; vazio quando a saída é um InnerPrintWriter.
	 */
	public String parent() {
		if(!(out instanceof InnerPrintWriter)) {
			return a.a("");
		} else {
			return "";
		}
	}

	/**
	 * Executa um comando JavaScript personalizado
	 */
	public void command(String command) {
		if(!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
		
		out.println(a.a("") + command + 
				a.a(""));

		if(!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
	}
	
	/**
	 * Causa o aumento do buffer para depois executar comandos JavaScript
	 */
	private void increaseBuffer() {
		if(!(out instanceof InnerPrintWriter)) {
			out.print(a.a(""));
			for(int i=0;i<500;i++) {
				out.print(a.a(""));
			}
			out.println(a.a(""));
		}
	}
	
	/**
	 * Executa uma chamada para JavaScript
	 */
	public void executeJavascript(String js, WFRRule rule) {
		if(!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
		
		increaseBuffer();

		out.println(a.a(""));
		out.println(a.a(""));
		
		//Passa as variaveis para o JavaScript
		for(int i=0;i < rule.getVariableNames().length;i++) {
			if(js.contains(a.a("") + rule.getVariableNames()[i] + a.a("")) || js.contains(a.a("") + rule.getVariableNames()[i] + a.a(""))) {
				out.println(a.a("") + rule.getVariableNames()[i] + a.a("") + rule.getCurrentVariables()[i].toJS() + a.a(""));
			}
		}
		
		//Passa os inputs para o JavaScript
		for(int i=0;i < rule.getInputNames().length;i++) {
			if(js.contains(a.a("") + rule.getInputNames()[i] + a.a("")) || js.contains(a.a("") + rule.getInputNames()[i] + a.a(""))) {
				out.println(a.a("") + rule.getInputNames()[i] + a.a("") + rule.getCurrentInputs()[i].toJS() + a.a(""));
			}
		}
		
		out.println(a.a("") + Functions.stringToJs(js) + a.a(""));

		if(!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
	}

	/**
	 * Executa uma chamada para JavaScript
	 */
	public void executeJavascript(String js) {
		increaseBuffer();
		command(js);
	}	
	
	/**
	 * Executa uma função em JavaScript sob o cliente. 
	 * @param ruleCode código da regra
	 */
	public void callJSRule(String ruleCode, WFRFormData data, Variant... vals) {
		
		StringBuilder str = new StringBuilder();
		str.append(parent());
		str.append(a.a(""));
		str.append(ruleCode);
		str.append(a.a(""));
		str.append(sys.getCode());
		str.append(a.a(""));
		if(data!=null && data.getForm() != null) {
			str.append(data.getForm().getCode());
		} else {
			str.append(a.a(""));
		}
		if(vals != null && vals.length > 0) {
			str.append(a.a(""));
			for(int i=0;i<vals.length;i++) {
				if(i>0) str.append(a.a(""));
				str.append(vals[i].toJS());
			}
			str.append(a.a(""));
		} else {
			str.append(a.a(""));
		}
		str.append(a.a(""));
		
		increaseBuffer();
		command(str.toString());
		out.flush();
	}
	
	public void callJSRule(String ruleCode, WFRFormData data, List<Variant> vals) {
		Variant array[] = new Variant[vals.size()];
		callJSRule(ruleCode, data, vals.toArray(array));
	}	
	
	/**
	 * Define o modo de edição de um formulário previamente aberto
	 */
	public void setEditMode() {
		increaseBuffer();
		command(parent() + a.a(""));

		out.flush();
	}
	
	/**
	 * Define o modo de inserção de um formulário previamente aberto
	 */
	public void setInsertMode() {
		increaseBuffer();
		command(parent() + a.a(""));

		out.flush();
	}
	
	/**
	 * Define o modo normal de um formulário previamente aberto
	 */
	public void setNormalMode() {
		increaseBuffer();
		command(parent() + a.a(""));
		out.flush();
	}
	
	/**
	 * Define o modo design de um formulário previamente aberto
	 */
	public void setDesignMode() {
		increaseBuffer();
		command(parent() + a.a(""));

		out.flush();
	}	

	/**
	 * Abre um formulário
	 */
	public void openForm(WFRForm form) {
		openForm(form,0);
	}	
	
	/**
	 * Abre um formulário. O código informado não é utilizado.
	 */
	public void openForm(WFRForm form, int code) {
		openFilteredForm(form, "");
	}	
	
	/**
	 * Abre um formulário
	 */
	public void openFilteredForm(WFRForm form, String filters) {
		openFilteredForm(form, filters,-1);
	}	
	
	/**
	 * Abre um formulário
	 */
	public void openFilteredForm(WFRForm form, String filters, int code) {
		increaseBuffer();
		command(parent() + HTMLForm.getFormOpenCommand(form, filters.toString(), code));
		out.flush();
	}
	
	/**
	 * Exibe uma mensagem de alerta na tela
	 */
	public void alertMessage(String message) {
		increaseBuffer();
		command(a.a("") + Functions.stringToJs(message) + a.a(""));
		out.flush();
	}
	
	/**
	 * Exibe uma mensagem de advertencia na tela
	 */
	public void showWarning(String message) {
		increaseBuffer();
		command(parent() + a.a("") + Functions.stringToJs(message) + a.a(""));
		out.flush();
	}
	
	/**
	 * Atualiza um componente
	 */
	public void refreshComponent(String component) {
		increaseBuffer();
		command(parent() + a.a("") + component + a.a(""));
		out.flush();
	}
	
	/**
	 * Exibe uma mensagem de erro na tela
	 */
	public void showError(String errorMessage) {
		increaseBuffer();
		command(parent() + Functions.getInteractionErrorMessage(errorMessage));
		out.flush();
	}
	
	/**
	 * Para a execução da regra lançando WFRRuleStopException com a mensagem informada
	 */
	public void stopRuleExecution(String mensagem) throws WFRRuleStopException {
		throw new WFRRuleStopException(ExceptionMessage.ERROR_RULE_EXECUTION_FAILED,mensagem);
	}
	
	/**
	 * Define a posição de um componente
	 */
	public void setPosition(String component,Long x, Long y) {
		increaseBuffer();
		command(a.a("") + parent() + a.a("") + component + a.a(""));
		command(a.a("") + x + a.a(""));
		command(a.a("") + y + a.a(""));
		out.flush();
	}
	
	/**
	 * Ativa ou desativa um componente.
	 */
	public void setEnabled(String component,boolean isEnabled) {
		increaseBuffer();
		command(parent() + a.a("") + component + a.a("") + isEnabled + a.a(""));

		out.flush();
	}
	
	/**
	 * Define a altura de um componente
	 */
	public void setHeight(String component,Long height) {
		increaseBuffer();
		command(parent() + a.a("") + component + a.a("") + height + a.a(""));

		out.flush();
	}
	
	/**
	 * Define a largura de um componente
	 */
	public void setWidth(String component,Long width) {
		increaseBuffer();
		command(parent() + a.a("") + component + a.a("") + width + a.a(""));

		out.flush();
	}
	
	/**
	 * Define a visibilidade de um componente
	 */
	public void setVisible(String component, boolean visible) {
		increaseBuffer();
		command(parent() + a.a("") + component + a.a("") + visible + a.a(""));
		out.flush();
	}
	
	/**
	 * Define a cor de um componente
	 */
	public void setColor(String component, String html) {
		increaseBuffer();
		command(parent() + a.a("") + component + a.a("") + html + a.a(""));
		out.flush();
	}
	
	/**
	 * Define a cor de fundo de um componente
	 */
	public void setBGColor(String component, String html) {
		increaseBuffer();
		command(parent() + a.a("") + component + a.a("") + html + a.a(""));
		out.flush();
	}
	
	/**
	 * Inicializa a barra de progesso
	 */
	public void showProgressBar(String mensagem) {
		increaseBuffer();
		Random r = new Random();
		command(parent() + a.a("") + parent() + a.a("") + sys.getCode() + a.a("") + r.nextInt(100000) + a.a("") + Functions.stringToJs(mensagem) + a.a(""));
		command(parent() + a.a("") + parent() + a.a(""));
		out.flush();
	}
	
	/**
	 * Atualiza a barra de progesso
	 */
	public void incProgressBar(double vl) {
		increaseBuffer();
		command(parent() + a.a("") + Math.round(vl) + a.a(""));
		out.flush();
	}
	
	/**
	 * Atualiza a barra de progesso
	 */
	public void setTextProgressBar(String str) {
		increaseBuffer();
		command(parent() + a.a("") + Functions.stringToJs(str) + a.a(""));
		out.flush();
	}
	
	/**
	 * Fecha a barra de progesso
	 */
	public void closeProgressBar() {
		increaseBuffer();
		command(parent() + a.a(""));
		command(parent() + a.a(""));
		out.flush();
	}
	
	/**
	 * Exibe ou remove a <b>TAB</b> no formulário ativo. A alteração é feita via JavaScript.
	 * @param tab código da <b>TAB</b>
	 * @param exibe exibe caso true, remove caso false
	 */
	public void showTab(String tab, boolean exibe) {
		increaseBuffer();
		command(parent() + a.a("") + tab + a.a("") + exibe + a.a(""));
		out.flush();
	}

	/**
	 * Define uma <b>TAB</b> para ser aberta.
	 * @param cdTab código da <b>TAB</b>
	 */
	public void openTab(String cdTab) {
		increaseBuffer();
		command(parent() + a.a("") + cdTab + a.a(""));
		out.flush();
	}
	
	/**
	 * Define o campo que deve receber o foco
	 */
	public void setFocus(String fieldCode) {
		increaseBuffer();
		command(parent() + a.a("") + fieldCode + a.a(""));
		out.flush();
	}

}
