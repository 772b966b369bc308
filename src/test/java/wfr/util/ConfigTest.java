/*
 * Checks Config against small XML files written to a temporary folder: section and item lookups,
 * typed reads with and without defaults, repeated items read as lists, and what comes back for
 * missing entries or a missing file.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the XML as UTF-8 to config.xml in the test's folder and loads it;
	 * TemporaryFolder.newFile refuses a name it already made, so each test calls this once.
	 */
	private Config write( String xml ) throws Exception
	{
		File f = tmp.newFile( "config.xml" );
		Files.write( f.toPath(), xml.getBytes( "UTF-8" ) );
		return new Config( f.getPath() );
	}

	@Test
	public void readsSectionsKeysAndLists() throws Exception
	{
		Config c = write( "<config><section name='Server'><item name='port'>8080</item>"
				+ "<item name='debug'>true</item><item name='ip'>10.0.*</item><item name='ip'>192.*</item></section>"
				+ "<section name='langs'><item name='en_US'>English</item></section></config>" );

		// Section and item names match whatever their case: server/PORT finds Server/port.
		assertEquals( "8080", c.get( "server", "PORT" ) );
		assertEquals( 8080, c.getInt( "Server", "port" ) );
		assertTrue( c.getBoolean( "Server", "debug" ) );
		// Items that share a name collect into one list in document order.
		assertEquals( Arrays.asList( "10.0.*", "192.*" ), c.getList( "Server", "ip" ) );
		assertEquals( Arrays.asList( "English" ), c.getList( "langs" ).get( "en_US" ) );
		assertEquals( "English", c.getMapStringItems( "langs" ).get( "en_US" ) );
	}

	@Test
	public void missingValuesFallBack() throws Exception
	{
		Config c = write( "<config><section name='s'><item name='n'>x</item></section></config>" );

		assertEquals( "", c.get( "s", "none" ) );
		// A value that is not a number, like x, gives the default 7, just as a missing item gives
		// 120.
		assertEquals( 7, c.getInt( "s", "n", 7 ) );
		assertEquals( 120, c.getInt( "s", "none", 120 ) );
		assertFalse( c.getBoolean( "s", "n" ) );
		assertTrue( c.getList( "s", "none" ).isEmpty() );
		// For a missing section the raw map is null while the string map is empty.
		assertNull( c.getMapItems( "none" ) );
		assertTrue( c.getMapStringItems( "none" ).isEmpty() );
	}

	@Test
	public void missingFileReadsAsEmpty()
	{
		Config c = new Config( new File( tmp.getRoot(), "none.xml" ).getPath() );

		assertEquals( "", c.get( "s", "k" ) );
		assertTrue( c.getList( "langs" ).isEmpty() );
	}
}
