/*
 * Stands in for netscape.javascript.JSObject of the Java Plug-in (plugin.jar, outside code that no registry serves;
 * the JDK's module jdk.jsobject keeps the class but not its getWindow). Only the members the applets
 * wfr.sys.HTMLInterface.HTMLLocalReportApplet and HTMLDigitalCaptureApplet call. With no browser plug-in to hand
 * the window of an applet, getWindow throws JSException, as the plug-in does when it has no window for the applet.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	protected JSObject() {
	}

	public abstract Object eval(String s) throws JSException;

	public static JSObject getWindow(Applet applet) throws JSException {
		throw new JSException();
	}
}
