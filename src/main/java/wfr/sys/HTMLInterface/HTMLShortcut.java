/*
 * Keeps a per-system, per-user list of desktop shortcuts, saves it as XML through XStream in a
 * file under the configuration directory, and renders it as HTML. The constructor builds a key
 * from the system code and the user, takes that key's lock and runs init. init either reuses the
 * list, file and stream cached in static maps for the key, or loads the file and seeds the
 * built-in system shortcuts. Seeding calls the create methods in a fixed order, and each one
 * places a new shortcut at the current grid slot and then advances the slot. Every put, remove and
 * set rewrites the whole file, and getHtml drops form and report shortcuts whose target no longer
 * resolves.
 */
package wfr.sys.HTMLInterface;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRReport;
import wfr.com.WFRShortcut;
import wfr.com.WFRShortcutType;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class HTMLShortcut implements Serializable {

	private static Logger logger = Logger.getLogger(HTMLShortcut.class);

	/**
	 * Starting value for left; init restores it and nothing else changes it.
	 */
	private final int initialLeft = 5;

	/**
	 * One-based count of slots handed out during seeding; setNextProperties uses it to start a new
	 * column after every seventh slot.
	 */
	private int position ;

	private int left;

	private final int initialTop = 65;

	/**
	 * Top coordinate of the next slot; it goes back to initialTop each time a column wraps.
	 */
	private int top;

	private File file;

	private Resources resources;

	/**
	 * The list held here is the same object cached in shortcutMap for the key, so instances
	 * sharing a key see each other's changes.
	 */
	private List<WFRShortcut> shortcutList;

	private static Map<String, List<WFRShortcut>> shortcutMap = new HashMap<String, List<WFRShortcut>>(); // Cache das listas por chave

	private HTMLInterface htmli;

	/**
	 * fileMap, streamMap, shortcutMap and localeMap are always written together at the end of
	 * init, so a key present in fileMap is present in the others too.
	 */
	private static Map<String, File> fileMap = new HashMap<String, File>();

	private static final long serialVersionUID = -2212093241368844083L;

	/**
	 * Locale of the resources in use when the key's cache was built; a different locale makes init
	 * reload the file and rebuild the descriptions.
	 */
	private static Map<String, Locale> localeMap = new  HashMap<String, Locale>();

	/**
	 * System code and user joined by a separator; it selects the cache entries and the lock
	 * object.
	 */
	protected String key;

	protected XStream stream;

	/**
	 * One lock object per key, created in the constructor under this map's own monitor and never
	 * removed; save, toString and getHtml synchronize on it.
	 */
	protected static final Map<String, Object> semaphores = new HashMap<String, Object>();

    private static Map<String, XStream> streamMap = new HashMap<String, XStream>();

    /**
	 * Metodo para criar o atalho para alterar senha quando a autenticacao padrao (nao via banco) estiver ativa
	 */
	private void createChangePasswordShortcut() {
	    // Failures are logged rather than thrown, so the remaining create methods in
	    // createSystemShortcuts still run.
	    try {
    		WFRShortcut shortcut = new WFRShortcut();
    		shortcut.setId(a.a(""));

    		// The shortcut is offered only with default authentication that is not
    		// database-backed; otherwise any stored copy is removed.
    		if(htmli.getSystem().defaultAuthentication && !htmli.getSystem().isDbAuthentication()) {
    			if(!this.exists(shortcut)) {
    				// Marked as not for managers, so getHtml shows it to every user.
    				shortcut.setForManager(false);
    				// A new shortcut takes the current grid slot; an existing one keeps the
    				// position it was saved with.
    				shortcut.setPositionTop(top + a.a(""));
    				shortcut.setPositionLeft(left + a.a(""));
    				shortcut.setImageSource(a.a(""));
    				shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_CHANGE_PASSWORD));
    				String formCode = "";
    				// Procuro se existe o formulario de mudanca de senha
    				if(htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0) {
    					formCode = htmli.getSystem().getAdvancedProperty(a.a(""));
    				}
    				if(formCode.length() == 0) {
    					shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
    				} else {
    					WFRForm form = htmli.getSystem().getForm(formCode, htmli.getData().connection());
    					shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
    				}
    				shortcut.setType(WFRShortcutType.SISTEMA);
    				this.put(shortcut);
    			} else {
    				// For a stored shortcut only the description is refreshed, so it follows the
    				// current locale of resources.
    				shortcut = this.get(shortcut.getId());
    				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_CHANGE_PASSWORD));
    			}
    		} else {
    			this.remove(shortcut);
    		}
    		// Unlike the other create methods, this one advances the slot even when the shortcut
    		// is removed.
    		setNextProperties();
	    } catch (Exception e) {
	        logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
	    }
	}

	/**
	 * Cria o atalho para recarregar o sistema caso o usuario possua permissao
	 */
	private void createReloadSystemShortcut() {
		// There is no local catch here, so an exception propagates to the caller of
		// createSystemShortcuts.
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId(a.a(""));

		// Manager-only; for other users any stored copy is deleted, which also rewrites the file.
		if(htmli.isManager()) {
    		if(!this.exists(shortcut)) {
    			shortcut.setPositionTop(top + a.a(""));
    			shortcut.setPositionLeft(left + a.a(""));
    			shortcut.setImageSource(a.a(""));
    			shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_RELOAD_SYSTEM));
    			shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
    			shortcut.setType(WFRShortcutType.SISTEMA);
    			this.put(shortcut);
    		} else {
    			shortcut = this.get(shortcut.getId());
    			shortcut.setDescription(getDescription(ExceptionMessage.LABEL_RELOAD_SYSTEM));
    		}
    		// The slot is used up for existing and new shortcuts alike, so a later new shortcut
    		// does not land on the slot an existing one would have had.
    		setNextProperties();
		} else {
			this.remove(shortcut);
		}
	}

	/**
	 * Replaces the entry equal to contained with contained itself, moving it to the end of the
	 * list; remove and put each save as well, so the file is written three times.
	 */
	public void set(WFRShortcut contained) {
		this.remove(contained);
		this.put(contained);
		this.save();
	}

	/**
	 * Metodo para criar o atalho do LOG caso o usuario possua permissao
	 */
	private void createLogShortcut() {
	    // Follows the same pattern as the change-password shortcut, but it requires manager rights
	    // and advances the slot only when the shortcut is kept.
	    try {
    		WFRShortcut shortcut = new WFRShortcut();
    		shortcut.setId(a.a(""));

    		if(htmli.isManager()) {
    			if(!this.exists(shortcut)) {
    				shortcut.setPositionTop(top + a.a(""));
    				shortcut.setPositionLeft(left + a.a(""));
    				shortcut.setImageSource(a.a(""));
    				shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_LOG_LABEL));
    				String formCode = "";
    				// Procuro se existe o formulario do log de processamento
    				if(htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0) {
    					formCode = htmli.getSystem().getAdvancedProperty(a.a(""));
    				}
    				if(formCode.length() == 0) {
    					shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
    				} else {
    					WFRForm form = htmli.getSystem().getForm(formCode, htmli.getData().connection());
    					shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
    				}
    				shortcut.setType(WFRShortcutType.SISTEMA);
    				this.put(shortcut);
    			} else {
    				shortcut = this.get(shortcut.getId());
    				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_LOG_LABEL));
    			}
    			setNextProperties();
    		} else {
    			this.remove(shortcut);
    		}
	    } catch (Exception e) {
	        logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
	    }
	}

	/**
	 * Metodo para criar o atalho do scriptSQL caso o usuario possua permissao
	 */
	private void createSQLScriptExecuteShortcut() {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId(a.a(""));

		// Like the reload shortcut, this method has no try block, so its exceptions reach the
		// caller of createSystemShortcuts.
		if(htmli.isManager()) {
			if(!this.exists(shortcut)) {
				shortcut.setPositionTop(top + a.a(""));
				shortcut.setPositionLeft(left + a.a(""));
				shortcut.setImageSource(a.a(""));
				shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_EXECUTE_SQL_QUERY));
				shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
				shortcut.setType(WFRShortcutType.SISTEMA);
				this.put(shortcut);
			} else {
				shortcut = this.get(shortcut.getId());
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_EXECUTE_SQL_QUERY));
			}
			setNextProperties();
		} else {
			this.remove(shortcut);
		}
	}

	/**
	 * Appends without checking for duplicates and saves at once; the create methods call exists
	 * first.
	 */
	public void put(WFRShortcut contained) {
		shortcutList.add(contained);
		this.save();
	}

	/**
	 * Looks up the localized label and passes it through Functions.stringToHTMLString before it is
	 * stored as the description.
	 */
	private String getDescription(ExceptionMessage label) {
		return Functions.stringToHTMLString(resources.getString(label));
	}

	/**
	 * Removes the first element equal to contained, as List.remove does, and saves even when
	 * nothing matched.
	 */
	public void remove(WFRShortcut contained) {
		shortcutList.remove(contained);
		this.save();
	}

	public String toString() {
		// Needs the lock the constructor registered for the key; a null shortcutList gives an
		// empty string.
		synchronized(semaphores.get(key)) {
			StringBuilder sb = new StringBuilder();
			if (shortcutList != null) {
				for (WFRShortcut t: shortcutList) {
					sb.append(t.toString()).append("\n");
				}
			}

			return sb.toString();
		}
	}

	/**
	 * Metodo para criar o atalho do de importacao de relatorio caso o usuario possua permissao
	 * e o sistema seja recarregavel.
	 */
	private void createImportShortcut() {
	    try {
    		WFRShortcut shortcut = new WFRShortcut();
    		shortcut.setId(a.a(""));

    		// Requires a manager and a reloadable system.
    		if(htmli.isManager() && htmli.getSystem().isReloadable()) {
    			if(!this.exists(shortcut)) {
    				shortcut.setPositionTop(top + a.a(""));
    				shortcut.setPositionLeft(left + a.a(""));
    				shortcut.setImageSource(a.a(""));
    				shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_REPORT_IMPORT));
    				String formCode = "";
    				// Procuro se existe o formulario de importacao de relatorio
    				if(htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0) {
    					formCode = htmli.getSystem().getAdvancedProperty(a.a(""));
    				}
    				if(formCode.length() == 0) {
    					shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
    				} else {
    					WFRForm form = htmli.getSystem().getForm(formCode, htmli.getData().connection());
    					shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
    				}
    				shortcut.setType(WFRShortcutType.SISTEMA);
    				this.put(shortcut);
    			} else {
    				shortcut = this.get(shortcut.getId());
    				shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_REPORT_IMPORT));
    			}
    			this.setNextProperties();
    		} else {
    			this.remove(shortcut);
    		}
	    } catch (Exception e) {
            logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
        }
	}

	/**
	 * Must run under the key's lock, as the constructor does, because it reads and fills the
	 * static caches. The layout counters are reset on every call, but only the loading branch uses
	 * them.
	 */
	protected void init() {
		top = initialTop;
		left = initialLeft;
		position = 1;
		// The cache is reused only when the resources locale matches the one recorded when it was
		// built; otherwise the file is read again and the descriptions are regenerated in the new
		// locale.
		if(fileMap.containsKey(key) && localeMap.get(key).equals(resources.getLocale())) {
	    	stream = streamMap.get(key);
			file = fileMap.get(key);
			shortcutList = shortcutMap.get(key);
	    } else {
            // The aliases set the XML element names for the list, shortcut and type classes; files
            // already written use these names when they are read back.
            stream = new XStream();
            stream.alias(a.a(""), ArrayList.class);
            stream.alias(a.a(""), WFRShortcut.class);
            stream.alias(a.a(""), WFRShortcutType.class);

    		// The path joins the config dir, the servlet context name, the system's settings
    		// folder code and the user, so each user of each system gets a separate directory.
    		File dirHistory = Functions.getDir(WFRConfig.configDir() + a.a("") + WFRConfig.getServletContextName() + a.a("") + this.htmli.getSystem().getFolderSettingsCode() + a.a("") + this.htmli.getUser());
    		dirHistory.mkdirs();

    		/*** Geracao do arquivo ***/
    		file = new File(dirHistory, a.a(""));

    		// file was just assigned, so only its existence decides between loading it and
    		// creating it.
    		if(file != null && file.exists()) {
    			FileReader reader = null;
    			try {
    				reader = new FileReader(file);
    				// ready() is false for an empty file, and in that case no list is read from
    				// it.
    				if(reader.ready()) {
    					shortcutList = Collections.synchronizedList((List<WFRShortcut>) stream.fromXML(reader));
    				}
    				// Seeding runs after loading, so built-in shortcuts are added, refreshed or
    				// removed against the stored ones before the result is saved.
    				this.createSystemShortcuts();
    				this.save();
    			} catch (IOException e) {
    				logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
    			} catch (Exception e) { // Cria sobre o arquivo em caso de exceção
    				logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
    				// Parse or seeding failures end up here: the file is kept, the list starts
    				// again empty, and each put during seeding rewrites the file.
    				try {
    					file.createNewFile();
    					shortcutList = Collections.synchronizedList(new ArrayList<WFRShortcut>());
    					this.createSystemShortcuts();
    				} catch (IOException e1) {
    					logger.error(htmli.getUser(), htmli.getSystem().getCode(), e1.getMessage(), e1);
					}
    			} finally {
    				try {
    					if(reader != null) {
    						reader.close();
    					}
    				} catch (IOException e) {
    				}
    			}
    		} else {
    			try {
    				// First use for this key: an empty file and an empty list, followed by the
    				// built-in shortcuts.
    				file.createNewFile();
    				shortcutList = Collections.synchronizedList(new ArrayList<WFRShortcut>());
    				this.createSystemShortcuts();
    			} catch (IOException e) {
    				logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
    			}
    		}
    		// All four caches are filled here together, which the check at the top of init depends
    		// on.
    		fileMap.put(key, file);
    		streamMap.put(key, stream);
    		shortcutMap.put(key, shortcutList);
    		localeMap.put(key, resources.getLocale());
	    }
	}

	/**
	 * Order matters: each call that keeps its shortcut advances the grid slot, so changing the
	 * order changes where new shortcuts are placed.
	 */
	private void createSystemShortcuts() {
		this.createGroupsShortcut();
		this.createUsersShortcut();
		this.createSerialDefineShortcut();
		this.createLogShortcut();
		this.createChangePasswordShortcut();
		this.createDebugShortcut();
		this.createImportShortcut();
		this.createSQLScriptExecuteShortcut();
		this.createReloadSystemShortcut();
		this.createConfigureSubconnectionsShortcut();
	}

	/**
	 * htmli, resources and key must be set before init, which reads all of them.
	 */
	public HTMLShortcut(HTMLInterface htmli) {
		this.htmli = htmli;
		this.resources = htmli.getResources();
		this.key = htmli.getSystem().getCode() + a.a("") + htmli.getUser();
		// Holding the map's monitor makes the creation of the per-key lock atomic; init then runs
		// while both monitors are held.
		synchronized(semaphores) {
			if (!semaphores.containsKey(key)) {
				semaphores.put(key, new Object());
			}
			synchronized(semaphores.get(key)) {
				this.init();
			}
		}
	}

	/**
	 * Writes the whole list over the file each time and holds the key's lock, so writes for the
	 * same key do not interleave. I/O failures are logged, not thrown.
	 */
	public void save() {
		synchronized(semaphores.get(key)) {
			FileWriter writer = null;
			try {
				writer = new FileWriter (file);
				stream.toXML(shortcutList, writer);
			}
			catch (IOException e) {
				logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
			} finally {
				try {
					if(writer !=null) {
						writer.close ();
					}
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Metodo pra gerar o codigo HTML a partir da lista de atalhos.
	 */
	public String getHtml() throws Exception {
		// Manager-only shortcuts are skipped for other users. System shortcuts use their stored
		// link, while form and report shortcuts are resolved against the system on every call.
		synchronized(semaphores.get(key)) {
			StringBuffer s = new StringBuffer();
			if (shortcutList != null) {
				if (!shortcutList.isEmpty()) {

					// Se o form/report esta indisponivel, o atalho eh excluido.
					List<WFRShortcut> forRemovalList = new ArrayList<WFRShortcut>();

					Iterator<WFRShortcut> iterator = this.shortcutList.iterator();
					while (iterator.hasNext()) {
						WFRShortcut shortcutFromIt = iterator.next();

						if((shortcutFromIt.isForManager() && htmli.isManager()) || !shortcutFromIt.isForManager()) {
							String link = "";
							// Types other than SISTEMA, FORM and RELATORIO keep an empty link but
							// are still rendered.
							if (shortcutFromIt.getType().ordinal() == WFRShortcutType.SISTEMA.ordinal()) {
								link = shortcutFromIt.getLink();
							} else {
								if (shortcutFromIt.getType().ordinal() == WFRShortcutType.FORM.ordinal()) {
									try {
										WFRForm form = htmli.getSystem().getForm(shortcutFromIt.getCode(), htmli.getData().connection());
										// A missing form, or one without a guid, leaves the
										// shortcut out of the output and schedules it for removal.
										if (form == null || form.getGuid() == null) {
											forRemovalList.add(shortcutFromIt);
									        continue;
								        }
										link = shortcutFromIt.getLinkByForm(htmli.getSystem().getCode(), form);
									} catch (WFRException e) {
										logger.error(e);
										/* Se o  formulário não foi encontrado, o atalho referente a ele deve ser removido*/
										if (ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND == e.getLabelMessage()){
											forRemovalList.add(shortcutFromIt);
											continue;
										}
										// Any other error is rethrown, which abandons the page and
										// the pending removals.
										throw e;
									}
								} else if (shortcutFromIt.getType().ordinal() == WFRShortcutType.RELATORIO.ordinal()) {
									try {
										WFRReport report = htmli.getSystem().getReport(shortcutFromIt.getCode(), htmli.getData().connection());
										if (report == null || report.getID() == null) {
											forRemovalList.add(shortcutFromIt);
											continue;
								        }
										link = shortcutFromIt.getLinkByReport(htmli.getSystem().getCode(), report);
									} catch(WFRException e) {
										logger.error(e);
										/* Se o relatório não foi encontrado, o atalho referente a ele deve ser removido*/
										if (ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND == e.getLabelMessage()){
											forRemovalList.add(shortcutFromIt);
											continue;
								        }
										throw e;
									}
								}
							}
							// Each visible shortcut emits its id, type, manager flag, link,
							// position, image and description; the image path is prefixed with the
							// skin directory.
							s.append(a.a("")).append(shortcutFromIt.getId()).append(a.a(""));
							s.append(a.a("")).append(shortcutFromIt.getType().toString()).append(a.a(""));
							s.append(a.a("")).append(shortcutFromIt.isForManager()).append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(a.a("")).append(link).append(a.a(""));
							s.append(a.a(""));
							s.append(a.a("")).append(shortcutFromIt.getPositionLeft()).append(a.a(""));
							s.append(a.a("")).append(shortcutFromIt.getPositionTop()).append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(htmli.getSkin().getDir()).append(shortcutFromIt.getImageSource());
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(shortcutFromIt.getDescription());
							s.append(a.a(""));
							s.append(a.a(""));
							s.append(a.a(""));
						}
					}
					// A single save covers all removals.
					if (!forRemovalList.isEmpty()) {
						Iterator<WFRShortcut> iterator2 = forRemovalList.iterator();
						while(iterator2.hasNext()) {
							WFRShortcut shortcutFromIt = (WFRShortcut) iterator2.next();
							this.shortcutList.remove(shortcutFromIt);
						}
						this.save();
					}
				}
			}
			return s.toString();
		}
	}

	/**
	 * Metado para criar o atalho pro gerenciamento de grupos
	 */
	private void createGroupsShortcut() {
	    try {
    		WFRShortcut shortcut = new WFRShortcut();
    		shortcut.setId(a.a(""));

    		if(htmli.isManager()) {
    			// Needs default authentication as well as manager rights; for managers the slot
    			// advances even when the shortcut is removed.
    			if(htmli.getSystem().defaultAuthentication) {
    				if(!this.exists(shortcut)) {
    					shortcut.setPositionTop(top + a.a(""));
    					shortcut.setPositionLeft(left + a.a(""));
    					shortcut.setImageSource(a.a(""));
    					shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_GROUPS));
    					// A default form code is used unless the advanced property overrides it,
    					// and the form is then looked up to build the open command.
    					String formCode = a.a("");
    					if(htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0) {
    						formCode = htmli.getSystem().getAdvancedProperty(a.a(""));
    					}
    					WFRForm form = htmli.getSystem().getForm(formCode, htmli.getData().connection());
    					shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
    					shortcut.setType(WFRShortcutType.SISTEMA);
    					this.put(shortcut);
    				} else {
    					shortcut = this.get(shortcut.getId());
    					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_GROUPS));
    				}
    			} else {
    				this.remove(shortcut);
    			}
    			setNextProperties();
    		} else {
    			this.remove(shortcut);
    		}
	    } catch (Exception e) {
            logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
        }
	}

	/**
	 * Metodo que retorna o atalho com o id especificado
	 */
	public WFRShortcut get(String id) {
		// Matches on the id string, unlike exists, which uses list equality; returns null when
		// nothing matches, and a null id throws NullPointerException.
		Iterator<WFRShortcut> iterator = shortcutList.iterator();
		while (iterator.hasNext()) {
			WFRShortcut it = (WFRShortcut) iterator.next();
			if(id.equals(it.getId())) {
				return it;
			}
		}
		return null;
	}

	/**
	 * Cria o atalho pra configuracao de subconexoes.
	 */
	private void createConfigureSubconnectionsShortcut() {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId(a.a(""));

		// Manager-only, with the same shape as the reload shortcut and no local catch.
		if(htmli.isManager()) {
    		if(!this.exists(shortcut)) {
    			shortcut.setPositionTop(top + a.a(""));
    			shortcut.setPositionLeft(left + a.a(""));
    			shortcut.setImageSource(a.a(""));
    			shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_CONFIGURE_SUBCONNECTIONS));
    			shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
    			shortcut.setType(WFRShortcutType.SISTEMA);
    			this.put(shortcut);
    		} else {
    			shortcut = this.get(shortcut.getId());
    			shortcut.setDescription(getDescription(ExceptionMessage.LABEL_CONFIGURE_SUBCONNECTIONS));
    		}
    		setNextProperties();
		} else {
			this.remove(shortcut);
		}
	}

	/**
	 * Metodo que verifica se um atalho ja existe
	 */
	private boolean exists(WFRShortcut shortcut) {
		// The probe is a fresh object with only its id set, so the result depends on how
		// WFRShortcut defines equality.
		return shortcutList.contains(shortcut);
	}

	/**
	 * Cria o atalho de definicao de serial quando o sistema verifica serial e nao eh passaporte livre.
	 */
	private void createSerialDefineShortcut() {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId(a.a(""));

		if(htmli.isManager()) {
    		// Managers see it only when serial verification is on and the system has no free
    		// passport; the slot advances only in that case.
    		if(htmli.getSystem().serialVerify && !htmli.getSystem().getFreePassport()) {
    			if(!this.exists(shortcut)) {
    				shortcut.setPositionTop(top + a.a(""));
    				shortcut.setPositionLeft(left + a.a(""));
    				shortcut.setImageSource(a.a(""));
    				shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_SERIAL_DEFINE));
    				shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
    				shortcut.setType(WFRShortcutType.SISTEMA);
    				this.put(shortcut);
    			    setNextProperties();
    			} else {
    				shortcut = this.get(shortcut.getId());
    				shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_SERIAL_DEFINE));
    				setNextProperties();
    			}
    		} else {
    			this.remove(shortcut);
    		}
		} else {
			this.remove(shortcut);
		}
	}

	/**
	 * Each call moves down one row of 70, and after every seventh slot the column wraps. Starting
	 * from top 65 and left 5, slots 1 to 7 sit at tops 65, 135 and so on up to 485; the seventh
	 * call resets top to 65 and moves left to 105, where slot 8 goes.
	 */
	private void setNextProperties() {
		int MAX_Y = 7;
		int SHIFT_X = 100;
		int SHIFT_Y = 70;
		top = top + SHIFT_Y;
		if(position % MAX_Y == 0) {
			top = initialTop;
			left = left + SHIFT_X;
		}
		position++;
	}

	/**
	 * Same flow as createGroupsShortcut, with its own default form code, advanced property and
	 * label.
	 */
	private void createUsersShortcut() {
	    try {
    		WFRShortcut shortcut = new WFRShortcut();
    		shortcut.setId(a.a(""));

    		if(htmli.isManager()) {
    			if(htmli.getSystem().defaultAuthentication) {
    				if(!this.exists(shortcut)) {
    					shortcut.setPositionTop(top + a.a(""));
    					shortcut.setPositionLeft(left + a.a(""));
    					shortcut.setImageSource(a.a(""));
    					shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_USERS));
    					String formCode = a.a("");
    					if(htmli.getSystem().getAdvancedProperty(a.a("")).length() > 0) {
    						formCode = htmli.getSystem().getAdvancedProperty(a.a(""));
    					}
    					WFRForm form = htmli.getSystem().getForm(formCode, htmli.getData().connection());
    					shortcut.setLink(HTMLForm.getFormOpenCommand(form, ""));
    					shortcut.setType(WFRShortcutType.SISTEMA);
    					this.put(shortcut);
    				} else {
    					shortcut = this.get(shortcut.getId());
    					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_USERS));
    				}
    			} else {
    				this.remove(shortcut);
    			}
    			setNextProperties();
    		} else {
    			this.remove(shortcut);
    		}
	    } catch (Exception e) {
            logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
        }
	}

	/**
	 * Manager-only, with no local catch, so its failures propagate to the caller of
	 * createSystemShortcuts.
	 */
	private void createDebugShortcut() {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId(a.a(""));

		if(htmli.isManager()) {
    		if(!this.exists(shortcut)) {
    			shortcut.setPositionTop(top + a.a(""));
    			shortcut.setPositionLeft(left + a.a(""));
    			shortcut.setImageSource(a.a(""));
    			shortcut.setDescription(this.getDescription(ExceptionMessage.LABEL_DEBUGGER));
    			shortcut.setLink(a.a("") + htmli.getSystem().getCode() + a.a(""));
    			shortcut.setType(WFRShortcutType.SISTEMA);
    			this.put(shortcut);
    		} else {
    			shortcut = this.get(shortcut.getId());
    			shortcut.setDescription(getDescription(ExceptionMessage.LABEL_DEBUGGER));
    		}
    		setNextProperties();
		} else {
			this.remove(shortcut);
		}
	}
}
