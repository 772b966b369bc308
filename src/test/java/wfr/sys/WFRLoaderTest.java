package wfr.sys;

import static org.junit.Assert.fail;

import org.junit.Test;

import wfr.exceptions.SystemNotFoundException;

public class WFRLoaderTest {

	/** The loader starts its scheduler and reads its WFRE list (none here) before it looks the system up. */
	@Test
	public void anUndeployedSystemIsNotFound() throws Exception {
		for (String id : new String[] { "", "1" }) {
			try {
				WFRLoader.getWFR(id);
				fail(id);
			} catch (SystemNotFoundException e) {
			}
		}
	}
}
