/*
 * Stand-in for com.talverex.teechart.TChart of a charting library that no registry serves: it keeps what the
 * callers set (header, axes, legend, aspect, back colour, series) and hands the drawing on to JFreeChart
 * (org.jfree:jfreechart). A pie series makes a pie chart, gantt series a gantt chart, other series share one
 * x/y plot (points without an x stand at their index, labelled on the axis). The 3D aspect settings, FastLine's
 * drawAllPoints, a pointer's inflateMargins and a line's outline pen have no 2D JFreeChart counterpart and are kept only.
 */
package com.talverex.teechart;

import com.talverex.teechart.exports.ImageExport;
import com.talverex.teechart.legend.Legend;
import com.talverex.teechart.styles.Area;
import com.talverex.teechart.styles.Bar;
import com.talverex.teechart.styles.Gantt;
import com.talverex.teechart.styles.Line;
import com.talverex.teechart.styles.Pie;
import com.talverex.teechart.styles.Series;

import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.CategoryLineAnnotation;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.GanttRenderer;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Builds a new JFreeChart image on every draw() call from what the setters and series constructors
 * have stored, so later changes show up in the next image. The first Pie in the order series were
 * added is drawn alone. Otherwise, if any Gantt is present, only the gantt series are drawn, as
 * horizontal task bars. In every other case all series share one XYPlot, with one dataset and
 * renderer per kind (bar, stacked bar, stairs, area, line) in order of first appearance.
 */
public class TChart {

	private final List<Series> series = new ArrayList<Series>();
	private final Header header = new Header();
	private final Axes axes = new Axes();
	private final Legend legend = new Legend();
	private final Aspect aspect = new Aspect();
	private Paint backColor;

	public TChart getChart() {
		return this;
	}

	/** Called by the constructor of a series: answers the place of the series in the chart. */
	public int addSeries(Series s) {
		series.add(s);
		return series.size() - 1;
	}

	public Header getHeader() {
		return header;
	}

	public void setText(String text) {
		header.text = text;
	}

	public Axes getAxes() {
		return axes;
	}

	public Legend getLegend() {
		return legend;
	}

	public Aspect getAspect() {
		return aspect;
	}

	public void setBackColor(Paint backColor) {
		this.backColor = backColor;
	}

	public Export getExport() {
		return new Export();
	}

	public BufferedImage draw(int width, int height) {
		JFreeChart chart = new JFreeChart(header.visible ? header.text : null, JFreeChart.DEFAULT_TITLE_FONT, plot(), false);
		chart.setAntiAlias(aspect.smoothing);
		if (backColor != null)
			chart.setBackgroundPaint(backColor);
		if (legend.getVisible())
			chart.addSubtitle(legend.getTitle(series));
		return chart.createBufferedImage(width, height, BufferedImage.TYPE_INT_RGB, null);
	}

	private Plot plot() {
		List<Gantt> gantts = new ArrayList<Gantt>();
		for (Series s : series) {
			if (s instanceof Pie)
				return piePlot((Pie) s);
			if (s instanceof Gantt)
				gantts.add((Gantt) s);
		}
		return gantts.isEmpty() ? xyPlot() : ganttPlot(gantts);
	}

	private Plot piePlot(Pie pie) {
		DefaultPieDataset dataset = new DefaultPieDataset();
		PiePlot plot = new PiePlot(dataset);
		Key biggest = null;
		for (int i = 0; i < pie.getCount(); i++) {
			Key key = new Key(i, pie.getLabel(i));
			dataset.setValue(key, pie.getYValue(i));
			plot.setSectionPaint(key, pie.getValueColor(i));
			if (biggest == null || pie.getYValue(i) > pie.getYValue(biggest.index))
				biggest = key;
		}
		if (biggest != null)
			plot.setExplodePercent(biggest, pie.getExplodeBiggest() / 100.0);
		plot.setCircular(pie.getCircled());
		plot.setLabelGenerator(pie.getMarks().getVisible() ? new MarkText(pie) : null);
		return plot;
	}

	private Plot ganttPlot(List<Gantt> gantts) {
		TaskSeriesCollection dataset = new TaskSeriesCollection();
		GanttRenderer renderer = new GanttRenderer();
		CategoryPlot plot = new CategoryPlot(dataset, new CategoryAxis(), new DateAxis(), renderer);
		plot.setOrientation(PlotOrientation.HORIZONTAL);
		for (int r = 0; r < gantts.size(); r++) {
			Gantt g = gantts.get(r);
			TaskSeries tasks = new TaskSeries(g.getTitle());
			renderer.setSeriesPaint(r, g.getColor());
			for (int i = 0; i < g.getCount(); i++) {
				tasks.add(new Task(g.getLabel(i), new Date((long) g.getXValue(i)), new Date((long) g.getEndValue(i))));
				int next = (int) g.getNextTasks().getValue(i);
				if (next >= 0 && next < g.getCount() && g.getConnectingPen().isVisible())
					plot.addAnnotation(new CategoryLineAnnotation(g.getLabel(i), g.getEndValue(i), g.getLabel(next), g.getXValue(next),
							g.getConnectingPen().getColor() != null ? g.getConnectingPen().getColor() : g.getColor(), g.getConnectingPen().getStroke()));
			}
			dataset.add(tasks);
		}
		showAxes(plot.getDomainAxis(), plot.getRangeAxis());
		return plot;
	}

	private Plot xyPlot() {
		boolean xValues = false, xDates = false, yDates = false, horizontal = false;
		List<String> ticks = new ArrayList<String>();
		Map<String, List<Series>> groups = new LinkedHashMap<String, List<Series>>();
		for (Series s : series) {
			xValues |= s.hasXValues();
			xDates |= s.isXDateTime();
			yDates |= s.isYDateTime();
			horizontal |= s.isHorizontal();
			for (int i = 0; i < s.getCount(); i++) {
				if (i == ticks.size())
					ticks.add(s.getLabel(i));
				else if (ticks.get(i).length() == 0)
					ticks.set(i, s.getLabel(i));
			}
			String group = s instanceof Bar ? (((Bar) s).isStacked() ? "stacked" : "bar") : s instanceof Area ? (((Area) s).getStairs() ? "stairs" : "area") : "line";
			if (!groups.containsKey(group))
				groups.put(group, new ArrayList<Series>());
			groups.get(group).add(s);
		}
		XYPlot plot = new XYPlot();
		plot.setDomainAxis(xDates ? new DateAxis() : !xValues && String.join("", ticks).length() > 0 ? new SymbolAxis(null, ticks.toArray(new String[0])) : new NumberAxis());
		plot.setRangeAxis(yDates ? new DateAxis() : new NumberAxis());
		plot.setOrientation(horizontal ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL);
		int d = 0;
		for (Map.Entry<String, List<Series>> group : groups.entrySet()) {
			boolean stacked = group.getKey().equals("stacked");
			XYSeriesCollection collection = new XYSeriesCollection();
			DefaultTableXYDataset table = new DefaultTableXYDataset();
			XYItemRenderer renderer = renderer(group.getKey(), group.getValue());
			for (int r = 0; r < group.getValue().size(); r++) {
				Series s = group.getValue().get(r);
				XYSeries points = new XYSeries(new Key(r, s.getTitle()), false, !stacked);
				for (int i = 0; i < s.getCount(); i++)
					points.add(s.getXValue(i), s.getYValue(i));
				if (stacked)
					table.addSeries(points);
				else
					collection.addSeries(points);
				style(renderer, r, s);
			}
			plot.setDataset(d, stacked ? table : collection);
			plot.setRenderer(d++, renderer);
		}
		showAxes(plot.getDomainAxis(), plot.getRangeAxis());
		return plot;
	}

	/** The renderer of a group of series; each point is painted in its series' colour (or its own, with colorEach). */
	private XYItemRenderer renderer(String group, final List<Series> members) {
		if (group.equals("bar"))
			return new ClusteredXYBarRenderer() {
				public Paint getItemPaint(int row, int column) {
					return members.get(row).getValueColor(column);
				}
			};
		if (group.equals("stacked"))
			return new StackedXYBarRenderer() {
				public Paint getItemPaint(int row, int column) {
					return members.get(row).getValueColor(column);
				}
			};
		if (group.equals("stairs"))
			return new XYStepAreaRenderer() {
				public Paint getItemPaint(int row, int column) {
					return members.get(row).getValueColor(column);
				}
			};
		if (group.equals("area"))
			return new XYAreaRenderer() {
				public Paint getItemPaint(int row, int column) {
					return members.get(row).getValueColor(column);
				}
			};
		return new XYLineAndShapeRenderer(true, false) {
			public Paint getItemPaint(int row, int column) {
				return members.get(row).getValueColor(column);
			}
		};
	}

	private void style(XYItemRenderer renderer, int r, Series s) {
		renderer.setSeriesItemLabelsVisible(r, s.getMarks().getVisible());
		renderer.setSeriesItemLabelGenerator(r, new MarkText(s));
		if (renderer instanceof XYLineAndShapeRenderer) {
			XYLineAndShapeRenderer lines = (XYLineAndShapeRenderer) renderer;
			lines.setSeriesStroke(r, s.getLinePen().getStroke());
			lines.setSeriesLinesVisible(r, s.getLinePen().isVisible());
			if (s instanceof Line) {
				lines.setSeriesShapesVisible(r, ((Line) s).getPointer().getVisible());
				lines.setSeriesShape(r, ((Line) s).getPointer().getShape());
			}
		}
	}

	private void showAxes(Axis domain, Axis range) {
		domain.setVisible(axes.visible);
		range.setVisible(axes.visible);
	}

	/** A point of a series: equal by index, shown by its label. */
	private static class Key implements Comparable<Key> {
		private final int index;
		private final String text;

		Key(int index, String text) {
			this.index = index;
			this.text = text;
		}

		public int compareTo(Key other) {
			return index - other.index;
		}

		public boolean equals(Object other) {
			return other instanceof Key && ((Key) other).index == index;
		}

		public int hashCode() {
			return index;
		}

		public String toString() {
			return text;
		}
	}

	/** The marks of a series, as JFreeChart item and pie section labels. */
	private static class MarkText implements XYItemLabelGenerator, PieSectionLabelGenerator {
		private final Series series;

		MarkText(Series series) {
			this.series = series;
		}

		public String generateLabel(XYDataset dataset, int row, int item) {
			return series.getText(item, series.getMarks().getStyle().getFormat());
		}

		public String generateSectionLabel(PieDataset dataset, Comparable key) {
			return series.getText(((Key) key).index, series.getMarks().getStyle().getFormat());
		}

		public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key) {
			return null;
		}
	}

	public static class Header {
		private boolean visible = true;
		private String text;

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	public static class Axes {
		private boolean visible = true;

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	public static class Aspect {
		private boolean view3D, orthogonal, smoothing;
		private int perspective, orthoAngle, rotation, chart3DPercent, elevation;

		public void setView3D(boolean view3D) {
			this.view3D = view3D;
		}

		public void setPerspective(int perspective) {
			this.perspective = perspective;
		}

		public void setOrthogonal(boolean orthogonal) {
			this.orthogonal = orthogonal;
		}

		public void setOrthoAngle(int orthoAngle) {
			this.orthoAngle = orthoAngle;
		}

		public void setRotation(int rotation) {
			this.rotation = rotation;
		}

		public void setChart3DPercent(int chart3DPercent) {
			this.chart3DPercent = chart3DPercent;
		}

		public void setElevation(int elevation) {
			this.elevation = elevation;
		}

		public void setSmoothingMode(boolean smoothing) {
			this.smoothing = smoothing;
		}
	}

	public class Export {
		public ImageExport getImage() {
			return new ImageExport(TChart.this);
		}
	}
}
