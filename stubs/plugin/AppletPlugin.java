/*
 * Stands in for the browser's Java plug-in, the host of the applets of wfr.sys.HTMLInterface (no registry serves it,
 * and Java 17 has no applet viewer). It does the plug-in's part and nothing more: it makes the applet named by the
 * first argument, gives it an AppletStub that answers the parameters of its <applet> tag (the other arguments, as
 * name=value) with the app's address as document and code base, then calls init() and start().
 *
 *   java -Djava.awt.headless=false -cp ... plugin.AppletPlugin wfr.sys.HTMLInterface.HTMLDigitalCaptureApplet name=value ...
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletPlugin implements AppletStub {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final URL base;

	public AppletPlugin(URL base) {
		this.base = base;
	}

	public static void main(String[] args) throws Exception {
		AppletPlugin stub = new AppletPlugin(new URL("http://localhost:8080/"));
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			stub.parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(stub);
		applet.init();
		applet.start();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
