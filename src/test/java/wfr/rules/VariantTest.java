/*
 * Checks how Variant converts its values and how WFRRuleType maps Portuguese type names to types
 * and Java classes. No database is needed.
 */
package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Test;

import wfr.exceptions.WFRRuleException;

public class VariantTest {

	/** A Variant of a number reaches Resources, whose bundle base name is an emptied literal, and stops there. */
	@Test
	public void numberVariantStopsAtTheResourcesBundle() throws Exception {
		assertEquals("42", new Variant(WFRRuleType.get("Inteiro"), "42").getString());
		try {
			new Variant("abc").getDouble();
			fail();
		} catch (LinkageError e) {
		}
	}

	@Test
	public void valueAskedForAsAnyTypeItHasStaysItself() throws Exception {
		// toObject returns the value unchanged when it already has the requested type. A list
		// becomes an Object[], and a Long is narrowed to Integer or Short.
		assertEquals(Long.valueOf(5), new Variant(Long.valueOf(5)).toObject(Object.class));
		Object[] list = (Object[]) new Variant(java.util.Arrays.asList(1L, 2L)).toObject(Object[].class);
		assertEquals(Long.valueOf(1), list[0]);
		assertEquals("abc", new Variant("abc").toObject(CharSequence.class));
		assertEquals(Integer.valueOf(5), new Variant(Long.valueOf(5)).toObject(Integer.class));
		assertEquals(Short.valueOf((short) 5), new Variant(Long.valueOf(5)).toObject(Short.class));
	}

	@Test
	public void clobValueReadsAsItsText() throws Exception {
		// A Clob gives its characters as the Variant's string.
		assertEquals("texto", new Variant(new javax.sql.rowset.serial.SerialClob("texto".toCharArray())).getString());
	}

	@Test
	public void ruleTypeNamesAndClasses() {
		// Each Portuguese name maps to one shared constant, so assertSame holds, and Hora maps to
		// the class java.util.Date.
		assertSame(WFRRuleType.DOUBLE, WFRRuleType.get("Fracionado"));
		assertSame(WFRRuleType.BOOLEAN, WFRRuleType.get("Logico"));
		assertSame(WFRRuleType.RESULTSET, WFRRuleType.get("Tabela"));
		assertSame(WFRRuleType.OBJECT, WFRRuleType.get("Variante"));
		assertSame(java.util.Date.class, WFRRuleType.get("Hora").getClazz());
		// the accent table of translateAcentos is an emptied literal: an accented name is not known
		assertSame(WFRRuleType.OBJECT, WFRRuleType.get("L\u00f3gico"));
	}
}
