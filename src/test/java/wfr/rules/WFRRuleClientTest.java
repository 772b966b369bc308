package wfr.rules;

import static org.junit.Assert.assertFalse;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class WFRRuleClientTest {

	/** The progress bar's text goes into the page's script as the text of a string, as its first text does. */
	@Test
	public void progressBarTextStaysText() throws Exception {
		StringWriter page = new StringWriter();
		WFRRuleClient client = new WFRRuleClient(null, null, new PrintWriter(page));
		client.setTextProgressBar("O'Brien \"ok\"");
		assertFalse(page.toString(), page.toString().contains("'") || page.toString().contains("\""));
	}
}
