package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Scanner;
import java.util.regex.Pattern;

import org.junit.Test;

public class HTMLDigitalCaptureAppletTest {

	/** The plug-in's part (plugin.AppletPlugin): init() and start() with the tag's parameters, in a JVM where AWT is not headless. */
	@Test
	public void initStopsWhereSoReadsItsHiddenProperty() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=false",
				"-cp", System.getProperty("java.class.path"), "plugin.AppletPlugin", HTMLDigitalCaptureApplet.class.getName(),
				"locale=pt_BR").redirectErrorStream(true).start();
		String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(out, 0, p.waitFor());
		// init() prints what stops it and returns: so() reads System.getProperty(""), before the library is extracted
		assertTrue(out, out.startsWith("java.lang.IllegalArgumentException: key can't be empty"));
		assertTrue(out, Pattern.compile("System\\.getProperty\\(.*\\n\\s+at wfr\\.sys\\.HTMLInterface\\.HTMLDigitalCaptureApplet\\.so\\("
				+ ".*\\n.*\\.isWindows\\(.*\\n.*\\.extractLib\\(.*\\n.*\\.jbInit\\(.*\\n.*\\.init\\(").matcher(out).find());
	}
}
