package wfr.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import wfr.util.WFRConfig;

public class AutoDeployTest {

	/**
	 * Each package in the autodeploy folder (its file pattern is emptied: every file) is extracted to a temporary
	 * file and read as forms; the forms' XPath is emptied, and the report of that error stops at the system's
	 * Resources. The temporary file is removed all the same.
	 */
	@Test
	public void aPackageIsExtractedAndReadAndItsTemporaryFileRemoved() throws Exception {
		String old = WFRConfig.dir();
		WFRConfig.setContext(Files.createTempDirectory("deploy").toString());
		File dir = new File(WFRConfig.autodeployDir());
		File pkg = new File(dir, "forms.frz");
		try {
			OutputStream out = new GZIPOutputStream(new FileOutputStream(pkg));
			out.write("<forms/>".getBytes("UTF-8"));
			out.close();
			try {
				new AutoDeploy(TestSystems.system()).process();
				fail();
			} catch (LinkageError e) {
			}
			assertArrayEquals(new String[] { "forms.frz" }, dir.list());
		} finally {
			pkg.delete();
			WFRConfig.setContext(old);
		}
	}
}
