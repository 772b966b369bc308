/*
 * Parses logical expressions and checks the variable names they report, including around functions
 * the parser has no definition for, and that malformed input throws the JEP parser's
 * ParseException.
 */
package wfr.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.nfunk.jep.ParseException;

public class LogicalExpressionTest
{
	@Test
	public void namesVariablesInOrderOnce() throws Exception
	{
		LogicalExpression e = new LogicalExpression( "(PRICE * QTY > 100) && (QTY < LIMIT || PRICE == 0)" );

		// Each name comes once, in order of first use, though QTY appears twice.
		assertArrayEquals( new String[] { "PRICE", "QTY", "LIMIT" }, e.variableNames() );
	}

	@Test
	public void acceptsUnknownFunctionsWithAnyArguments() throws Exception
	{
		LogicalExpression e = new LogicalExpression( "myCheck(A, B, 3) && abs(C) > 1" );

		assertArrayEquals( new String[] { "A", "B", "C" }, e.variableNames() );
	}

	@Test( expected = ParseException.class )
	public void rejectsInvalidExpression() throws Exception
	{
		new LogicalExpression( "A > && B" );
	}
}
