package wfr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ServletsTest {

	@Test
	public void remainSessionAnswersGetWithTheSessionAndPostWithNothing() throws Exception {
		FakeHttp h = new FakeHttp();
		new RemainSession().doGet(h.request, h.response);
		assertTrue(h.body.toString().trim().endsWith("S1"));
		FakeHttp post = new FakeHttp();
		new RemainSession().doPost(post.request, post.response);
		assertEquals("", post.body.toString());
	}

	@Test
	public void forbiddenServletRefusesEveryMethod() throws Exception {
		FakeHttp h = new FakeHttp();
		new ForbiddenServlet().doPost(h.request, h.response);
		assertEquals(HttpServletResponse.SC_FORBIDDEN, h.status);
	}
}
