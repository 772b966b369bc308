package wfr.com;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jdom.Element;

import wfr.util.Settings;

/**
 * Propriedades (nome/valor) de um sistema, formulário, componente ou ação, lidas do banco, de um XML ou de
 * um arquivo. Os metadados (getMetadata) descrevem as propriedades para a geração de código.
 */
public class WebrunProperties implements Serializable {
	private static final long serialVersionUID = 2301894723458903471L;

	private static final String PROPERTY = "PROPERTY";
	private static final String NAME = "NAME";

	private Map<String, Object> values = new LinkedHashMap<String, Object>();

	private WebrunProperties metadata;

	public Object get(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		Object value = values.get(key);
		return value != null ? value.toString() : null;
	}

	public String getString(String key, boolean emptyIfNull) {
		String value = getString(key);
		return value == null && emptyIfNull ? "" : value;
	}

	public int getInt(String key) {
		Object value = values.get(key);
		if (value == null || value.toString().trim().length() == 0) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.parseInt(value.toString().trim());
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public void put(String key, int value) {
		values.put(key, Integer.valueOf(value));
	}

	/**
	 * Guarda o valor texto da coluna de mesmo nome da chave.
	 */
	public void putRsString(String key, ResultSet rs) throws Exception {
		values.put(key, rs.getString(key));
	}

	/**
	 * Guarda o valor inteiro da coluna de mesmo nome da chave.
	 */
	public void putRsInt(String key, ResultSet rs) throws Exception {
		values.put(key, Integer.valueOf(rs.getInt(key)));
	}

	public void putAll(WebrunProperties props) {
		values.putAll(props.values);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Set<String> keySey() {
		return values.keySet();
	}

	public WebrunProperties getMetadata() {
		if (metadata == null) {
			metadata = new WebrunProperties();
		}
		return metadata;
	}

	/**
	 * Lê as propriedades de um arquivo no formato de java.util.Properties.
	 */
	public void load(String file) throws Exception {
		Properties props = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(file), Settings.CHARSET);
		try {
			props.load(reader);
		}
		finally {
			reader.close();
		}
		for (String key : props.stringPropertyNames()) {
			values.put(key, props.getProperty(key));
		}
	}

	/**
	 * Grava as propriedades num arquivo no formato de java.util.Properties.
	 */
	public void save(String file) throws Exception {
		Properties props = new Properties();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (entry.getValue() != null) {
				props.setProperty(entry.getKey(), entry.getValue().toString());
			}
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), Settings.CHARSET);
		try {
			props.store(writer, null);
		}
		finally {
			writer.close();
		}
	}

	/**
	 * Lê as propriedades dos filhos de um elemento, como generateXML os escreve: o nome no atributo NAME (ou o
	 * nome do elemento), o valor no texto.
	 */
	@SuppressWarnings("unchecked")
	public void load(Element element) throws Exception {
		for (Iterator<Element> it = ((List<Element>) element.getChildren()).iterator(); it.hasNext();) {
			Element child = it.next();
			String key = child.getAttributeValue(NAME);
			values.put(key != null ? key : child.getName(), child.getText());
		}
	}

	/**
	 * Escreve as propriedades como elementos XML, um por propriedade; com header, o cabeçalho XML antes.
	 */
	public String generateXML(boolean header) {
		StringBuilder xml = new StringBuilder();
		if (header) {
			xml.append("<?xml version=\"1.0\" encoding=\"").append(Settings.CHARSET).append("\"?>\n");
		}
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			xml.append('<').append(PROPERTY).append(' ').append(NAME).append("=\"").append(escape(entry.getKey()))
				.append("\">");
			if (entry.getValue() != null) {
				xml.append(escape(entry.getValue().toString()));
			}
			xml.append("</").append(PROPERTY).append(">\n");
		}
		return xml.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
