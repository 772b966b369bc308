/*
 * Holds the attributes of one shortcut (id, code, description, image, link, screen position, type
 * and manager flag) as a serializable bean. Equality rests only on a non-empty id. The two link
 * builders join the type's function, a root URL, the code and either a report name or a form's
 * size.
 */
package wfr.com;

import java.io.Serializable;

import unnamed.a;

public class WFRShortcut implements Serializable {
	private static final long serialVersionUID = -6789859688458871934L;
	private String id;
	private String description;
	private String imageSource;
	/**
	 * A new shortcut counts as a manager shortcut until setForManager(false) is called.
	 */
	private boolean forManager = true;
	private String link;
	private String positionLeft;
	private String positionTop;
	/**
	 * Both link builders call getFunction() on this, so it must be set beforehand or they throw
	 * NullPointerException.
	 */
	private WFRShortcutType type;
	private String code;

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImageSource() {
		return imageSource;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}

	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}

	public boolean isForManager() {
		return forManager;
	}
	public void setForManager(boolean forManager) {
		this.forManager = forManager;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public void setPositionLeft(String positionLeft) {
		this.positionLeft = positionLeft;
	}
	public String getPositionLeft() {
		return positionLeft;
	}
	public void setPositionTop(String positionTop) {
		this.positionTop = positionTop;
	}
	public String getPositionTop() {
		return positionTop;
	}

	/**
	 * Code and type are left out of this text.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(a.a("")).append(getId());
		sb.append(a.a("")).append(getDescription());
		sb.append(a.a("")).append(getImageSource());
		sb.append(a.a("")).append(getLink());
		sb.append(a.a("")).append(getPositionLeft());
		sb.append(a.a("")).append(getPositionTop());
		sb.append(a.a("")).append(isForManager());
		return sb.toString();
	}

	/**
	 * A shortcut whose id is null or empty equals only itself. For example, two distinct shortcuts
	 * with id "" compare unequal, while ids "7" and "7" compare equal.
	 */
	public boolean equals(Object o){
		boolean result = false;
		if(this == o){
			result = true;
		}else if(o instanceof WFRShortcut){
			WFRShortcut eAtalho = (WFRShortcut)o;
			if((this.getId() != null)&&(!this.getId().equals(""))){
				if((eAtalho.getId() != null)&&(!eAtalho.getId().equals(""))){
					result = this.getId().equals(eAtalho.getId());
				}
			}
		}
		return result;
	}

	/**
	 * The pieces are appended in a fixed order, with separator strings between them. pReport must
	 * not be null, since getName() is called on it.
	 */
	public String getLinkByReport(String pRootURL, WFRReport pReport) throws Exception{
		StringBuilder sb = new StringBuilder();
		sb.append(getType().getFunction());
		sb.append(a.a(""));
		sb.append(pRootURL);
		sb.append(a.a(""));
		sb.append(getCode());
		sb.append(a.a(""));
		sb.append(pReport.getName());
		sb.append(a.a(""));

		return sb.toString();
	}

	/**
	 * Same layout as getLinkByReport, with the form's width and height in place of the report
	 * name.
	 */
	public String getLinkByForm(String pRootURL, WFRForm pForm) throws Exception{
		StringBuilder sb = new StringBuilder();
		sb.append(getType().getFunction());
		sb.append(a.a(""));
		sb.append(pRootURL);
		sb.append(a.a(""));
		sb.append(getCode());
		sb.append(a.a(""));
		sb.append(pForm.getWidth());
		sb.append(a.a(""));
		sb.append(pForm.getHeight());
		sb.append(a.a(""));

		return sb.toString();
	}

	public void setType(WFRShortcutType type) {
		this.type = type;
	}

	public WFRShortcutType getType() {
		return type;
	}
}
