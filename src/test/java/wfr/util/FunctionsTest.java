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

	/** The separators around a key's value are emptied literals: the value goes in right after the key, and the rest follows. */
	@Test
	public void compositeValueReplacedAfterItsKey() {
		assertEquals("a=1;b=X;c=3", Functions.replaceCompositeValue("a=1;b=;c=3", "b=", "X"));
	}
}
