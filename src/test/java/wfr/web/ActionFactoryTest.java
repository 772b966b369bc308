package wfr.web;

import static org.junit.Assert.fail;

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
}
