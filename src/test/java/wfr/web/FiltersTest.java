package wfr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;

import org.junit.After;
import org.junit.Test;

import wfr.util.WFRConfig;

public class FiltersTest {

	/** Some of these set the web folder from their request: each test leaves it as it found it. */
	private final String dir = WFRConfig.dir();

	@After
	public void restoreTheWebFolder() {
		WFRConfig.setContext(dir);
	}

	private boolean chained;
	private final FilterChain chain = (q, r) -> chained = true;

	private FakeHttp filter(Filter filter, FakeHttp h) throws Exception {
		filter.init(h.filterConfig);
		filter.doFilter(h.request, h.response, chain);
		return h;
	}

	/**
	 * ContextFilter sets the app up before the chain: its settings folder is looked up by an emptied property name,
	 * or, where the settings were read before, it takes the request's Resources, which stop at their bundle.
	 */
	@Test
	public void contextFilterStopsAtTheSettingsFolder() throws Exception {
		WFRConfig.setContext(Files.createTempDirectory("web").toString());
		try {
			filter(new ContextFilter(), new FakeHttp());
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("key can't be empty", e.getMessage());
		} catch (LinkageError e) {
		}
		assertFalse(chained);
	}

	/** The compressing filters decode the request URL first, in an encoding whose name is emptied. */
	@Test
	public void compressingFiltersStopAtTheUrlEncoding() throws Exception {
		WFRConfig.setContext(Files.createTempDirectory("web").toString());
		for (Filter f : new Filter[] { new CompressAndCacheFilter(), new FilterTest() }) {
			try {
				filter(f, new FakeHttp());
				fail(f.getClass().getName());
			} catch (UnsupportedEncodingException e) {
			}
		}
		assertFalse(chained);
	}

	/**
	 * ImageFilter passes a request with no locale on; with one, it sends the image itself, and that stops at the
	 * emptied encoding of its URL.
	 */
	@Test
	public void imageFilterPassesOnOrSendsTheImage() throws Exception {
		filter(new ImageFilter(), new FakeHttp());
		assertTrue(chained);
		chained = false;
		FakeHttp h = new FakeHttp();
		h.servletPath = "/img/a.gif";
		h.queryString = "locale=pt";
		h.params.put("locale", "pt");
		try {
			filter(new ImageFilter(), h);
			fail();
		} catch (ServletException e) {
			assertTrue(e.getCause() instanceof UnsupportedEncodingException);
		}
		assertFalse(chained);
	}

	/** ForbiddenAccessFilter refuses with a message of the request's Resources, which stop at their bundle. */
	@Test
	public void forbiddenAccessFilterStopsAtTheResourcesBundle() throws Exception {
		try {
			filter(new ForbiddenAccessFilter(), new FakeHttp());
			fail();
		} catch (LinkageError e) {
		}
		assertFalse(chained);
	}
}
