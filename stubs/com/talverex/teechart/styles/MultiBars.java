/*
 * Stand-in for com.talverex.teechart.styles.MultiBars of a charting library that no registry serves:
 * how the bars of several bar series stand: side by side, or stacked.
 */
package com.talverex.teechart.styles;

public enum MultiBars {
	SIDE, SIDEALL, STACKED, SELFSTACK
}
