package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.web.FakeHttp;

public class WFRRuleClientTest {

	/** The progress bar's text goes into the page's script as the text of a string, as its first text does. */
	@Test
	public void progressBarTextStaysText() throws Exception {
		StringWriter page = new StringWriter();
		WFRRuleClient client = new WFRRuleClient(null, null, new PrintWriter(page));
		client.setTextProgressBar("O'Brien \"ok\"");
		assertFalse(page.toString(), page.toString().contains("'") || page.toString().contains("\""));
	}

	/** A client made without a request uses the current request for session attributes. */
	@Test
	public void clientWithoutRequestUsesTheCurrentRequestsSession() throws Exception {
		FakeHttp http = new FakeHttp();
		HTMLInterface.CURRENT_REQUEST.set(http.request);
		WFRRuleClient client = new WFRRuleClient(null, null, new PrintWriter(new StringWriter()));
		client.setAttribute("x", 1);
		assertEquals(1, http.sessionAttributes.get("x"));
		assertEquals(1, client.getAttribute("x"));
	}
}
