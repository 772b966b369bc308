/*
 * Runs JSMin over UTF-8 strings and checks what it drops (comments, spaces) and what it keeps
 * (string contents, regex literals, and the spaces and newlines the syntax needs), and that
 * unterminated input throws ParseException.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;

import org.junit.Test;

public class JSMinTest
{
	private String min( String js ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JSMin( new ByteArrayInputStream( js.getBytes( "UTF-8" ) ), out ).jsmin();
		return out.toString( "UTF-8" );
	}

	@Test
	public void dropsCommentsAndSpaces() throws Exception
	{
		// The space in a + +b stays, since ++ would read as an increment.
		assertEquals( "function f(a,b){var c=a+ +b;return c;}",
				min( "// header\nfunction f( a, b ) {\n  /* sum */\n  var c = a + +b;\n\treturn c;\n}\n" ) );
	}

	@Test
	public void keepsStringsRegexAndNeededNewlines() throws Exception
	{
		// With no semicolon after /g, the newline is kept so the next statement stays apart.
		assertEquals( "var s=\"a  // b\",t='x /* y */';var r=/ [/] +/g\nr.test(s)",
				min( "var s = \"a  // b\", t = 'x /* y */';\nvar r = / [/] +/g\nr.test( s )" ) );
		assertEquals( "return/ a/.test(x)", min( "return / a/.test(x)" ) );
		assertEquals( "x=a/ /b/.source", min( "x = a / /b/.source" ) );
	}

	@Test( expected = ParseException.class )
	public void failsOnUnterminatedComment() throws Exception
	{
		min( "var a = 1; /* open" );
	}

	@Test( expected = ParseException.class )
	public void failsOnUnterminatedString() throws Exception
	{
		min( "var a = 'open\n';" );
	}
}
