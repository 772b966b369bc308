/*
 * A form tab that holds its components in insertion order and sorts by a numeric order read from
 * its title; the search flag marks tabs that carry search fields.
 */
package wfr.com;

import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

public class WFRTab implements Comparable<WFRTab> {

	/**
	 * Define si este tab es un tab con campos de busqueda
	 */
	private boolean searchTab = false; 
	
	private String name;
	private Integer order;
	
	private List<WFRComponent> components;

	/**
	 * Shorthand for a tab that is not a search tab.
	 */
	public WFRTab(String title, Resources rb) {
		this(title, rb, false);
	}
	
	public WFRTab(String title, Resources rb, boolean searchTab) {
		this.searchTab = searchTab;
		try {
			// A title looks like "02 Datos": the first two characters are the order, and the text
			// from the fourth character on, trimmed, is the name, giving order 2 and name "Datos".
			// A null, empty, too short or non-numeric title falls back to the insert label with
			// order 0.
			if (title == null || title.length() == 0) {
				this.name = rb.getString(ExceptionMessage.LABEL_INSERT);
				this.order = 0;
			} else {
				this.name = title.substring(3, title.length()).trim();
				this.order = new Integer(title.substring(0, 2));
			}
		} catch (Exception e) {
			this.name = rb.getString(ExceptionMessage.LABEL_INSERT);
			this.order = 0;
		}
		components = new ArrayList<WFRComponent>();
		// replaceAll treats its first argument as a regular expression and deletes every match
		// from the name.
		this.name = this.name.replaceAll(a.a(""), "");
	}

	public String getName() {
		return name;
	}

	/**
	 * Orders by the numeric prefix; order is never null, because every constructor path sets it.
	 */
	public int compareTo(WFRTab other) {
		return order.compareTo(other.getOrder());
	}

	public List<WFRComponent> getComponents() {
		return components;
	}

	public void addComponent(WFRComponent c) {
		components.add(c);
	}

	public Integer getOrder() {
		return order;
	}
	
	public boolean isSearchTab() {
		return searchTab;
	}
}
