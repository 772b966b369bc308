package wfr.rules;

/**
 * Operador SQL escrito como função: nome seguido dos operandos entre
 * parênteses (ex.: NOT(a), SUM(a)).
 */
public class RuleFunctionOperator extends RuleOperator {

	public RuleFunctionOperator(String operator) {
		super(operator);
	}

	@Override
	public boolean isFunction() {
		return true;
	}
}
