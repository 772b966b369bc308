package wfr.rules;

/**
 * Regras que uma ação pode executar: somente cliente (javascript), somente
 * servidor (java) ou ambas.
 */
public enum WFRAvailableRuleType {
	JS, JAVA, JAVA_AND_JS
}
