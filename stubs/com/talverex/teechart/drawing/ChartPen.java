/*
 * Stand-in for com.talverex.teechart.drawing.ChartPen of a charting library that no registry serves:
 * width, dash style, colour and visibility of a line; getStroke() gives the java.awt stroke JFreeChart draws with.
 */
package com.talverex.teechart.drawing;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class ChartPen {

	private int width = 1;
	private DashStyle style;
	private java.awt.Color color;
	private boolean visible = true;
	private boolean usesVisible = true;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setStyle(DashStyle style) {
		this.style = style;
	}

	public void setColor(java.awt.Color color) {
		this.color = color;
	}

	public java.awt.Color getColor() {
		return color;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setUsesVisible(boolean usesVisible) {
		this.usesVisible = usesVisible;
	}

	/** Takes over width, style, colour and visibility of another pen. */
	public void assign(ChartPen pen) {
		width = pen.width;
		style = pen.style;
		color = pen.color;
		visible = pen.visible;
	}

	/** Whether the line is drawn: a pen that does not use its visibility is always drawn. */
	public boolean isVisible() {
		return visible || !usesVisible;
	}

	public Stroke getStroke() {
		float w = Math.max(width, 1);
		return style == null ? new BasicStroke(w)
				: new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, style.getDash(w), 0f);
	}
}
