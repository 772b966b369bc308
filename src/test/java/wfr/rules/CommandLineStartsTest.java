package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.jdom.JDOMException;
import org.junit.Test;

import wfr.util.WFRConfig;

public class CommandLineStartsTest {

	private static File write(String name, String text) throws Exception {
		File dir = Files.createTempDirectory("rules").toFile();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void ruleCommandLineStopsOnItsEmptiedKeys() throws Exception {
		// every required key is an emptied literal: none is found
		try {
			new RuleCommandLineExecutor(new String[0]);
			fail();
		} catch (Exception e) {
			assertEquals("\n\n\n\n", e.getMessage());
		}
		// an argument's value is read as the request XML, whose parser gets an emptied property name
		File request = write("request.xml", "<request><rule>Soma</rule></request>");
		try {
			new RuleCommandLineExecutor(new String[] { "=" + request.getPath() });
			fail();
		} catch (JDOMException e) {
		}
	}

	@Test
	public void webServiceImporterStopsReadingTheWsdl() throws Exception {
		File wsdl = write("echo.wsdl", "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' name='Echo'"
				+ " targetNamespace='urn:echo'><service name='EchoService'/></definitions>");
		// the name of the proxy property read before opening the WSDL is an emptied literal
		try {
			new WebServiceImporter().callService(wsdl.toURI().toString(), "EchoPort", "echo", new Variant("x"));
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void webServiceExporterStopsOnItsEmptiedPattern() throws Exception {
		File ws = write("SISWS.java", "public class SISWS {}");
		String dir = WFRConfig.dir();
		WFRConfig.setContext(ws.getParent());
		// the file suffix and the operation pattern are emptied: every file is read and the pattern has no group
		try {
			WebServiceExporter.getListOfWebServices();
			fail();
		} catch (IndexOutOfBoundsException e) {
		} finally {
			WFRConfig.setContext(dir);
		}
	}
}
