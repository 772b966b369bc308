package wfr.com;

import java.io.Serializable;

/**
 * A field identified only by its code; equality compares codes.
 */
public class WFRTabableField implements Serializable {
	private static final long serialVersionUID = 190827379733714152L;
	private String codigo;
	
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	
	public String getCodigo() {
		return this.codigo;
	}
	
	public boolean equals(Object obj) {
		// Two fields are equal when they are the same reference, when both codes are null, or when
		// the codes are equal; nothing else is compared.
		boolean isEquals = this == obj;
		
		if (!isEquals && obj != null && obj instanceof WFRTabableField) {
			WFRTabableField tabable = (WFRTabableField) obj;
			isEquals = getCodigo() == tabable.getCodigo();
			if (!isEquals && getCodigo() != null) {
				isEquals = getCodigo().equals(tabable.getCodigo());
			}
		}
		
		return isEquals;
	}

}
