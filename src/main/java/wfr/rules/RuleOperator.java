package wfr.rules;

/**
 * Operador SQL usado pelos compiladores de regras: escrito entre os operandos
 * (ex.: a AND b).
 */
public class RuleOperator {

	private String operator;

	public RuleOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * Indica se o operador é escrito como função, antes dos operandos entre
	 * parênteses (ex.: SUM(a)).
	 */
	public boolean isFunction() {
		return false;
	}

	@Override
	public String toString() {
		return operator;
	}
}
