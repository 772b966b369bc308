/*
 * Stand-in for com.talverex.teechart.legend.Legend of a charting library that no registry serves:
 * visibility, side, style, text style and colour of a chart's legend; getTitle() makes the JFreeChart legend.
 */
package com.talverex.teechart.legend;

import com.talverex.teechart.styles.Series;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.title.LegendTitle;

public class Legend {

	private boolean visible = true;
	private LegendAlignment alignment = LegendAlignment.RIGHT;
	private LegendStyle legendStyle = LegendStyle.AUTO;
	private LegendTextStyle textStyle = LegendTextStyle.PLAIN;
	private Paint color;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean getVisible() {
		return visible;
	}

	public void setAlignment(LegendAlignment alignment) {
		this.alignment = alignment;
	}

	public void setLegendStyle(LegendStyle legendStyle) {
		this.legendStyle = legendStyle;
	}

	public void setTextStyle(LegendTextStyle textStyle) {
		this.textStyle = textStyle;
	}

	public void setColor(Paint color) {
		this.color = color;
	}

	/** Series style lists the series; values style lists the points of the first series in the legend. */
	public LegendItemCollection getItems(List<Series> series) {
		List<Series> shown = new ArrayList<Series>();
		for (Series s : series)
			if (s.getShowInLegend())
				shown.add(s);
		LegendStyle style = legendStyle == LegendStyle.AUTO ? (shown.size() == 1 ? LegendStyle.VALUES : LegendStyle.SERIES) : legendStyle;
		LegendItemCollection items = new LegendItemCollection();
		if (style == LegendStyle.VALUES || style == LegendStyle.PALETTE) {
			for (int i = 0; !shown.isEmpty() && i < shown.get(0).getCount(); i++)
				items.add(new LegendItem(shown.get(0).getText(i, textStyle.getFormat()), shown.get(0).getValueColor(i)));
		} else {
			for (Series s : shown) {
				boolean last = style == LegendStyle.LASTVALUES && s.getCount() > 0;
				items.add(new LegendItem(last ? s.getText(s.getCount() - 1, textStyle.getFormat()) : s.getTitle(), s.getColor()));
			}
		}
		return items;
	}

	public LegendTitle getTitle(final List<Series> series) {
		LegendTitle title = new LegendTitle(new LegendItemSource() {
			public LegendItemCollection getLegendItems() {
				return getItems(series);
			}
		});
		if (color != null)
			title.setBackgroundPaint(color);
		// RectangleEdge is org.jfree.ui's in JFreeChart 1.0 and org.jfree.chart.ui's in 1.5: take the one LegendTitle uses
		try {
			Class<?> edge = LegendTitle.class.getMethod("getPosition").getReturnType();
			LegendTitle.class.getMethod("setPosition", edge).invoke(title, edge.getField(alignment.name()).get(null));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return title;
	}
}
