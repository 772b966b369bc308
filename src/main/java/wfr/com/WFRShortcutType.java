package wfr.com;

import unnamed.a;

/**
 * Tipo de um atalho: link do sistema, formulário ou relatório. A função é a que abre o atalho no cliente.
 */
public enum WFRShortcutType {
	SISTEMA(a.a("")), FORM(a.a("")), RELATORIO(a.a(""));

	private final String function;

	private WFRShortcutType(String function) {
		this.function = function;
	}

	public String getFunction() {
		return function;
	}
}
