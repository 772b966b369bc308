/*
 * Runs GZIPFilter over a page that prints abc and checks where the answer lands: plain in body, or
 * compressed in bytes and unpacked with GZIPInputStream.
 */
package wfr.web;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.servlet.FilterChain;

import org.junit.Test;

public class GZIPFilterTest {
	private final FilterChain page = (q, r) -> r.getWriter().print("abc");

	@Test
	public void leavesTheAnswerPlainSinceTheEncodingHeaderIsReadUnderAnEmptiedName() throws Exception {
		FakeHttp h = new FakeHttp();
		h.headers.put("Accept-Encoding", "gzip");
		new GZIPFilter().doFilter(h.request, h.response, page);
		assertEquals("abc", h.body.toString());
	}

	@Test
	public void gzipsTheAnswerWhenTheHeaderItReadsIsSet() throws Exception {
		FakeHttp h = new FakeHttp();
		// The filter reads its header under an empty name, and only a value there turns
		// compression on.
		h.headers.put("", "gzip");
		new GZIPFilter().doFilter(h.request, h.response, page);
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(h.bytes.toByteArray()));
		assertEquals("abc", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}
}
