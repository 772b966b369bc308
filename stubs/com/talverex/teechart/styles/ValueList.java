/*
 * Stand-in for com.talverex.teechart.styles.ValueList of a charting library that no registry serves:
 * one value per point of a series.
 */
package com.talverex.teechart.styles;

import java.util.ArrayList;
import java.util.List;

public class ValueList {

	private final List<Double> values = new ArrayList<Double>();

	void add(double value) {
		values.add(value);
	}

	public void setValue(int index, double value) {
		values.set(index, value);
	}

	public double getValue(int index) {
		return values.get(index);
	}
}
