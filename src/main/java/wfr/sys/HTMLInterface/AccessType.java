package wfr.sys.HTMLInterface;

/**
 * Modo de acesso de uma interface: normal, desenvolvimento ou edição de permissões (escolhido por um
 * administrador pelo nome do modo).
 */
public enum AccessType {
	NORMAL, DEVELOPMENT, PERMISSION;

	public static AccessType get(String access) {
		for (AccessType type : values()) {
			if (type.name().equalsIgnoreCase(access.trim())) {
				return type;
			}
		}
		return NORMAL;
	}
}
