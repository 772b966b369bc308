package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;

/**
 * Tipos de valores das regras (Variant) e dos parâmetros/retorno declarados
 * nas regras (TYPE de PARAM e DECLARERETURN).
 */
public enum WFRRuleType {

	STRING(String.class, RulesConstants.LETRAS, RulesConstants.CAMPO,
			RulesConstants.COMPONENTE, RulesConstants.FORMULARIO),

	LONG(Long.class, RulesConstants.INTEIRO),

	DOUBLE(Double.class, RulesConstants.FRACIONADO, RulesConstants.NUMERO),

	DATE(Date.class, RulesConstants.DATA, RulesConstants.HORA),

	BOOLEAN(Boolean.class, RulesConstants.LOGICO),

	RESULTSET(ResultSet.class, RulesConstants.TABELA),

	OBJECT(Object.class),

	NULL(Object.class);

	private final Class<?> clazz;

	private final String[] names;

	private WFRRuleType(Class<?> clazz, String... names) {
		this.clazz = clazz;
		this.names = names;
	}

	/**
	 * Classe java dos valores deste tipo.
	 */
	public Class<?> getClazz() {
		return clazz;
	}

	/**
	 * Retorna o tipo correspondente ao nome de tipo de uma regra (ex.:
	 * Inteiro, Letras, Data). Nomes não listados são valores livres (OBJECT).
	 * 
	 * @param code
	 *            nome do tipo
	 * @return tipo
	 */
	public static WFRRuleType get(String code) {
		if (code == null || code.trim().length() == 0) {
			return NULL;
		}
		String name = RulesFunctions.reduceVariable(code, true);
		for (WFRRuleType type : values()) {
			for (String typeName : type.names) {
				if (typeName.equals(name)) {
					return type;
				}
			}
		}
		return OBJECT;
	}
}
