/*
 * Menu entry holding a command string, whose code is the owning system's code with menuCode
 * appended.
 */
package wfr.com;

public class WFRMenuGeneric extends WFRMenu {

	private String command;

	public WFRMenuGeneric(WFRSystem wfrSystem, String menuDescription, String menuCode, String cmd) {
		super(wfrSystem, menuDescription, wfrSystem.getCode() + menuCode);
		command = cmd;
	}

	public String getCommand() {
		return command;
	}

}
