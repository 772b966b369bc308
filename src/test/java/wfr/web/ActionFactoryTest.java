package wfr.web;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import wfr.exceptions.WFRException;

public class ActionFactoryTest {

	/**
	 * The package put before the action's name is an emptied literal, and the name's first letter is
	 * upper-cased: no name, short or full, reaches a class of wfr.web.actions.
	 */
	@Test
	public void actionNamesStopAtTheEmptiedPackage() throws Exception {
		FakeHttp h = new FakeHttp();
		for (String name : new String[] { "remainSessionAction", "wfr.web.actions.RemainSessionAction" }) {
			try {
				ActionFactory.getAction(h.request, h.response, h.context, name);
				fail(name);
			} catch (ClassNotFoundException e) {
			}
		}
	}

	@Test
	public void refusesARequestWithNoAction() throws Exception {
		FakeHttp h = new FakeHttp();
		try {
			ActionFactory.getAction(h.request, h.response, h.context, " ");
			fail();
		} catch (WFRException e) {
		} catch (LinkageError e) {
			// building the exception's message reaches Resources, whose bundle base name is an emptied literal
		}
	}

	/**
	 * Every class of wfr.web.actions is an Action with the constructor the factory calls; made as the factory makes
	 * it, each takes the page's interface first: with none in the session, a new one, which stops at Resources, or
	 * for the actions that need a loaded system, an error (whose message stops there too).
	 */
	@Test
	public void everyActionIsMadeAsTheFactoryMakesIt() throws Exception {
		File dir = new File(Action.class.getResource("actions").toURI());
		int n = 0;
		for (String file : dir.list()) {
			if (!file.endsWith(".class") || file.contains("$"))
				continue;
			Class<?> c = Class.forName("wfr.web.actions." + file.substring(0, file.length() - 6));
			FakeHttp h = new FakeHttp();
			try {
				Action.class.cast(c.getConstructor(HttpServletRequest.class, HttpServletResponse.class, ServletContext.class)
						.newInstance(h.request, h.response, h.context));
				fail(c.getName());
			} catch (InvocationTargetException e) {
				assertTrue(c.getName(), e.getCause() instanceof LinkageError || e.getCause() instanceof WFRException);
			}
			n++;
		}
		assertTrue(n > 60);
	}
}
