/*
 * Stand-in for com.talverex.teechart.styles.Series of a charting library that no registry serves:
 * the points (x, value, label), title, colour, marks and legend presence of one series of a TChart.
 * TChart hands them on to JFreeChart to draw.
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.DateTime;
import com.talverex.teechart.TChart;
import com.talverex.teechart.drawing.ChartPen;

import java.awt.Paint;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jfree.chart.plot.DefaultDrawingSupplier;

public class Series {

	private static final Paint[] PALETTE = DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE;

	private final List<Double> xValues = new ArrayList<Double>();
	private final List<Double> yValues = new ArrayList<Double>();
	private final List<String> labels = new ArrayList<String>();
	private boolean xDateTime, yDateTime;
	private final Marks marks = new Marks();
	private final ChartPen linePen = new ChartPen();
	private boolean showInLegend = true;
	private boolean colorEach;
	private Paint color;
	private String title = "";
	protected boolean horizontal;

	/** A series joins the chart it is made on, taking the next colour of the palette. */
	public Series(TChart chart) {
		color = PALETTE[chart.addSeries(this) % PALETTE.length];
	}

	public int add(double value) {
		return addPoint(null, value, null);
	}

	public int add(double value, String label) {
		return addPoint(null, value, label);
	}

	public int add(double x, double y) {
		return addPoint(x, y, null);
	}

	public int add(double x, double y, String label) {
		return addPoint(x, y, label);
	}

	public int add(DateTime x, double y) {
		return add(x, y, null);
	}

	public int add(DateTime x, double y, String label) {
		xDateTime = true;
		return addPoint((double) x.getTime(), y, label);
	}

	public int add(DateTime x, DateTime y) {
		yDateTime = true;
		return add(x, y.getTime(), null);
	}

	protected int addPoint(Double x, double y, String label) {
		xValues.add(x);
		yValues.add(y);
		labels.add(label);
		return yValues.size() - 1;
	}

	public Marks getMarks() {
		return marks;
	}

	public ChartPen getLinePen() {
		return linePen;
	}

	public void setShowInLegend(boolean showInLegend) {
		this.showInLegend = showInLegend;
	}

	public boolean getShowInLegend() {
		return showInLegend;
	}

	public void setColor(Paint color) {
		this.color = color;
	}

	public Paint getColor() {
		return color;
	}

	/** With colorEach, every point takes its own colour of the palette. */
	public void setColorEach(boolean colorEach) {
		this.colorEach = colorEach;
	}

	public Paint getValueColor(int index) {
		return colorEach ? PALETTE[index % PALETTE.length] : color;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title == null ? "" : title;
	}

	public String getDescription() {
		return getTitle();
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	public int getCount() {
		return yValues.size();
	}

	/** Whether any point was given an x value of its own (else a point stands at its index). */
	public boolean hasXValues() {
		for (Double x : xValues)
			if (x != null)
				return true;
		return false;
	}

	public double getXValue(int index) {
		Double x = xValues.get(index);
		return x == null ? index : x;
	}

	public double getYValue(int index) {
		return yValues.get(index);
	}

	public boolean isXDateTime() {
		return xDateTime;
	}

	public boolean isYDateTime() {
		return yDateTime;
	}

	public String getLabel(int index) {
		String label = labels.get(index);
		return label == null ? "" : label;
	}

	/** The text of a point after a MarksStyle or LegendTextStyle format. */
	public String getText(int index, String format) {
		NumberFormat number = NumberFormat.getInstance();
		double total = 0;
		for (Double y : yValues)
			total += Math.abs(y);
		double y = yValues.get(index);
		String value = yDateTime ? DateFormat.getDateTimeInstance().format(new Date((long) y)) : number.format(y);
		String x = xDateTime ? DateFormat.getDateTimeInstance().format(new Date((long) getXValue(index))) : number.format(getXValue(index));
		String label = getLabel(index).length() > 0 ? getLabel(index) : value;
		return format.replace("{L}", label).replace("{V}", value).replace("{X}", x).replace("{T}", number.format(total))
				.replace("{P}", NumberFormat.getPercentInstance().format(total == 0 ? 0 : Math.abs(y) / total));
	}

	public static class Marks {
		private boolean visible;
		private MarksStyle style = MarksStyle.VALUE;

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public boolean getVisible() {
			return visible;
		}

		public void setStyle(MarksStyle style) {
			this.style = style;
		}

		public MarksStyle getStyle() {
			return style;
		}
	}
}
