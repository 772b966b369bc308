/*
 * Serializable category node holding a code, a description and a link to a parent category,
 * forming a tree of categories.
 */
package wfr.rules;

import java.io.Serializable;

public class FlowMethodCategory implements Serializable {
	
	private static final long serialVersionUID = -2692991514629464699L;

	private Long code;
	
	private String description;
	
	/**
	 * Refers upward only; parents hold no list of children.
	 */
	private FlowMethodCategory parent;

	
	public void setCode(Long code) {
		this.code = code;
	}
	public Long getCode() {
		return code;
	}
	
	
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	
	
	public void setParent(FlowMethodCategory parent) {
		this.parent = parent;
	}
	public FlowMethodCategory getParent() {
		return parent;
	}
	
	
}
