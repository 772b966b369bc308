package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HTMLChartTest {

	/**
	 * A chart (and each of its series) is an HTMLElement, whose tabIndex starts as new Integer("") with an emptied
	 * literal: the path stops there, in HTMLElement's construction, before generateChart hands the series to the chart.
	 */
	@Test
	public void chartStopsAtTheEmptiedTabIndex() throws Exception {
		try {
			new HTMLChart(null, null, null, null, null, null);
			fail();
		} catch (NumberFormatException e) {
			StackTraceElement where = null;
			for (StackTraceElement frame : e.getStackTrace())
				if (where == null && frame.getClassName().startsWith("wfr."))
					where = frame;
			assertEquals(HTMLElement.class.getName() + ".<init>", where.getClassName() + "." + where.getMethodName());
		}
	}
}
