package wfr.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import net.sf.jasperreports.engine.JRException;
import wfr.com.report.ScriptletReportScriplet;
import wfr.exceptions.WFRException;

/**
 * Runs the .jrxml shipped beside this test through WFRJasperReport, as far as the code's hidden strings let it.
 */
public class WFRJasperReportTest {

	/**
	 * create() compiles the report on its first use, from the file whose name it cuts out of the content between
	 * emptied markers: the name is empty, the reports folder of the unset WFRConfig too, and the loader fails.
	 */
	@Test
	public void reportCompileStopsAtTheEmptiedFileName() throws Exception {
		File jrxml = new File(getClass().getResource("WFRJasperReportTest.jrxml").toURI());
		WFRJasperReport report = new WFRJasperReport(TestSystems.system(),
				new StringBuffer(new String(Files.readAllBytes(jrxml.toPath()), "UTF-8")));
		report.setName("rows");
		try {
			report.components();
			fail();
		} catch (WFRException e) {
			assertTrue(e.getCause() instanceof JRException);
		}
	}

	/** Nobody reads the report executable's output: run() must end though it writes more than a pipe holds. */
	@Test(timeout = 30000)
	public void runEndsWhenTheExecutableWritesMoreThanAPipeHolds() throws Exception {
		File script = File.createTempFile("report", ".sh");
		script.deleteOnExit();
		Files.write(script.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero\nhead -c 200000 /dev/zero >&2\n".getBytes());
		script.setExecutable(true);
		WFRReport report = new WFRReport(TestSystems.system(), new StringBuffer("report")) {
			@Override
			public String getCmd() {
				return script.getPath();
			}
		};
		assertEquals(36, report.run(null, "", "", "", "pdf", "", "TST", false).length());
	}

	/** Every content begins with the factory's emptied markers, so it makes a Maker report of it. */
	@Test
	public void factoryTakesEveryContentForAMakerReport() throws Exception {
		assertTrue(WFRReportFactory.getInstance(null, new StringBuffer("<jasperReport/>")) instanceof WFRMakerReport);
	}

	/** The reports' scriptlet prints its masked values from its main: the masks are emptied, the values stand as they are. */
	@Test
	public void theScriptletMainPrintsItsValuesUnmasked() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bytes, true));
		try {
			ScriptletReportScriplet.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = bytes.toString().split("\r?\n");
		assertEquals("", lines[1]);
		assertEquals("1.57777454454E8", lines[2]);
		assertEquals(new java.sql.Date(0).toString(), lines[3]);
	}
}
