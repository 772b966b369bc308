package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRUserNotLogged;

public class HTMLAdminInterfaceTest {

	/**
	 * The admin logon counts each wrong password, not only empty ones: past its limit of tries, a logon is refused
	 * before the password is looked at. (No settings folder is set, so every password here is wrong.)
	 */
	@Test
	public void wrongPasswordsCountTowardsTheLimit() throws Exception {
		HTMLAdminInterface admin = new HTMLAdminInterface(null);
		PrintWriter out = new PrintWriter(new StringWriter());
		ExceptionMessage refusal = null;
		for (int i = 0; i < 7; i++) {
			try {
				admin.logon(out, "admin", "guess" + i, null, null);
				fail();
			} catch (WFRUserNotLogged e) {
				refusal = e.getLabelMessage();
			}
		}
		assertEquals(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, refusal);
	}
}
