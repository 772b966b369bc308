/*
 * Serializable holder for one scheduled job's id, rule name and parameter list, filled through its
 * setters; FlowJobController builds one for each row its query returns.
 */
package wfr.com;

import java.io.Serializable;
import java.util.List;

public class Job implements Serializable {

	private static final long serialVersionUID = 3914775896044682611L;
	private Long id;
	private String ruleName;
	private List<String> parameters;

	public void setId(Long id) {
		this.id = id;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleName() {
		return ruleName;
	}

	public List<String> getParameters() {
		return parameters;
	}

	public Long getId() {
		return id;
	}
}
