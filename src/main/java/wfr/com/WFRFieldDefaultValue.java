package wfr.com;

import java.io.Serializable;

/**
 * This class is used to store temporary field name, field value
 * 
 *
 */
public class WFRFieldDefaultValue implements Serializable {
	
	private static final long serialVersionUID = -7307930508243479967L;
	private String fieldName;
	private Object fieldValue;
	
	/**
	 * Set the field's name
	 */
	public void setFieldName(String n) {
		this.fieldName = n;
	}
	
	/**
	 * Get the field's name
	 */
	public String getFieldName() {
		return this.fieldName;
	}
	
	/**
	 * Set field value
	 * @param value object
	 */
	public void setFieldValue(Object value) {
		this.fieldValue = value;
	}
	
	/**
	 * Get field value
	 */
	public Object getFieldValue() {
		return this.fieldValue;
	}

}
