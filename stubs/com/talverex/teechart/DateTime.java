/*
 * Stand-in for com.talverex.teechart.DateTime of a charting library that no registry serves:
 * a point in time (milliseconds since the epoch) given to a series as an x or y value.
 */
package com.talverex.teechart;

import java.util.Date;

public class DateTime extends Date {

	private static final long serialVersionUID = 1L;

	public DateTime(long millis) {
		super(millis);
	}
}
