package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class HTMLTextPrinterAppletTest {

	/** Started from a page that gives no parameter on port names, the applet keeps fixing the port it prints to. */
	@Test
	public void portsStayFixedWithoutTheParameter() throws Exception {
		System.setProperty("java.awt.headless", "false");
		HTMLTextPrinterApplet applet = new HTMLTextPrinterApplet();
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				}));
		applet.start();
		assertTrue(HTMLTextPrinterApplet.fixPortName);
	}
}
