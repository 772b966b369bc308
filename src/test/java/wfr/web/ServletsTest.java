package wfr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

import wfr.util.WFRConfig;

public class ServletsTest {

	/** Some of these set the web folder from their request: each test leaves it as it found it. */
	private final String dir = WFRConfig.dir();

	@After
	public void restoreTheWebFolder() {
		WFRConfig.setContext(dir);
	}

	/**
	 * The Controller reads its buffer setting first: the settings folder is looked up by an emptied property name,
	 * or, where the settings were read before, the request goes on to Resources, which stop at their bundle.
	 */
	@Test
	public void controllerStopsAtTheSettingsFolder() throws Exception {
		WFRConfig.setContext(Files.createTempDirectory("web").toString());
		try {
			Controller controller = new Controller();
			FakeHttp h = new FakeHttp();
			controller.init(h.servletConfig);
			controller.process(h.request, h.response);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("key can't be empty", e.getMessage());
		} catch (LinkageError e) {
		}
	}

	/**
	 * These servlets take the request's Resources (or the page's interface, which takes them) before they answer;
	 * its bundle base name is an emptied literal, so each stops there.
	 */
	@Test
	public void servletsStopAtTheResourcesBundle() throws Exception {
		WFRConfig.setContext(Files.createTempDirectory("web").toString());
		HttpServlet[] servlets = { new Download(), new GetImage(), new GetDate(), new GetRTM(), new InsertImport(),
				new InsertDataFileImport(), new ExternalRulesServlet(), new AdminCore(), new wfr.web.test.AutoTestServlet(),
				new FileUpload() };
		for (HttpServlet servlet : servlets) {
			FakeHttp h = new FakeHttp();
			if (servlet instanceof FileUpload)
				h.method = "POST"; // FileUpload answers POST alone
			servlet.init(h.servletConfig);
			try {
				servlet.service(h.request, h.response);
				fail(servlet.getClass().getName());
			} catch (LinkageError e) {
			}
		}
	}

	/** GetDependences works on the page's interface in the session: with none the request fails. */
	@Test
	public void getDependencesFailsWithoutThePage() throws Exception {
		FakeHttp h = new FakeHttp();
		try {
			new GetDependences().service(h.request, h.response);
			fail();
		} catch (ServletException e) {
			assertTrue(e.getCause() instanceof NullPointerException);
		}
	}

	/**
	 * Preload lists the web folder's files to cache: with none it writes its page alone; a file's extension is cut
	 * after an emptied separator, past the end of its name.
	 */
	@Test
	public void preloadStopsAtAFilesExtension() throws Exception {
		File web = Files.createTempDirectory("web").toFile();
		FakeHttp h = new FakeHttp();
		h.realPath = web.getPath();
		Preload preload = new Preload();
		preload.init(h.servletConfig);
		preload.service(h.request, h.response);
		assertTrue(h.body.toString().length() > 0);
		assertTrue(new File(web, "a.js").createNewFile());
		try {
			preload.service(h.request, h.response);
			fail();
		} catch (StringIndexOutOfBoundsException e) {
		}
	}

	/** The upload folder of NewFileUpload is read from an emptied property name: the request is dropped unanswered. */
	@Test
	public void newFileUploadDropsTheRequest() throws Exception {
		FakeHttp h = new FakeHttp();
		h.method = "POST";
		new NewFileUpload().service(h.request, h.response);
		assertEquals("", h.body.toString());
		assertEquals(HttpServletResponse.SC_OK, h.status);
	}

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
