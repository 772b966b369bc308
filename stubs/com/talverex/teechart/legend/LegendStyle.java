/*
 * Stand-in for com.talverex.teechart.legend.LegendStyle of a charting library that no registry serves:
 * whether the legend lists the series or the points of the first series (AUTO: points when one series is shown).
 */
package com.talverex.teechart.legend;

public enum LegendStyle {
	AUTO, LASTVALUES, PALETTE, SERIES, VALUES
}
