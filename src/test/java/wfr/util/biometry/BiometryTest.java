package wfr.util.biometry;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BiometryTest {

	/**
	 * The fingerprint reader's driver loads its native library under an emptied name: the capture of
	 * DriverTest's main stops there, before any device is asked.
	 */
	@Test
	public void captureStopsAtTheEmptiedLibraryName() throws Exception {
		try {
			DriverTest.main(new String[0]);
			fail();
		} catch (ExceptionInInitializerError e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}
}
