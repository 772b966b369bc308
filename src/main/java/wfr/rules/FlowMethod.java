/*
 * Serializable holder for one flow method: its code, name, parameter names, type, category,
 * summary, compatibility, variant return, call name, and three source texts (database, Java and
 * JavaScript). It has no logic; each setter stores the given value as is and each getter returns
 * it, with no validation or copying.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.List;

public class FlowMethod implements Serializable {
	
	/**
	 * A fixed id keeps earlier serialized instances readable; changing it makes them fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 2956791296062691057L;
	
	private String bdSource;
	private String description;
	/**
	 * Code and type are boxed, so null is a possible value.
	 */
	private Long code;
	private String name;
	/**
	 * Holds whatever list the caller passed, by reference.
	 */
	private List<String> params;
	private Integer type;
	private String summary;
	private String variantReturn;
	private String compatibility;
	/**
	 * Links the method into the FlowMethodCategory hierarchy.
	 */
	private FlowMethodCategory category;
	private String javaSource;
	private String javascriptSource;
	private String callName;

	
	public void setBdSource(String bdSource) {
		this.bdSource = bdSource;
	}
	public String getBdSource() {
		return bdSource;
	}
	
	
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	
	
	public void setCode(Long code) {
		this.code = code;
	}
	public Long getCode() {
		return code;
	}
	
	
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	
	
	/**
	 * The caller's list is kept, not copied, so later changes to it show through getParams().
	 */
	public void setParams(List<String> params) {
		this.params = params;
	}
	public List<String> getParams() {
		return params;
	}
	
	
	public void setType(Integer type) {
		this.type = type;
	}
	public Integer getType() {
		return type;
	}
	
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getSummary() {
		return summary;
	}
	
	
	public void setVariantReturn(String variantReturn) {
		this.variantReturn = variantReturn;
	}
	public String getVariantReturn() {
		return variantReturn;
	}
	
	
	public void setCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}
	public String getCompatibility() {
		return compatibility;
	}
	
	
	public void setCategory(FlowMethodCategory category) {
		this.category = category;
	}
	public FlowMethodCategory getCategory() {
		return category;
	}
	
	
	public void setJavaSource(String javaSource) {
		this.javaSource = javaSource;
	}
	public String getJavaSource(){
		return javaSource;
	}
	
	public void setJavascriptSource(String javascriptSource){
		this.javascriptSource = javascriptSource;
	}
	public String getJavascriptSource(){
		return javascriptSource;
	}
	
	public void setCallName(String callName){
		this.callName = callName;
	}
	public String getCallName(){
		return this.callName;
	}
}
