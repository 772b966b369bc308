/*
 * Collects AutoTest entries in a TreeMap keyed by their key, so they come out sorted and a later
 * entry with the same key replaces the earlier one.
 */
package wfr.web.test;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class AutoTestResult implements Serializable {
	private static final long serialVersionUID = 7807509564978422268L;

	private final Map<String, AutoTest> result = new TreeMap<>();

	/**
	 * @return the result
	 */
	public Map<String, AutoTest> getResult() {
		return result;
	}
	
	public void put(AutoTest test) {
		result.put(test.getKey(), test);
	}
}
