/*
 * Stand-in for com.talverex.teechart.legend.LegendTextStyle of a charting library that no registry serves:
 * what the legend shows for each point.
 */
package com.talverex.teechart.legend;

public enum LegendTextStyle {
	PLAIN("{L}"),
	LEFTVALUE("{V} {L}"),
	RIGHTVALUE("{L} {V}"),
	LEFTPERCENT("{P} {L}"),
	RIGHTPERCENT("{L} {P}"),
	XVALUE("{X}"),
	VALUE("{V}"),
	PERCENT("{P}"),
	XANDVALUE("{X} {V}"),
	XANDPERCENT("{X} {P}");

	private final String format;

	LegendTextStyle(String format) {
		this.format = format;
	}

	/** The text pattern: {L} label, {V} value, {P} percent of the series total, {T} total, {X} x value. */
	public String getFormat() {
		return format;
	}
}
