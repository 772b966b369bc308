package wfr.com;

/**
 * Tipos de ação de um componente. O código é o gravado no banco e tratado por HTMLAction;
 * a descrição é o nome usado nos XML de ações.
 */
public enum ActionType {
	UNKNOW(0), OPEN_WINDOW(1), STORED_PROCEDURE(2), CHANGE_VALUE(3), FUNCTION_4(4), FUNCTION_5(5),
	FUNCTION_6(6), FUNCTION_7(7), OPEN_REPORT(8), DIGITAL_CAPTURE(11), EXECUTE_RULE(12);

	private final int code;

	private ActionType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return name();
	}

	public static ActionType getByCode(int code) {
		for (ActionType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return UNKNOW;
	}

	public static ActionType getByDescription(String description) {
		for (ActionType type : values()) {
			if (type.getDescription().equalsIgnoreCase(description)) {
				return type;
			}
		}
		return UNKNOW;
	}
}
