package wfr.util;

import org.junit.Test;

public class WFRConfigTest
{
	/**
	 * The settings file is read through Config, then its proxy values are handed to
	 * System.setProperty under an emptied name: config() stops there.
	 */
	@Test( expected = IllegalArgumentException.class )
	public void configStopsAtTheEmptiedProxyPropertyName()
	{
		WFRConfig.config();
	}
}
