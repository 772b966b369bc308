package wfr.exceptions;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.MissingResourceException;

import org.junit.Test;

import wfr.util.Resources;

public class ExceptionMessageTest
{
	/**
	 * A message is resolved through the bundle of Resources, whose base name is an
	 * emptied literal: the path stops when Resources loads its bundle.
	 */
	@Test
	public void messageResolutionStopsAtTheBundleName() throws Exception
	{
		WFRException e = new WFRException( ExceptionMessage.ERROR_REQUIRED_FIELD, ExceptionMessage.LABEL_USER );

		try
		{
			e.getShowMessage( Resources.getThreadResources() );
			fail();
		}
		catch ( ExceptionInInitializerError error )
		{
			assertTrue( error.getCause() instanceof MissingResourceException );
		}
		catch ( NoClassDefFoundError error )
		{
			// Resources already failed to load earlier in this JVM
		}
	}
}
