/*
 * Stand-in for com.talverex.teechart.styles.MarksStyle of a charting library that no registry serves:
 * what the mark beside each point of a series shows.
 */
package com.talverex.teechart.styles;

public enum MarksStyle {
	VALUE("{V}"),
	PERCENT("{P}"),
	LABEL("{L}"),
	LABELPERCENT("{L} {P}"),
	LABELVALUE("{L} {V}"),
	LEGEND("{L}"),
	PERCENTTOTAL("{P} / {T}"),
	LABELPERCENTTOTAL("{L} {P} / {T}"),
	XVALUE("{X}"),
	XY("{X} {V}");

	private final String format;

	MarksStyle(String format) {
		this.format = format;
	}

	/** The text pattern: {L} label, {V} value, {P} percent of the series total, {T} total, {X} x value. */
	public String getFormat() {
		return format;
	}
}
