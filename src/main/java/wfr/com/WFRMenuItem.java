/*
 * Menu entry that may open a form and shows an image, built either from a database menu row or
 * from values read from the menu XML. Access is checked per user against this entry's code.
 */
package wfr.com;

import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRMenuItem extends WFRMenu {
	protected WFRForm form = null;
	protected WFRImage image;
	protected DBConnection db;

	public void setForm(WFRForm menuForm) {
		form = menuForm;

	}

	public WFRMenuItem(WFRSystem wfrSystem) {
		super(wfrSystem);
	}

	/**
	 * Permission is looked up per user by this menu code rather than taken from the default.
	 */
	@Override
	public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access) throws Exception {
		return access.getMenuPermission(user, code);
	}

	public WFRMenuItem(WFRSystem wfrSystem, String menuDescription, String menuCode, WFRForm menuForm) throws Exception {
		super(wfrSystem);
		code = menuCode;
		description = menuDescription.replaceAll(a.a(""), "");
		form = menuForm;
	}

	/**
	 * getInt reads a SQL NULL as 0, so a missing image column gives image 0. A form is loaded only
	 * when the form column is non-null and its numeric value is not 0.
	 */
	public WFRMenuItem(DBConnection conn, ResultSet rs, WFRSystem wfrSystem) throws Exception {
		this(wfrSystem);
		this.db = conn;
		code = rs.getString(a.a(""));
		String htd = rs.getString(a.a(""));
		if (htd == null) htd = "";
		description = htd.trim().replaceAll(a.a(""), "");
		image = new WFRImage(wfrSystem, conn, rs.getInt(a.a("")));

		if (rs.getString(a.a("")) != null && rs.getInt(a.a("")) != 0) {
			String formName = rs.getString(a.a(""));
			form = wfrSystem.getForm(formName, conn);
		}

	}

	public WFRForm getForm() {
		return form;
	}

	//Instancia o objeto WFRForm de acordo com o Menu lido
	public WFRMenuItem(DBConnection conn, String menuCode, String menuDescription, String imageCode, String formCode, WFRSystem wfrSystem) throws Exception {
		super(wfrSystem);
		this.db = conn;
		code = menuCode;
		String htd = menuDescription;
		if (menuDescription == null) htd = "";
		description = htd.trim().replaceAll(a.a(""), "");
		// A null imageCode maps to image 0; a non-numeric one throws NumberFormatException out of
		// the constructor.
		image = new WFRImage(wfrSystem, conn, (imageCode != null) ? Integer.parseInt(imageCode) : 0);

		// A null formCode or "0" leaves form null; any other value must parse as an integer or the
		// constructor throws.
		if (formCode != null && Integer.parseInt(formCode) != 0) {
			form = wfrSystem.getForm(formCode, conn);
		}
	}

	public WFRImage getImage() {
		return image;
	}

}
