package wfr.web.test;

import java.io.Serializable;

import wfr.util.Functions;

/**
 * Beans that store a key and a value of autotest checking
 */
public class AutoTest implements Serializable {
	private String key;
	private boolean error;
	private String obs;
	private static final long serialVersionUID = 7807509564978422268L;
	private String value;

	/**
	 * @return the value
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * @param key
	 */
	public AutoTest(String key) {
		this.key = key;
	}

	public String getKey() {
		return this.key;
	}

	public void setError(boolean b) {
		this.error = b;
	}

	public String getObs() {
		return Functions.stringToJs(this.obs);
	}

	/**
	 * @param obs the obs to set
	 */
	public void setObs(String obs) {
		this.obs = obs;
	}

	/**
	 * @param key
	 * @param obs
	 */
	public AutoTest(String key, String obs) {
		this(key);
		this.obs = obs;
	}

	public boolean equals(Object o) {
		if (o!=null && o instanceof AutoTest) {
			AutoTest b = (AutoTest)o;
			if (this.key == null) {
				return b.getKey()==null;
			}
			else if (b.getKey()==null) {
				return false;
			}
			else {
				return this.key.hashCode() == b.getKey().hashCode();
			}
		}
		return false;
	}

	public boolean isError() {
		return this.error;
	}

	/**
	 * @param s the value to set
	 */
	public void setValue(String s) {
		this.value = s;
	}

}
