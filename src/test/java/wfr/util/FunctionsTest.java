package wfr.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class FunctionsTest {

	@Test
	public void numberReadWithTheSeparatorsOfALocale() {
		assertEquals(1234.5, Functions.toNumber("1.234,5", new Locale("pt", "BR")));
		assertEquals(1234.5, Functions.toNumber("1,234.5", Locale.US));
		assertEquals(1234L, Functions.toNumber(" 1.234 ", new Locale("pt", "BR")));
	}
}
