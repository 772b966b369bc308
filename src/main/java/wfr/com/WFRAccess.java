/*
 * Keeps an in-memory access model for one system: groups keyed by code text, users keyed by login,
 * and per-group permissions for forms, reports, menus and components. The constructor loads groups
 * first and then permissions, because a permission row is only attached to a group already in the
 * map. Lookups for a user in several groups start from a most-restrictive instance and merge in
 * each group's permission; a single-group user gets that group's entry or the shared default. Form
 * audit logging writes a new log row or appends text to an existing one. Bulk operations copy or
 * change one permission flag across every loaded group and persist each changed entry.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.WFRData;
import wfr.util.Logger;

public class WFRAccess implements Serializable {
	private static final long serialVersionUID = -5682062339530519785L;
	private static Logger logger = Logger.getLogger(WFRAccess.class);
	/**
	 * Modo de acesso ao fonte de dados
	 */
	private DBConnection db;
	/**
	 * Grupos de acesso mantidos em memoria
	 */
	private HashMap<String, WFRAccessGroup> groups;
	/**
	 * Filled only by addUser, keyed by login; neither getUser overload stores the user it builds
	 * here.
	 */
	private HashMap<String, WFRAccessUser> users;
	/**
	 * nivel default de acessos
	 */
	private WFRAccessPermission defaultPerm;
	/**
	 * Flag selectors compared in setAllPermission to choose which of the five permission
	 * attributes is changed.
	 */
	public final int ENABLED = 1;
	public final int VISIBLE = 2;
	public final int READONLY = 3;
	public final int INCLUDE = 4;
	public final int DELETE = 5;
	/**
	 * Formats the time-of-day text that doLog stores beside the SQL date of a new log row.
	 */
	private DateFormat hf;
	/**
	 * Pre-incremented by addGroup, so the first generated group code is 900001; userGeneratedCode
	 * works the same way in addUser.
	 */
	private int groupGeneratedCode = 900000;
	private int userGeneratedCode = 900000;
	/**
	 * Static lock shared by every instance and used only by updateGroups; addGroup, addUser and
	 * getUser lock on the instance instead.
	 */
	private static Object syncGroupsMap = new Object();
	private WFRSystem sys;
	/**
	 * Set from column 1 of the metadata probe in the constructor; doLog uses it to choose between
	 * a generator-supplied id and a returned generated key.
	 */
	private boolean logAutoincSupport = false;

	/**
	 * Returns the live map; after updateGroups swaps in a new map, a caller holding the old
	 * reference keeps seeing the old groups.
	 */
	public HashMap<String, WFRAccessGroup> getGroups() {
		return this.groups;
	}

	/**
	 * Looks up by map key; addGroup and updateGroups key entries by the group's code.
	 */
	public WFRAccessGroup getGroup(String desc) {
		return this.groups.get(desc);
	}

	public WFRAccess(WFRSystem sys, DBConnection db) throws Exception {
		this.db = db;
		this.sys = sys;
		// Built before any group is loaded; it is the fallback whenever a user is null, has no
		// group, or the group has no matching entry.
		this.defaultPerm = WFRAccessPermission.getDefaultInstance(this);
		logger.info("", sys.getCode(),
				a.a(""));
		this.hf = new SimpleDateFormat("");
		ResultSet rs = null;
		try {
			// Any failure of this probe is swallowed, leaving logAutoincSupport false so doLog
			// takes the generator path.
			rs = db.getResultSet4Metadata(a.a(""));
			this.logAutoincSupport = rs.getMetaData().isAutoIncrement(1);
		} catch (Exception e) {
			// do nothing
		} finally {
			DBConnection.close(rs);
		}
		// Must run before createPermissions, since createOnePermNew drops rows whose group is not
		// yet in the map.
		this.createGroups();
		this.createPermissions();
	}

	private void createGroups() throws Exception {
		// Both maps start fresh; users stays empty until addUser is called.
		this.groups = new HashMap<String, WFRAccessGroup>();
		this.users = new HashMap<String, WFRAccessUser>();
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(
					a.a(""),
					this.sys.getRealCode());
			while (rs.next()) {
				WFRAccessGroup group = new WFRAccessGroup(rs
						.getString(a.a("")), rs.getString(a
						.a("")));
				this.groups.put(rs.getString(a.a("")), group);
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	private void createPermissions() throws Exception {
		// cria permissoes por grupo de usuario..
		ResultSet rs = null;
		try {
			rs = db.getResultSet(a
					.a(""));
			while (rs.next()) {
				createOnePermNew(rs);
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	private void createOnePermNew(ResultSet rs) throws Exception {
		WFRAccessGroup group;
		WFRAccessPermission perm;
		// Rows for a group not loaded by createGroups are skipped without error.
		group = this.groups.get(rs.getString(a.a("")));
		if (group != null) {
			perm = WFRAccessPermission.getInstance(this, rs.getString(a
					.a("")), rs.getString(a
					.a("")), rs.getString(a
					.a("")), rs.getString(a
					.a("")));
			// Caso encontre Menu, form, div ou campo que nao existe ou nao
			// gerenciavel
			if (perm != null) {
				perm.setCode(rs.getInt(a.a("")));
				perm.setEnabled(rs.getString(a
						.a("")));
				perm.setVisible(rs.getString(a
						.a("")));
				// Unlike the other flags, this column is compared and translated into one of two
				// string values before being set.
				perm.setReadOnly(rs.getString(a
						.a("")).equals("") ? "" : "");
				perm.setInclude(rs.getString(a
						.a("")));
				perm.setDelete(rs.getString(a
						.a("")));
				group.setPermission(perm);
			}
		}
	}

	public WFRAccessPermission getDefaultPermission() {
		return defaultPerm;
	}

	/**
	 * Returns null when no row matches the login. Otherwise it builds the user, attaches each
	 * listed group (loading and caching unknown groups on demand), then marks the ids from the
	 * manager query. The three result sets are closed together in the finally block.
	 */
	public WFRAccessUser getUser(String login, DBConnection db) throws Exception {
		WFRAccessUser user = null;
		ResultSet rs = db.getResultSetParameterized(a
				.a("")
				+ "?"
				+ a.a(""), login);
		ResultSet rsgroup = null;
		ResultSet rsmanager = null;
		try {
			if (rs.next()) {
				user = new WFRAccessUser(rs.getInt(a.a("")), rs
						.getString(a.a("")), rs.getString(a.a("")),
						rs.getString(a.a("")).charAt(0), rs.getInt(a.a("")),
						rs.getDate(a.a("")));
				// The root-manager flag is true only when the column text equals the compared
				// value.
				user.setRootManager(rs.getString(a.a("")).equals(""));
				rsgroup = db.getResultSet(a.a("")
						+ rs.getString(a.a("")) + a.a("")
						+ this.sys.getRealCode() + a.a(""));
				while (rsgroup.next()) {
					String groupType = rsgroup.getString(a.a(""));
					WFRAccessGroup userGroup = (WFRAccessGroup) this.groups.get(groupType);
					// Checked once without the lock and again inside it, so two threads missing
					// the same group do not both load and insert it.
					if (userGroup == null) {
						synchronized (this) {
							userGroup = (WFRAccessGroup) this.groups.get(groupType);
							if (userGroup == null) {
								// recuperar a descricao do grupo;
								ResultSet rscode = null;
								try {
									rscode = db.getResultSetParameterized(
											a.a(""),
											Long.parseLong(groupType));
									if (rscode.next()) {
										String groupCode = rscode.getString(a
												.a(""));
										userGroup = new WFRAccessGroup(groupType,
												groupCode);
										// Cached in the shared map for later lookups; a group with
										// no description row is not cached and is skipped for this
										// user.
										this.groups.put(groupType, userGroup);
									}
								} finally {
									DBConnection.close(rscode);
								}

							}
						}
					}
					// coloca o grupo para o usuario
					if (userGroup != null)
						user.addGroup(userGroup);
				}
				rsmanager = db.getResultSet(a
						.a("")
						+ rs.getString(a.a("")));
				while (rsmanager.next())
					if (rsmanager.getString(a.a("")).equals(""))
						user.setManagerOf(rsmanager.getString(a
								.a("")));
			}
		} finally {
			DBConnection.close(rs, rsgroup, rsmanager);
		}
		return user;
	}

	/**
	 * Order follows HashMap iteration and is not stable; an empty users map yields an empty array.
	 */
	public String[] getUsers() {
		String[] users = new String[this.users.values().toArray().length];
		for (int i = 0; i < this.users.values().toArray().length; i++)
			users[i] = ((WFRAccessUser) this.users.values().toArray()[i])
					.getLogin();
		return users;
	}

	/**
	 * Builds a user without querying: idGroup serves as both the user id and the group key, and
	 * login is used as the name too. A non-root user whose group is not loaded is rejected; for a
	 * root manager with no matching group, userGroup is null when passed to addGroup.
	 */
	public WFRAccessUser getUser(String login, DBConnection db, int idGroup,
			char state, int loginTimeout, Date validate, boolean isRootManager)
			throws Exception {
		WFRAccessUser user = new WFRAccessUser(idGroup, login, login, state,
				loginTimeout, validate);
		user.setRootManager(isRootManager);
		WFRAccessGroup userGroup = (WFRAccessGroup) this.groups.get(String
				.valueOf(idGroup));
		if (!isRootManager && userGroup == null) {
			// nao existe grupo
			throw new WFRUserNotLogged(
					ExceptionMessage.ERROR_INEXISTENT_GROUP_ON_AUTHENTICATE_EVENT);
		}
		user.addGroup(userGroup);
		return user;
	}

	/**
	 * Returns defaultPerm for a null user. For several groups, a fresh form instance is reset to
	 * not visible, not enabled, read-only, no include and no delete, and each group's entry is
	 * merged into it with defaultPerm. A single group returns its own entry, falling back to
	 * defaultPerm.
	 */
	public WFRAccessPermission getFormPermission(WFRAccessUser user,
			String form) throws Exception {
		WFRAccessPermission perm;
		if (user == null)
			return this.defaultPerm;
		if (user.moreThanOneGroup()) {
			perm = WFRAccessPermission.getFormInstance(this, form);
			// rodar cada grupo pegando o minimo comum
			perm.setVisible(false);
			perm.setEnabled(false);
			perm.setReadOnly(true);
			perm.setInclude(false);
			perm.setDelete(false);
			// busca as permissoes dos grupos associados ao usuario
			WFRAccessPermission p;
			// The merge sits in the loop's update clause, so it runs after the body assigns p and
			// each group is merged exactly once.
			for (Iterator i = (user.getGroups()).iterator(); i.hasNext(); perm.merge(p,
					this.defaultPerm)) {
				WFRAccessGroup g = (WFRAccessGroup) i.next();
				p = g.getFormPermission(form);
			}
		} else {
			perm = null;
			// soh um grupo
			if (user.getGroup() == null) {
				perm = this.defaultPerm;
			} else {
				perm = user.getGroup().getFormPermission(form);
			}
			// A missing entry for the form falls back to defaultPerm rather than returning null.
			return perm != null ? perm : this.defaultPerm;
		}
		return perm;
	}

	/**
	 * Same resolution as getFormPermission, using report entries and a report instance as the
	 * merge target.
	 */
	public WFRAccessPermission getReportPermission(WFRAccessUser user,
			String report) throws Exception {
		WFRAccessPermission perm;
		if (user == null)
			return this.defaultPerm;
		if (user.moreThanOneGroup()) {
			perm = WFRAccessPermission.getReportInstance(this, report);
			// rodar cada grupo pegando o minimo comum
			perm.setVisible(false);
			perm.setEnabled(false);
			perm.setReadOnly(true);
			perm.setInclude(false);
			perm.setDelete(false);
			// busca as permissoes dos grupos associados ao usuario
			WFRAccessPermission p;
			for (Iterator i = (user.getGroups()).iterator(); i.hasNext(); perm.merge(p,
					this.defaultPerm)) {
				WFRAccessGroup g = (WFRAccessGroup) i.next();
				p = g.getReportPermission(report);
			}
		} else {
			perm = null;
			// soh um grupo
			if (user.getGroup() == null) {
				perm = this.defaultPerm;
			} else {
				perm = user.getGroup().getReportPermission(report);
			}
			return perm != null ? perm : this.defaultPerm;
		}
		return perm;
	}

	/**
	 * Checks every loaded group, not a particular user's, and stops at the first entry with
	 * restrictions; returns false when no group has an entry or there are no groups.
	 */
	public boolean hasMenuRestrictions(String menuCode) {
		WFRAccessPermission p;
		boolean result = false;
		for (Iterator i = this.groups.values().iterator(); i.hasNext();) {
			WFRAccessGroup g = (WFRAccessGroup) i.next();
			p = g.getMenuPermission(menuCode);
			if (p != null) {
				result = result || p.hasRetrictions();
				if (result)
					break;
			}
		}
		return result;
	}

	/**
	 * Same scan as hasMenuRestrictions, over component entries for the given form and component
	 * text.
	 */
	public boolean hasComRestrictions(String form, String componentes) {
		WFRAccessPermission p;
		boolean result = false;
		for (Iterator i = this.groups.values().iterator(); i.hasNext();) {
			WFRAccessGroup g = (WFRAccessGroup) i.next();
			p = g.getComponentPermission(form, componentes);
			if (p != null) {
				result = result || p.hasRetrictions();
				if (result)
					break;
			}
		}
		return result;
	}

	/**
	 * Same resolution as getFormPermission for menus, but there is no early return for a null
	 * user, so user must be non-null here.
	 */
	public WFRAccessPermission getMenuPermission(WFRAccessUser user, String menu)
			throws Exception {
		WFRAccessPermission perm;
		// rodar cada grupo
		if (user.moreThanOneGroup()) {
			perm = WFRAccessPermission.getMenuInstance(this, menu);
			perm.setVisible(false);
			perm.setEnabled(false);
			perm.setReadOnly(true);
			perm.setInclude(false);
			perm.setDelete(false);

			WFRAccessPermission p;
			for (Iterator i = (user.getGroups()).iterator(); i.hasNext(); perm.merge(p,
					this.defaultPerm)) {
				WFRAccessGroup g = (WFRAccessGroup) i.next();
				p = g.getMenuPermission(menu);
			}
		} else {
			perm = null;
			if (user.getGroup() == null) {
				perm = this.defaultPerm;
			} else {
				perm = user.getGroup().getMenuPermission(menu);
			}
			return perm != null ? perm : this.defaultPerm;
		}
		return perm;
	}

	/**
	 * Same resolution as getFormPermission for a component/sub-component pair; the local groups
	 * list shadows the field of the same name.
	 */
	public WFRAccessPermission getComponentPermission(WFRAccessUser user,
			String component, String subComponent) throws Exception {
		WFRAccessPermission perm;
		if (user == null)
			return this.defaultPerm;
		if (user.moreThanOneGroup()) {
			perm = WFRAccessPermission.getComponentInstance(this, component,
					subComponent);
			List groups = user.getGroups();
			// rodar cada grupo pegando o minimo comum
			perm.setVisible(false);
			perm.setEnabled(false);
			perm.setReadOnly(true);
			perm.setInclude(false);
			perm.setDelete(false);

			// busca as permissoes dos grupos associados ao usuario
			WFRAccessPermission p;
			for (Iterator i = groups.iterator(); i.hasNext(); perm.merge(p,
					this.defaultPerm)) {
				WFRAccessGroup g = (WFRAccessGroup) i.next();
				p = g.getComponentPermission(component, subComponent);
			}
		} else {
			// soh um grupo
			perm = null;
			if (user.getGroup() == null) {
				perm = this.defaultPerm;
			} else {
				perm = user.getGroup().getComponentPermission(component,
						subComponent);
			}
			return perm != null ? perm : this.defaultPerm;
		}
		return perm;
	}

	/**
	 * Delegates to the form's setLogable, passing filhos as the second flag; the two-argument
	 * overload passes false.
	 */
	public void logForm(DBConnection db, String form, boolean logatual,
			boolean filhos) throws Exception {
		this.sys.getForm(form, db).setLogable(logatual, filhos, db);
	}

	public void logForm(DBConnection db, String form, boolean logatual)
			throws Exception {
		this.logForm(db, form, logatual, false);
	}

	/**
	 * Returns one of two fixed strings depending on doLog(form).
	 */
	public String doHTMLLog(String form) throws Exception {
		return this.doLog(form) ? a.a(
				"") : "";
	}

	// verifica se o formulario deve ser logado
	public boolean doLog(String form) throws Exception {
		return this.sys.getForm(form, this.db).getLogable();
	}

	// grava um novo registro de log ou acrescenta as linhas ao log existente
	public int doLog(DBConnection db, WFRForm form, java.util.Date time, char type,
			String userId, ResultSet old, StringBuffer newRows, int logCode)
			throws Exception {
		int nextId = -1;
		try {
			if (logCode == -1) {
				// form, key, form_desc, time, user, type
				String keyNames = "";
				String keyValues = "";
				// Builds parallel lists of key column names and their values from old; a key that
				// cannot be read from old is skipped.
				for (int i = 0; i < form.getPrimaryKeys().size(); i++) {
					if (keyNames.length() != 0) {
						keyNames += a.a("");
						keyValues += a.a("");
					}
					try {
						keyValues += old
								.getString(((WFRMetaData) form.getPrimaryKeys()
										.get(i)).toString());
						keyNames += ((WFRMetaData) form.getPrimaryKeys().get(i))
								.toString();
					} catch (Exception e) {
						// nao eh uma coluna do options
					}
				}
				String insSql = "";
				if (this.logAutoincSupport) {
					insSql = a.a(
							"");
				} else {
					insSql = a.a(
							"");
				}
				// Parameter order must match the placeholders of the chosen insert: with the
				// generator path the new id comes first, giving eleven values, otherwise ten.
				ArrayList params = new ArrayList(11);
				if (!this.logAutoincSupport) {
					nextId = Integer.parseInt(db.getGenID(a.a(""),
							a.a(""), a
									.a("")));
					params.add(nextId);
				}
				params.add(new Date(time.getTime()));
				params.add(this.hf.format(time));
				params.add(form.getCode());
				params.add(form.getDescription());
				params.add(String.valueOf(type));
				params.add(userId);
				params.add(this.sys.getRealCode());
				params.add(keyNames);
				params.add(keyValues);
				params.add(newRows.toString());
				params.trimToSize();
				// Only on the auto-increment path is a key column name passed, and the result is
				// used as the id only when it is a Number.
				Object res = db.execInsertStatement(insSql, a.a(""),
						this.logAutoincSupport ? a
								.a("") : null, params, null);
				if (this.logAutoincSupport && res != null
						&& res instanceof Number) {
					nextId = ((Number) res).intValue();
				}
			} else {
				ResultSet rs = db.getResultSet(a.a(
						"") + logCode, 1);
				if (rs.next()) {
					String nrs = rs.getString(a.a(""));
					if (nrs == null)
						nrs = "";
					// Example: stored "a" plus new "b" becomes "a\nb"; stored empty becomes "b";
					// empty newRows leaves the text unchanged but it is still written back.
					if (newRows.length() > 0) {
						if (nrs.length() > 0)
							nrs += "\n";
						nrs += newRows.toString();
					}
					// faz o update
					String updSql = a.a(
							"") + logCode;
					PreparedStatement ps = db.getPreparedStatement(updSql);
					ps.setString(1, nrs);
					db.execStatement(ps);
					// else atualiza o log com code = code. e passa os valores
					nextId = logCode;
				}
				DBConnection.close(rs);
			}

		} catch (Exception ex) {
			logger.error("",
					this.sys.getCode(),
					a.a(""), ex);
		}
		return nextId;
	}

	public WFRSystem getSystem() {
		return this.sys;
	}

	/**
	 * Group keys are strings, so the int code is converted before the lookup.
	 */
	public boolean hasGroup(int group) {
		return this.groups.containsKey(String.valueOf(group));
	}

	/**
	 * Linear scan comparing descriptions, unlike hasGroup(int), which looks up by key.
	 */
	public boolean hasGroup(String description) {
		Iterator<WFRAccessGroup> i = this.groups.values().iterator();
		while (i.hasNext()) {
			WFRAccessGroup g = (WFRAccessGroup) i.next();
			if (g.getDescription().equals(description)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasUser(String login) {
		return this.users.containsKey(login);
	}

	/**
	 * Generated groups exist only in memory; nothing is written to the database here, and
	 * updateGroups drops any whose code the query does not return.
	 */
	public synchronized int addGroup(String group) throws Exception {
		this.groupGeneratedCode++;
		WFRAccessGroup g = new WFRAccessGroup(String
				.valueOf(this.groupGeneratedCode), group);
		this.groups.put(String.valueOf(this.groupGeneratedCode), g);
		return this.groupGeneratedCode;
	}

	/**
	 * With group -1 a private group is created from a fixed prefix plus the login; otherwise the
	 * group must already be loaded or WFRException is thrown. A repeated login replaces the
	 * earlier users entry. Returns the group's code parsed as an int.
	 */
	public synchronized int addUser(int group, String login, String name,
			char state, int loginTimeout, Date validate) throws Exception {
		this.userGeneratedCode++;
		WFRAccessUser user = new WFRAccessUser(this.userGeneratedCode, login,
				name, state, loginTimeout, validate);
		WFRAccessGroup userGroup = null;
		if (group == -1) {
			// cria um group para este usuario
			userGroup = this
					.getGroup(String
							.valueOf(this
									.addGroup(a
											.a("")
											+ login)));
		} else {
			userGroup = (WFRAccessGroup) this.getGroup(String.valueOf(group));
			if (userGroup == null) {
				throw new WFRException(ExceptionMessage.ERROR_GROUP_NOT_FOUND,
						group);
			}
		}
		userGroup.addUser(user);
		user.addGroup(userGroup);
		this.users.put(login, user);
		return Integer.parseInt(userGroup.getCode());
	}

	/**
	 * Reloads the group list; codes still present keep their existing group object, and with it
	 * its loaded permissions, while new codes get empty groups and vanished ones are dropped. The
	 * field is replaced only after the new map is complete.
	 */
	public void updateGroups(DBConnection db) throws Exception {
		synchronized (WFRAccess.syncGroupsMap) {
			HashMap<String, WFRAccessGroup> newGroups = new HashMap<String, WFRAccessGroup>();
			ResultSet rs = null;
			try {
				rs = db
						.getResultSetParameterized(
								a.a(""),
								this.sys.getRealCode());
				while (rs.next()) {
					WFRAccessGroup group = new WFRAccessGroup(rs.getString(a
							.a("")), rs.getString(a.a("")));
					newGroups.put(group.getCode(), group);
				}
				WFRAccessGroup newGroup;
				for (Iterator i = this.groups.values().iterator(); i.hasNext();) {
					newGroup = (WFRAccessGroup) i.next();
					if (newGroups.containsKey(newGroup.getCode())) {
						newGroups.put(newGroup.getCode(), newGroup);
					}
				}
				this.groups = newGroups;
			} finally {
				DBConnection.close(rs);
			}
		}
	}

	// //////////////////////////////////PERMISSOES/////////////////////////////////////////
	public void copyPermTo(WFRData data, String form, String component,
			String subComponent, String subItem, String target,
			String targetComponent, String targetSubComponent,
			String targetSubItem) throws Exception {
		WFRAccessPermission perm;
		WFRAccessPermission targetPerm;
		WFRAccessGroup g;
		// For every group, the source and target entries are fetched (each created if missing),
		// all five flags are copied, and the target is persisted.
		for (int i = 0; i < this.groups.values().toArray().length; i++) {
			g = (WFRAccessGroup) this.groups.values().toArray()[i];
			perm = this.getGroupPermission(g.getCode(), form, component,
					subComponent, subItem);
			// tem que criar se nao existir
			targetPerm = this.getGroupPermission(g.getCode(), target,
					targetComponent, targetSubComponent, targetSubItem);
			targetPerm.setEnabled(perm.getEnabled());
			targetPerm.setVisible(perm.getVisible());
			targetPerm.setReadOnly(perm.getReadOnly());
			targetPerm.setInclude(perm.getInclude());
			targetPerm.setDelete(perm.getDelete());
			targetPerm.updatePermission(data.connection(),
					(WFRAccessGroup) this.groups.values().toArray()[i]);
		}
	}

	// altera, em todos os grupos, a permissao indicada por flag
	public void setAllPermission(WFRData data, String form, String component,
			String subComponent, String subItem, int flag, boolean value,
			boolean parentEOF) throws Exception {
		WFRAccessPermission p;
		WFRAccessGroup g;
		boolean updated;
		// With parentEOF set, the chosen flag is toggled whatever value is, and the entry is
		// always persisted. Otherwise it is set to value and persisted only if it changed; for
		// example, VISIBLE with value true persists when visible was false and skips the write
		// when it was already true.
		for (int i = 0; i < this.groups.values().toArray().length; i++) {
			updated = false;
			g = (WFRAccessGroup) this.groups.values().toArray()[i];
			p = this.getGroupPermission(g.getCode(), form, component,
					subComponent, subItem);
			// tem que criar se nao existir
			if (flag == ENABLED) {
				if (parentEOF) {
					updated = true;
					p.setEnabled(!p.getEnabled());
				} else {
					updated = value != p.getEnabled();
					p.setEnabled(value);
				}
			}
			if (flag == VISIBLE) {
				if (parentEOF) {
					updated = true;
					p.setVisible(!p.getVisible());
				} else {
					updated = value != p.getVisible();
					p.setVisible(value);
				}
			}
			if (flag == READONLY) {
				if (parentEOF) {
					updated = true;
					p.setReadOnly(!p.getReadOnly());
				} else {
					updated = value != p.getReadOnly();
					p.setReadOnly(value);
				}
			}
			if (flag == INCLUDE) {
				if (parentEOF) {
					updated = true;
					p.setInclude(!p.getInclude());
				} else {
					updated = value != p.getInclude();
					p.setInclude(value);
				}
			}
			if (flag == DELETE) {
				if (parentEOF) {
					updated = true;
					p.setDelete(!p.getDelete());
				} else {
					updated = value != p.getDelete();
					p.setDelete(value);
				}
			}
			if (updated) {
				// eh necessario atualizar
				p.updatePermission(data.connection(),
						(WFRAccessGroup) this.groups.values().toArray()[i]);
			}
		}
	}

	/**
	 * groupCode must be a loaded key. A missing entry is created and registered in the group in
	 * memory only; persisting is left to the caller's updatePermission.
	 */
	public WFRAccessPermission getGroupPermission(String groupCode,
			String form, String component, String subComponent, String subItem) {
		WFRAccessPermission p;
		WFRAccessGroup g = (WFRAccessGroup) this.groups.get(groupCode);
		p = g.getPermission(form, component, subComponent, subItem);
		// tem que criar se nao existir
		if (p == null) {
			p = WFRAccessPermission.getInstance(this, form, component,
					subComponent, subItem);
			g.setPermission(p);
		}
		return p;
	}
}
