/*
 * Holds one user's identity, group memberships, manager rights and password or access-period
 * expiration settings. The expiration checks work from three fields: a type character, a day count
 * and a base date. The deadline is the base date plus the day count. 'T' means the password must
 * be changed after the deadline, and 'E' means the access period has ended after it. Any other
 * type, or root-manager status, skips both checks. Two shared instances, DEFAULT_USER and
 * ANONYMOUS_USER, are built once at class load and given the default group.
 */
package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;

public class WFRAccessUser implements Serializable {

	/**
	 * Form codes this user manages, used as a set: only the keys are read, by isManagerOf.
	 */
	private HashMap<String, String> sysManager;
	private int code;
	private String login;
	private String name;
	public WFRAccessUser(int codUser, String login, String nomeUser, char type, int days, java.sql.Date date) {
		sysManager = new HashMap<String, String>();
		manager = false;
		manyGroups = false;
		internal = true;
		create(codUser, login, nomeUser, type, days, date);
	}

	public char getLoginType() {
		return type;
	}

	public boolean isInternal() {
		return internal;
	}

	public WFRAccessGroup getGroup() {
		if ((group == null) || (group.size() <= 0)) {
			return null;
		} else {
			return group.get(0);
		}
	}

	public List<WFRAccessGroup> getGroups() {
		return group;
	}
	/**
	 * Ordered group list whose first entry counts as the primary group; manyGroups must be kept in
	 * step with its size.
	 */
	private ArrayList<WFRAccessGroup> group = new ArrayList<WFRAccessGroup>();

	public boolean moreThanOneGroup() {
		return manyGroups;
	}

	public static final WFRAccessUser DEFAULT_USER;
	public static final WFRAccessUser ANONYMOUS_USER;

	private boolean manager;
	private boolean manyGroups;
	private boolean internal;

	private char type;
	private int days;
	private Date date;

	static {
		// Both shared users use code -1, expiration type 'N' and a null date, so create sets their
		// base date to the class-load time.
		DEFAULT_USER = new WFRAccessUser(-1, a.a(""), a.a(""), 'N', 0, null);
		DEFAULT_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP);
		ANONYMOUS_USER = new WFRAccessUser(-1, a.a(""), a.a(""), 'N', 0, null);
		ANONYMOUS_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP);
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	public String getLogin() {
		return login;
	}

	public void setGroup(WFRAccessGroup groupId) {
		// Replaces the whole list with a one-element list, so the user is left with only this
		// group and manyGroups is reset.
		manyGroups = false;
		group = new ArrayList<WFRAccessGroup>(1);
		group.add(groupId);
	}

	private static final long serialVersionUID = -3881180274206593751L;

	public void addGroup(WFRAccessGroup groupId) {
		group.add(groupId);
		// The flag becomes true once a second group is added, and adding the same group twice also
		// counts.
		manyGroups = group.size() > 1;
	}

	public void refresh(DBConnection s) throws Exception {
		;
	}

	public void setInternal(boolean f) {
		internal = f;
	}

	public boolean isManagerOf(String form) {
		// Root managers manage every form; anyone else needs this exact form code registered
		// through setManagerOf.
		return manager || sysManager.containsKey(form);
	}

	public void create(int codUser, String login, String nomeUser, char type, int days, java.sql.Date date) {
		this.login = login;
		name = nomeUser;
		this.code = codUser;
		this.type = type;
		this.days = days;
		// A null date means the clock starts now; otherwise the millisecond value is copied into a
		// plain java.util.Date.
		if (date == null) {
			this.date = new Date();
		} else {
			this.date = new Date(date.getTime());
		}
	}

	public void setExpirationType(char dtExpType) {
		type = dtExpType;
	}

	public void setExpirationDays(int expDays) {
		// The value -1 is turned into a 30-day window, and any other value, including 0, is kept
		// as given.
		days = (expDays == -1) ? 30 : expDays;
	}

	public void setExpirationDate(java.sql.Date expData) {
		date = (expData == null) ? new Date() : new Date(expData.getTime());
	}

	public void setManagerOf(String formCode) {
		sysManager.put(formCode, "");
	}

	public void setRootManager(boolean f) {
		manager = f;
	}

	public boolean isRootManager() {
		return manager;
	}

	public void checkMustChangePasswordAtLogon() throws WFRMustChangePassword {
		if (!manager && (type == 'T')) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DATE, days);
			// The comparison is to the millisecond, so time of day counts: with days = 30, the
			// check starts failing exactly 30 days after the stored base timestamp.
			if (cal.compareTo(Calendar.getInstance()) < 0) {
				throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD);
			}
		}
	}

	public void checkAccessPeriodExpiredAtLogon() throws WFRUserNotLogged {
		if (!manager && (type == 'E')) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DATE, days);
			if (cal.compareTo(Calendar.getInstance()) < 0) {
				throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
			}
		}
	}

	/**
	 * Does both expiration checks in one call. At logon an expired period is reported as not
	 * logged in and an overdue password as must-change. Outside logon, both cases are reported as
	 * access denied, keeping the same message.
	 */
	public void checkAccess(boolean isAtLogon) throws WFRUserNotLogged, WFRAccessDenied, WFRMustChangePassword {
		if (!manager) {
			if (type == 'E') {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.DATE, days);
				if (cal.compareTo(Calendar.getInstance()) < 0) {
					if (isAtLogon) {
						throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
					} else {
						throw new WFRAccessDenied(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
					}
				}
			} else if (type == 'T') {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.DATE, days);
				if (cal.compareTo(Calendar.getInstance()) < 0) {
					if (isAtLogon) {
						throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD);
					} else {
						throw new WFRAccessDenied(ExceptionMessage.ERROR_CHANGE_PASSWORD);
					}
				}
			}
		}
	}

}
