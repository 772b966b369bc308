/*
 * Stores each user's list of WFRTabableField objects as XML, one file per resource and key under
 * the configuration directory, and reads it back. Callers pass a map of lists already loaded; save
 * and remove update that map and then rewrite the whole file. The shared XStream refuses every
 * type except null, primitives, strings, ArrayList, LinkedList and the WFRTabableField hierarchy,
 * so a file naming any other class fails to load.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.util.Logger;
import wfr.util.WFRConfig;

public class WFRTabable implements Serializable {
	private static Logger logger = Logger.getLogger(WFRDefaultValue.class);
	private static final long serialVersionUID = -8996170888567444257L;
	
	private String user;
	private static final XStream stream = new XStream();
	static {
		stream.alias(a.a(""), ArrayList.class);
		stream.alias(a.a(""), WFRTabableField.class);
		// NONE clears all permissions first, so only the types allowed below can be read.
		stream.addPermission(NoTypePermission.NONE);
		stream.addPermission(NullPermission.NULL);
		stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		stream.allowTypes(new Class[] { ArrayList.class, LinkedList.class, String.class });
		stream.allowTypeHierarchy(WFRTabableField.class);
	}
	
	/**
	 * Creates the folder chain and an empty file when they are absent, then returns the file.
	 */
	private File getFile(String folder, String tabable) throws IOException {
		File file = new File(folder);
		if (!file.exists()) {
			file.mkdirs();
		}
		File saveFile = new File(file, tabable);
		if (!saveFile.exists()) {
			saveFile.createNewFile();
		}
		return saveFile;
	}

	private void updateXML(List<WFRTabableField> arrayList, String recurso, String key) throws IOException {
		FileWriter out = null;
		try {			
			// Deleting and recreating the file empties it before the whole list is written.
			File file = getFile(WFRConfig.configDir() + a.a("") + recurso + a.a("") + user, a.a("") + key + a.a(""));
			file.delete();
			file.createNewFile();
			out = new FileWriter(file);
			stream.toXML(arrayList, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void loadTabableFieldMap(List<WFRTabableField> tabable, String key, String recurso) throws IOException {
		FileReader in = null;
		try {
			File archivo = new File(WFRConfig.configDir() + a.a("") + recurso + a.a("") + user + a.a("") + key + a.a(""));
			if (archivo.exists()) {
				in = new FileReader(archivo);
				List<WFRTabableField> temp = (List<WFRTabableField>) stream.fromXML(in);
				for(WFRTabableField wf : temp) {
					tabable.add(wf);
				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	public WFRTabable(String user) {
		this.user = user;
	}
	
	public void removeTabableField(Map<String, List<WFRTabableField>> loaded, String recurso, String key, WFRTabableField saved) {
		try {
			List<WFRTabableField> tabables = loaded.get(key);
			// Removal uses WFRTabableField.equals, so the first element with the same code is
			// removed. The key must already be loaded, and IO errors are logged, not thrown.
			tabables.remove(saved);
			loaded.put(key, tabables);
			this.updateXML(tabables, recurso, key);
		} catch (IOException e) {
			logger.error("", recurso, e.getMessage(), e);
		}
	}
	
	public void saveTabableField(Map<String, List<WFRTabableField>> loaded, String recurso, String key, WFRTabableField saved) {
		try {
			ArrayList<WFRTabableField> tabables;
			// A null map still saves the new field but caches nothing; a stored list must be an
			// ArrayList, because it is cast.
			if (loaded == null || !loaded.containsKey(key)) {
			    tabables = new ArrayList<WFRTabableField>();
			} else {
			    tabables = (ArrayList<WFRTabableField>) loaded.get(key);
			}
			tabables.add(saved);
			if (loaded != null) {
				loaded.put(key, tabables);
			}
			tabables.trimToSize();
			updateXML(tabables, recurso, key);
		} catch (IOException e) {
			logger.error("", recurso, e.getMessage(), e);
		}
	}
	
}
