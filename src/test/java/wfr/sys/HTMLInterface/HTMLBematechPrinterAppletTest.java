package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;

import java.util.Scanner;

import org.junit.Test;

public class HTMLBematechPrinterAppletTest {

	/** Runs in a JVM of its own: an Applet can be made only where AWT is not headless (it needs no display for that). */
	public static void main(String[] args) {
		HTMLBematechPrinterApplet applet = new HTMLBematechPrinterApplet();
		System.out.print(applet.verificaEstadoImpressora() + "|" + applet.dataHoraImpressora() + "|" + applet.monitoramentoPapel());
	}

	@Test
	public void statusReadsWhenNoPrinterAnswers() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=false",
				"-cp", System.getProperty("java.class.path"), getClass().getName()).redirectErrorStream(true).start();
		String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(out, 0, p.waitFor());
		// the device library writes nothing: three status bytes 0 (listToJs joins them with its emptied separators),
		// empty date and time, paper state 0
		assertEquals("000||0", out);
	}
}
