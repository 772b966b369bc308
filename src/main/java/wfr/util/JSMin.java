/*
 * Minifies JavaScript held wholly in memory. jsmin reads all input into src and walks it with pos,
 * skipping comments and whitespace while newline and space note what was passed. When the next
 * kept byte comes, a newline or blank is written only where joining would change the code.
 * copyString and copyRegex copy quoted text and regular expressions whole. Every output byte goes
 * through write, which records last and word, and regexAllowed reads these to tell a regex from a
 * division.
 */
package wfr.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Reduz um JavaScript: tira comentários e espaços, e mantém as quebras de
 * linha de que a inserção automática de ponto e vírgula depende. Strings,
 * templates e expressões regulares passam sem alteração. Trabalha sobre os
 * bytes, então serve para qualquer codificação compatível com ASCII.
 */
public class JSMin
{
	/**
	 * A skipped line break is kept only if the last byte written is a word byte or in
	 * NEWLINE_AFTER, and the next byte is a word byte or in NEWLINE_BEFORE; in "a\n++b" it stays,
	 * so the increment still binds to b.
	 */
	private static final String NEWLINE_AFTER = "}])'\"`+-/";
	private static final String NEWLINE_BEFORE = "{[(+-!~'\"`/";
	/**
	 * A slash opens a regex at the start, after one of these bytes, or after one of
	 * REGEX_KEYWORDS: "x=/a/" is a regex, "a/b" a division.
	 */
	private static final String REGEX_AFTER = "(,=:[!&|?{};~+-*%<>^";
	private static final String[] REGEX_KEYWORDS = { "return", "typeof", "case", "do", "else", "in",
			"instanceof", "new", "void", "delete", "throw", "yield" };

	private InputStream in;
	private OutputStream out;
	private byte[] src;
	private int pos;
	/**
	 * -1 means nothing has been written yet.
	 */
	private int last = -1;
	/**
	 * The trailing run of word bytes written so far, compared against REGEX_KEYWORDS.
	 */
	private StringBuilder word = new StringBuilder();

	public JSMin( InputStream in, OutputStream out )
	{
		this.in = in;
		this.out = out;
	}

	/**
	 * Lê toda a entrada e grava o script reduzido na saída.
	 * @throws ParseException Comentário, string ou expressão regular sem fim
	 */
	public void jsmin() throws IOException, ParseException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] b = new byte[ 4096 ];
		int rc;
		while ( ( rc = in.read( b ) ) > 0 )
			buffer.write( b, 0, rc );
		src = buffer.toByteArray();

		// Buffered because write sends one byte at a time; it is flushed at the end but not
		// closed.
		out = new BufferedOutputStream( out );
		boolean space = false;
		boolean newline = false;

		while ( pos < src.length )
		{
			int c = src[ pos ] & 0xff;

			if ( ( c == '/' ) && ( peek() == '/' ) )
			{
				// Stops before the line break, so the next pass records it in newline.
				while ( ( pos < src.length ) && ( src[ pos ] != '\n' ) && ( src[ pos ] != '\r' ) )
					pos++;
			}
			else if ( ( c == '/' ) && ( peek() == '*' ) )
			{
				int start = pos;
				for ( pos += 2; ( pos + 1 < src.length ) && !( ( src[ pos ] == '*' ) && ( src[ pos + 1 ] == '/' ) ); pos++ )
					if ( ( src[ pos ] == '\n' ) || ( src[ pos ] == '\r' ) )
						newline = true;
				if ( pos + 1 >= src.length )
					throw new ParseException( "Unterminated comment", start );
				pos += 2;
				space = true;
			}
			else if ( c <= ' ' )
			{
				if ( ( c == '\n' ) || ( c == '\r' ) )
					newline = true;
				else
					space = true;
				pos++;
			}
			else
			{
				if ( newline && ( isWord( last ) || ( NEWLINE_AFTER.indexOf( last ) >= 0 ) )
						&& ( isWord( c ) || ( NEWLINE_BEFORE.indexOf( c ) >= 0 ) ) )
					write( '\n' );
				else if ( ( newline || space ) && ( ( isWord( last ) && isWord( c ) )
						|| ( ( last == c ) && ( ( c == '+' ) || ( c == '-' ) || ( c == '/' ) ) ) ) )
					write( ' ' );

				newline = space = false;

				if ( ( c == '\'' ) || ( c == '"' ) || ( c == '`' ) )
					copyString( c );
				else if ( ( c == '/' ) && regexAllowed() )
					copyRegex();
				else
				{
					write( c );
					pos++;
				}
			}
		}

		out.flush();
	}

	private int peek()
	{
		return pos + 1 < src.length ? src[ pos + 1 ] : -1;
	}

	/**
	 * Backslash and bytes above 126 count as word bytes, so escaped or non-ASCII identifier parts
	 * keep their separating blank.
	 */
	private static boolean isWord( int c )
	{
		return ( ( c >= 'a' ) && ( c <= 'z' ) ) || ( ( c >= 'A' ) && ( c <= 'Z' ) ) || ( ( c >= '0' ) && ( c <= '9' ) )
				|| ( c == '_' ) || ( c == '$' ) || ( c == '\\' ) || ( c > 126 );
	}

	private void write( int c ) throws IOException
	{
		out.write( c );
		last = c;

		if ( isWord( c ) )
			word.append( (char) c );
		else
			word.setLength( 0 );
	}

	private boolean regexAllowed()
	{
		if ( ( last == -1 ) || ( REGEX_AFTER.indexOf( last ) >= 0 ) )
			return true;

		for ( String keyword : REGEX_KEYWORDS )
			if ( keyword.contentEquals( word ) )
				return true;

		return false;
	}

	private void copyString( int quote ) throws IOException, ParseException
	{
		int start = pos;
		write( src[ pos++ ] );

		while ( true )
		{
			if ( pos >= src.length )
				throw new ParseException( "Unterminated string", start );

			int c = src[ pos ] & 0xff;

			// An escaped pair is copied together, so \" does not close the string.
			if ( ( c == '\\' ) && ( pos + 1 < src.length ) )
			{
				write( c );
				write( src[ pos + 1 ] & 0xff );
				pos += 2;
				continue;
			}

			if ( ( ( c == '\n' ) || ( c == '\r' ) ) && ( quote != '`' ) )
				throw new ParseException( "Unterminated string", start );

			write( c );
			pos++;

			if ( c == quote )
				break;
		}

		word.setLength( 0 );
	}

	private void copyRegex() throws IOException, ParseException
	{
		int start = pos;
		boolean inClass = false;
		write( src[ pos++ ] );

		while ( true )
		{
			if ( ( pos >= src.length ) || ( src[ pos ] == '\n' ) || ( src[ pos ] == '\r' ) )
				throw new ParseException( "Unterminated regular expression", start );

			int c = src[ pos ] & 0xff;

			if ( ( c == '\\' ) && ( pos + 1 < src.length ) )
			{
				write( c );
				write( src[ pos + 1 ] & 0xff );
				pos += 2;
				continue;
			}

			// A slash inside [...] does not end the regex, as in /[/]/; flags after the closing
			// slash go through the main loop as ordinary bytes.
			if ( c == '[' )
				inClass = true;
			else if ( c == ']' )
				inClass = false;

			write( c );
			pos++;

			if ( ( c == '/' ) && !inClass )
				break;
		}

		word.setLength( 0 );
	}
}
