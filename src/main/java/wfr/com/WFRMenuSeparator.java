/*
 * Menu entry that marks a divider, optionally tied to a system and a code.
 */
package wfr.com;

public class WFRMenuSeparator extends WFRMenu {

	public WFRMenuSeparator() {
	}

	public WFRMenuSeparator(WFRSystem wfrSystem, String menuCode) {
		super(wfrSystem);
		code = menuCode;

	}

}
