package wfr.tags;

import static org.junit.Assert.fail;

import javax.servlet.jsp.PageContext;

import org.junit.Test;

import wfr.web.FakeHttp;

public class TagsTest {

	/**
	 * The message, parameter and import tags take the page's Resources first; its bundle base name is an emptied
	 * literal, so each tag stops there (ExceptionInInitializerError at first, NoClassDefFoundError after).
	 */
	@Test
	public void tagsStopAtTheResourcesBundle() throws Exception {
		FakeHttp h = new FakeHttp();
		PageContext pc = h.pageContext();
		MessageTag m = new MessageTag();
		m.setJspContext(pc);
		m.setKey("{0}");
		m.setUseProperties(false);
		ImportTag i = new ImportTag();
		i.setJspContext(pc);
		i.setSrc("x.js");
		MessageParamTag p = new MessageParamTag();
		p.setJspContext(pc);
		for (javax.servlet.jsp.tagext.SimpleTagSupport tag : new javax.servlet.jsp.tagext.SimpleTagSupport[] { m, i, p }) {
			try {
				tag.doTag();
				fail(tag.getClass().getName());
			} catch (LinkageError e) {
			}
		}
	}

	/**
	 * The page controllers (the controller tag of the pages, the admin panel's tag) and the page's locale function
	 * take the request's Resources first, and stop there.
	 */
	@Test
	public void controllersStopAtTheResourcesBundle() throws Exception {
		FakeHttp h = new FakeHttp();
		JSPControllerTag controller = new JSPControllerTag();
		controller.setPageContext(h.pageContext());
		JSPAdminControllerTag admin = new JSPAdminControllerTag();
		admin.setJspContext(h.pageContext());
		try {
			controller.doStartTag();
			fail();
		} catch (LinkageError e) {
		}
		try {
			admin.doTag();
			fail();
		} catch (LinkageError e) {
		}
		try {
			JspFunctionsTag.locale(h.request);
			fail();
		} catch (LinkageError e) {
		}
	}
}
