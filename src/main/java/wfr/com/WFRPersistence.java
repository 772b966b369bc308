/*
 * Key-value store persisted as an XStream XML file in the configuration directory, named from the
 * persistence code. The constructor creates the directory if needed and loads the saved map when
 * its file exists. Changes stay in memory until save writes the whole map back, closing the stream
 * even if writing fails.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import unnamed.a;

import wfr.util.WFRConfig;

public class WFRPersistence {

	private HashMap<Object, Object> map = new HashMap<Object, Object>();
	private XStream xstream = new XStream();
	private String code;

	public WFRPersistence(String persistenceCode) throws Exception {
		code = persistenceCode;
		String path = WFRConfig.configDir() + a.a("") + persistenceCode + a.a("");
		new File(WFRConfig.configDir() + a.a("")).mkdirs();
		File file = new File(path);
		// A missing file leaves the empty map from the field initialiser, so a new code starts
		// with no entries.
		if (file.exists())
			map = (HashMap<Object, Object>)xstream.fromXML(file);

	}

	public void setPersistence(Object key, Object value) {
		map.put(key, value);

	}

	public String getCode() {
		return code;
	}

	public Object getPersistence(Object key) {
		return map.get(key);
	}

	public void save() throws Exception {
		FileOutputStream out = new FileOutputStream(WFRConfig.configDir() + a.a("") + code + a.a(""));
		try {
			xstream.toXML(map, out);
		} finally {
			out.close();
		}
	}

}
