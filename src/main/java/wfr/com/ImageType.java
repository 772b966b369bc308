package wfr.com;

/**
 * Modo de exibição da imagem de fundo de um formulário (propriedade EXIBICAO_IMAGEM_FUNDO).
 * O valor CSS diz a posição da imagem; STRETCH estica a imagem na área do formulário.
 */
public enum ImageType {
	STRETCH("100% 100%"), CENTER("center"), TILE("left top");

	private final String cssKey;

	private ImageType(String cssKey) {
		this.cssKey = cssKey;
	}

	public String getCssKey() {
		return cssKey;
	}

	public String getDescription() {
		return name();
	}

	public static ImageType getByDescription(String description) {
		for (ImageType type : values()) {
			if (type.getDescription().equalsIgnoreCase(description.trim())) {
				return type;
			}
		}
		return null;
	}
}
