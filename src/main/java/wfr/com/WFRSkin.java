/*
 * Reads the configured list of skin directories into WFRSkinInfo objects, with the first one
 * listed serving as the default, and hands out per-user WFRUserInfo objects. Each WFRUserInfo is
 * built fresh on every call: it creates the user's settings folder and reads up to three files
 * from it, holding an advanced-query document, a grid layout and a skin choice. Grid edits change
 * the grid document and write it back at once. Advanced-field edits work on a copy of the query
 * document through a per-form cache, and reach disk only when a query is saved or removed.
 */
package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

public class WFRSkin {
	private static Logger logger = Logger.getLogger(WFRSkin.class);
	/**
	 * Skins keyed by their directory name as listed in the configuration.
	 */
	private HashMap<String, WFRSkinInfo> skins = new HashMap<String, WFRSkinInfo>();
	private WFRSystem sys;
	/**
	 * First skin in configuration order; it stays null when the list is empty, and every user
	 * without a valid skin choice gets it.
	 */
	private WFRSkinInfo sdefault = null;

	/**
	 * Builds a new WFRUserInfo, so each call reads the user's files again; keep the WFRUserInfo
	 * when several of its values are needed.
	 */
	public WFRSkinInfo getSkin(String user) {
		WFRUserInfo ui = getUserInfo(user);
		return ui.getSkin();
	}

	public WFRSkinInfo getDefaultSkin() {
		return sdefault;
	}

	public WFRSkin(WFRSystem sys, WFRAccess access) {
		this.sys = sys;
		// The list order decides which skin becomes the default; a repeated name replaces the
		// earlier map entry but not a default already set.
		List<?> nombres = WFRConfig.skins().getList(a.a(""), a.a(""));
		for (int i = 0; i < nombres.size(); i++) {
			WFRSkinInfo si = new WFRSkinInfo((String) nombres.get(i));
			skins.put((String) nombres.get(i), si);
			if (sdefault == null) {
				sdefault = si;
			}
		}
	}

	public WFRUserInfo getUserInfo(String user) {
		// user must not be null; an empty name is swapped for a fixed one, so all such callers
		// share one settings folder.
		if (user.length() == 0) {
			user = a.a("");
		}
		return new WFRUserInfo(user, skins, sdefault);
	}

	public class WFRSkinInfo {
		private String name;
		private String dir;

		public String getName() {
			return name;
		}

		/**
		 * Reads the display name from a configuration file found under the configuration directory
		 * by way of the skin's directory.
		 */
		public WFRSkinInfo(String dir) {
			this.dir = dir;
			Config c = new Config(WFRConfig.dir() + a.a("") + dir
					+ a.a(""));
			name = c.get(a.a(""), a.a(""));
		}

		/**
		 * The stylesheet path is the skin directory plus a fixed suffix.
		 */
		public String getCss() {
			return dir + a.a("");
		}

		public String getDir() {
			return dir;
		}
	}

	public class WFRUserInfo {
		private String folder;
		private static final String ADVANCED_QUERY_FILE = "";

		/**
		 * Caches, per form, the element in aq that holds the current advanced fields, so repeated
		 * edits reach the same element; it is cleared or refilled whenever aq is replaced by a new
		 * clone.
		 */
		private HashMap<String, Element> loaded = new HashMap<String, Element>();
		/**
		 * Persisted query document; only this document is written by saveToFile.
		 */
		private Document aq_org;
		/**
		 * Working copy of aq_org, changed by unsaved advanced-field edits.
		 */
		private Document aq;
		private String user;
		private static final String SKIN_FILE = "";
		private static final String GRID_FILE = "";
		private Document grid;
		private WFRSkinInfo skin;

		/**
		 * Writes the whole grid document; every grid change that should persist calls it.
		 */
		private void saveGridToFile() throws Exception {
			Functions.documentToXMLFile(grid, folder + a.a("") + "");
		}

		public ArrayList<String> getSavedQueries(String form) {
			ArrayList<String> response = null;
			// Any exception is swallowed. Before the list exists the result is null; after that,
			// the names gathered so far are returned, for example when a match without the name
			// attribute stops the loop.
			try {
				// Queries are read from aq_org, so unsaved working edits never appear here;
				// entries with one fixed name are skipped.
				String tmp = a.a("") + form + a.a("");
				XPath xpath = XPath.newInstance(tmp);
				List<?> list = xpath.selectNodes(aq_org);
				response = new ArrayList<String>();
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
					String name = e.getAttributeValue(a.a(""));
					if (!name.equals(a.a(""))) {
						response.add(name);
					}
				}
				response.trimToSize();
			} catch (Exception e) {
			}
			return response;
		}

		/**
		 * Returns the position among the child elements of the first one whose text equals field
		 * exactly, or -1. These positions match the getChildren() indexes that setGridSize uses.
		 */
		private int contentIndexOf(Element e, String field) {
			ArrayList<?> aList = new ArrayList<Object>(e.getChildren());
			aList.trimToSize();
			for (int i = 0; i < aList.size(); i++) {
				if (((Element) aList.get(i)).getText() != null
						&& ((Element) aList.get(i)).getText().equals(field)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Returns the form's grid element, or null when the form has none or when the XPath fails,
		 * which is logged.
		 */
		private Element getGridElement(String name) {
			Element grid_el = null;
			try {
				XPath xpath = XPath.newInstance(a.a("") + name + a.a(""));
				grid_el = (Element) xpath.selectSingleNode(grid);
			} catch (Exception e) {
				logger.error("", "", grid_el);
			}
			return grid_el;
		}

		private Element getAdvancedFieldsElement(String form) {
			Element adv_fields_el = null;
			// The first use resolves the element in aq, creating it if needed; later calls return
			// the cached element.
			if (loaded.get(form) == null) {
				adv_fields_el = getAdvancedFieldsElement(form, aq);
			} else {
				adv_fields_el = loaded.get(form);
			}
			loaded.put(form, adv_fields_el);
			return adv_fields_el;
		}

		public void setGrid(String form, int pos, String visible)
				throws Exception {
			// A form with no grid element is ignored and nothing is written.
			Element grid_el = getGridElement(form);
			if (grid_el != null) {
				// pos counts child elements; a value out of range throws
				// IndexOutOfBoundsException.
				Element el = (Element) grid_el.getChildren().get(pos);
				// Chooses between two assignments of the same attribute.
				if (visible.equals("")) {
					el.setAttribute(a.a(""), "");
				} else {
					el.setAttribute(a.a(""), "");
				}
				saveGridToFile();
			}
		}

		public void setGridSize(String form, String field, int size)
				throws Exception {
			Element grid_el = getGridElement(form);
			if (grid_el != null) {
				List<?> fields = grid_el.getChildren();
				int pos = -1;
				// An unknown field leaves both the grid and the file untouched.
				if ((pos = contentIndexOf(grid_el, field)) != -1) {
					Element node = (Element) fields.get(pos);
					node.setAttribute(a.a(""), String.valueOf(size));
					saveGridToFile();
				}
			}
		}

		public ArrayList<String> getAdvancedFields(String form) {
			Element saved_el = getAdvancedFieldsElement(form);
			ArrayList<String> response = null;
			// Null is returned only when the element could not be resolved; otherwise there is one
			// string per stored entry, in stored order.
			if (saved_el != null) {
				List<?> saved = saved_el.getChildren();
				response = new ArrayList<String>();
				for (int i = 0, size = saved.size(); i < size; i++) {
					Element selement = (Element) saved.get(i);
					response.add(selement.getValue());
				}
				response.trimToSize();
			}
			return response;
		}

		public WFRSkinInfo getSkin() {
			return skin;
		}

		public ArrayList<String> getAdvancedFieldNames(String form) {
			ArrayList<String> fields = getAdvancedFields(form);
			fields.trimToSize();
			ArrayList<String> response = new ArrayList<String>();
			for (int i = 0; i < fields.size(); i++) {
				String field = fields.get(i);
				int start = 0;
				// Keeps the text before the first occurrence of a fixed string; an entry without
				// it gives indexOf -1, and substring throws.
				int end = field.indexOf(a.a(""));
				String tmp = field.substring(start, end);
				response.add(tmp);
			}
			response.trimToSize();
			return response;
		}

		// devuelve el orden con el que se deben colocar en el grid
		public List getGridFields(String form, List showable) {
			// With no stored layout, a new grid element is built with one entry per showable
			// field, carrying its text, a fixed visibility value and the field's own width.
			// Otherwise only fields not yet stored are appended. These changes stay in memory,
			// because this method never calls saveGridToFile.
			Element grid_el = getGridElement(form);
			if (grid_el == null) {
				Element el = new Element(a.a(""));
				el.setAttribute(a.a(""), form);
				grid.getRootElement().addContent(el);
				grid_el = el;
				for (int i = 0; i < showable.size(); i++) {
					Element f = new Element(a.a(""));
					WFRGridShowInterface disp = (WFRGridShowInterface) showable
							.get(i);
					f.setText(disp.getGridField());
					f.setAttribute(a.a(""), "");
					f.setAttribute(a.a(""), String.valueOf(disp.getGridWidth()));
					grid_el.addContent(f);
				}
			} else {
				for (int i = 0; i < showable.size(); i++) {
					WFRGridShowInterface disp = (WFRGridShowInterface) showable
							.get(i);
					if (contentIndexOf(grid_el, disp.getGridField()) == -1) {
						Element f = new Element(a.a(""));
						f.setText(disp.getGridField());
						f.setAttribute(a.a(""), "");
						f.setAttribute(a.a(""), String.valueOf(disp
								.getGridWidth()));
						grid_el.addContent(f);
					}
				}
			}
			// Walks the stored entries in stored order, so the result follows the user's layout.
			// With stored entries [b, a, x] and showable [a, b], the result is clones of b then a,
			// and x is dropped.
			List<Element> fields = grid_el.getChildren();
			ArrayList<WFRGridShowInterface> response = new ArrayList<WFRGridShowInterface>(showable
					.size());
			// Entries are collected here and removed after the loop, because removing from the
			// live child list while indexing it would skip the entry that follows.
			List<Element> borrar = new ArrayList<Element>(showable.size());
			for (int i = 0; i < fields.size(); i++) {
				Element field = (Element) fields.get(i);
				int pos = -1;
				if ((pos = indexOf(showable, field.getValue())) != -1) {
					// A missing attribute, a failing clone or a width that is not a number throws
					// inside this try, and the entry is dropped just like an unmatched one.
					try {
						WFRGridShowInterface disp = (WFRGridShowInterface) showable
								.get(pos);
						// Each result is a clone, so setting visibility and width never alters the
						// caller's showable objects.
						disp = (WFRGridShowInterface) disp.clone();
						if (field.getAttributeValue(a.a("")).equals("")) {
							disp.setGridShow(true);
						} else {
							disp.setGridShow(false);
						}
						if (field.getAttributeValue(a.a("")) != null) {
							disp.setGridWidth(Integer.valueOf(field
									.getAttributeValue(a.a(""))));
						}
						response.add(disp);
					} catch (Exception e) {
						borrar.add(field);
					}
				} else {
					borrar.add(field);
				}
			}

			for (int i = 0; i < borrar.size(); i++) {
				grid_el.removeContent((Content) borrar.get(i));
			}

			response.trimToSize();
			return response;

		}

		public void upGrid(String form, int pos) throws Exception {
			Element grid_el = getGridElement(form);
			// Swaps the entry at pos with the one above it by exchanging two attributes and the
			// text, not by moving elements. pos 0 does nothing and a pos past the end throws; for
			// pos 2, entries 1 and 2 trade places.
			if (grid_el != null && pos > 0) {
				List<?> list = grid_el.getChildren();
				Element ini = (Element) list.get(pos - 1);
				Element fin = (Element) list.get(pos);
				// The clone keeps fin's old values, because fin is overwritten before ini is.
				Element aux = (Element) ((Element) list.get(pos)).clone();
				// fin toma los valores de ini
				fin.setAttribute(a.a(""), ini.getAttributeValue(a.a("")));
				fin.setAttribute(a.a(""), ini.getAttributeValue(a.a("")));
				fin.setText(ini.getValue());
				// ini toma los valores previos de fin
				ini.setAttribute(a.a(""), aux.getAttributeValue(a.a("")));
				ini.setAttribute(a.a(""), aux.getAttributeValue(a.a("")));
				ini.setText(aux.getValue());
				saveGridToFile();
			}
		}

		/**
		 * Changes only the working copy; index counts child elements, and a value out of range
		 * throws.
		 */
		public void removeAdvancedField(String form, int index) {
			Element el = getAdvancedFieldsElement(form);
			List<?> content = el.getChildren();
			el.removeContent((Content) content.get(index));

		}

		/**
		 * Appends to the working copy only, storing name, a fixed separator and operator as the
		 * text.
		 */
		public void addAdvancedField(String form, String name, String operator) {
			Element root = getAdvancedFieldsElement(form);
			Element el = new Element(a.a(""));
			el.setText(name + a.a("") + operator);
			root.addContent(el);
		}

		public String getUser() {
			return user;
		}

		public void restoreAdvancedField(String form, String name) {
			try {
				// Unsaved edits are dropped first by recloning aq_org. The form's cache is then
				// pointed at the named saved query in the new copy, so later edits change that
				// copy. A name that is not found leaves the cache as it was, and an XPath failure
				// returns silently.
				aq = (Document) aq_org.clone();
				XPath xpath = XPath.newInstance(a.a("") + form
						+ a.a("") + name + a.a(""));
				Element saved = (Element) xpath.selectSingleNode(aq);
				if (saved != null) {
					if (loaded.containsKey(form)) {
						loaded.remove(form);
					}
					loaded.put(form, saved);
				}
			} catch (Exception e) {
				return;
			}
		}

		/**
		 * Position of the first showable whose grid field equals value, or -1; every element must
		 * implement WFRGridShowInterface.
		 */
		private int indexOf(List list, String value) {
			int response = -1;
			for (int i = 0; i < list.size(); i++) {
				WFRGridShowInterface obj = (WFRGridShowInterface) list.get(i);
				if (obj.getGridField().equals(value)) {
					response = i;
					break;
				}
			}
			return response;
		}

		public void saveAdvancedField(String form, Map<String, String> map, String name)
				throws Exception {
			// A name already present in aq_org is rejected before anything changes.
			XPath xpath = XPath.newInstance(a.a("") + form
					+ a.a("") + name + a.a(""));
			Element tmp = (Element) xpath.selectSingleNode(aq_org);
			if (tmp != null) {
				throw new WFRException(ExceptionMessage.ERROR_REPEATED_QUERY_NAME, name);
			}
			// Each map entry updates the stored entry of that name or is appended, in keySet
			// order.
			Object[] keys = map.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				changeAdvancedField(form, (String) keys[i], map.get(keys[i]));
			}
			// The working entries are cloned, given the query name and appended to the form's
			// element in aq_org. removeNotSaved then takes out of that form element whatever its
			// fixed selection matches.
			Element clone = (Element) getAdvancedFieldsElement(form)
					.clone();
			Element saved_el = getAdvancedFieldsElement(form, aq_org);
			clone.setAttribute(a.a(""), name);
			saved_el.getParentElement().addContent(clone);
			removeNotSaved((Element) saved_el.getParent());
			// aq becomes a fresh clone that holds the new query and the whole cache is reset; then
			// the form's cache points at that query's copy before aq_org is written.
			aq = (Document) aq_org.clone();
			loaded.clear();
			xpath = XPath
					.newInstance(a.a("") + form + a.a("")
							+ name + a.a(""));
			clone = (Element) xpath.selectSingleNode(aq);
			loaded.put(form, clone);
			this.saveToFile();
		}

		/**
		 * Finds the form's element in doc, appending a new one to the root if absent, then finds
		 * its working child, creating it with a fixed attribute if absent, and returns that child.
		 * Reads therefore add elements to doc. On an exception the error is logged and whatever
		 * was found so far is returned, which may be null or the form element.
		 */
		private Element getAdvancedFieldsElement(String form, Document doc) {
			Element saved_el = null;
			try {
				XPath xpath = XPath.newInstance(a.a("") + form + a.a(""));
				saved_el = (Element) xpath.selectSingleNode(doc);
				if (saved_el == null) {
					Element el = new Element(a.a(""));
					el.setAttribute(a.a(""), form);
					doc.getRootElement().addContent(el);
					saved_el = el;
				}
				Element aquery = saved_el.getChild(a.a(""));
				if (aquery == null) {
					Element el = new Element(a.a(""));
					el.setAttribute(a.a(""), a.a(""));
					saved_el.addContent(el);
					aquery = el;
				}
				saved_el = aquery;
			} catch (Exception e) {
				logger.error("", "", saved_el);

			}
			return saved_el;
		}

		/**
		 * The matches are gathered into a separate list first, so removing them from asv does not
		 * disturb the loop.
		 */
		private void removeNotSaved(Element asv) throws Exception {
			XPath xpath = XPath
					.newInstance(a.a(""));
			List<?> tmp = xpath.selectNodes(asv);
			for (int i = 0; i < tmp.size(); i++) {
				Element el = (Element) tmp.get(i);
				asv.removeContent(el);
			}
		}

		/**
		 * Detaching the form's grid element makes the next getGridFields rebuild it from the
		 * showable defaults.
		 */
		public void revertDefaultGrid(String form) throws Exception {
			Element grid_el = getGridElement(form);
			if (grid_el != null) {
				grid_el.getParent().removeContent(grid_el);
				saveGridToFile();
			}
		}

		/**
		 * Empties the working copy only; nothing is written.
		 */
		public void clearAdvancedField(String form) {
			Element root = getAdvancedFieldsElement(form);
			root.removeContent();
		}

		public WFRUserInfo(String user, HashMap<String, WFRSkinInfo> skins,
				WFRSkinInfo def) {
			this.user = user;
			// mkdir makes only the last directory, so the parent path must already exist.
			folder = WFRConfig.configDir() + a.a("")
					+ WFRSkin.this.sys.getFolderSettingsCode() + a.a("") + user;
			new File(folder).mkdir();

			// The query file is parsed once and cloned, so working edits in aq leave aq_org
			// unchanged until a save. A parse error is logged and both documents stay null. A
			// missing file gives two new documents, each with its own root element.
			File f = new File(folder + a.a("") + "");
			if (f.exists()) {
				try {
					SAXBuilder saxBuilder = new SAXBuilder();
					aq = saxBuilder.build(new File(folder + a.a("") + ""));
					aq_org = (Document) aq.clone();
				} catch (Exception e) {
					logger.error("", "", e);
				}
			} else {
				aq = new Document(new Element(a.a("")));
				aq.setProperty(a.a(""), true);
				aq_org = new Document(new Element(a.a("")));
				aq_org.setProperty(a.a(""), true);
			}
			// The grid file is read the same way; a parse error leaves grid null.
			f = new File(folder + a.a("") + "");
			if (f.exists()) {
				try {
					SAXBuilder saxBuilder = new SAXBuilder();
					grid = saxBuilder.build(new File(folder + a.a("")
							+ ""));
				} catch (Exception e) {
					logger.error("", "", e);
				}
			} else {
				grid = new Document(new Element(a.a("")));
				grid.setProperty(a.a(""), true);
			}
			// The skin file holds a skin directory name, which is trimmed before lookup; a missing
			// file or an unknown name falls back to def.
			f = new File(folder + a.a("") + "");
			if (!f.exists()) {
				skin = null;
			} else {
				skin = skins.get(Functions.getFileContent(f.getPath()).toString().trim());
			}
			if (skin == null) {
				skin = def;
			}

		}

		/**
		 * Returns the first child whose first token, split on a fixed delimiter set and trimmed,
		 * equals name ignoring case. A child with no token makes nextToken throw.
		 */
		private Element find(String name, Element node) {
			Element el = null;
			List<?> queries = node.getChildren();
			for (int i = 0; i < queries.size(); i++) {
				Element finder = (Element) queries.get(i);
				String aux = finder.getValue();
				StringTokenizer st = new StringTokenizer(aux, a.a(""));
				String field = st.nextToken().trim();
				if (name.equalsIgnoreCase(field)) {
					el = (Element) queries.get(i);
					break;
				}
			}
			return el;
		}

		/**
		 * Writes aq_org, so only saved queries reach disk and the working copy never does.
		 */
		private void saveToFile() throws Exception {
			Functions.documentToXMLFile(aq_org, folder + a.a("") + "");
		}

		/**
		 * Because find ignores case, changing "Code" updates an entry stored as "code" and
		 * rewrites it with the new spelling and operator.
		 */
		public void changeAdvancedField(String form, String name, String operator) {
			Element saved = getAdvancedFieldsElement(form);
			Element el = find(name, saved);
			if (el == null) {
				addAdvancedField(form, name, operator);
			} else {
				el.setText(name + a.a("") + operator);
			}
		}

		/**
		 * A missing query throws. Otherwise the query is removed from aq_org, and aq is recloned
		 * with the cache cleared, which drops unsaved edits for every form, before the file is
		 * written.
		 */
		public void removeSavedQuery(String form, String value) throws Exception {
			XPath xpath = XPath.newInstance(a.a("") + form
					+ a.a("") + value + a.a(""));
			Element query = (Element) xpath.selectSingleNode(aq_org);
			if (query == null) {
				throw new WFRException(ExceptionMessage.ERROR_QUERY_NOT_EXISTS);
			}
			Element parent = (Element) query.getParent();
			parent.removeContent(query);
			loaded.clear();
			aq = (Document) aq_org.clone();
			this.saveToFile();
		}

	}
}
