/*
 * Stand-in for com.talverex.teechart.styles.SeriesPointer of a charting library that no registry serves:
 * whether and how the points of a line series are marked.
 */
package com.talverex.teechart.styles;

import java.awt.Shape;

public class SeriesPointer {

	private boolean visible;
	private boolean inflateMargins;
	private PointerStyle style = PointerStyle.RECTANGLE;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean getVisible() {
		return visible;
	}

	/** Whether the axes leave room around the outer points so their pointers are not cut off (kept only). */
	public void setInflateMargins(boolean inflateMargins) {
		this.inflateMargins = inflateMargins;
	}

	public void setStyle(PointerStyle style) {
		this.style = style;
	}

	public Shape getShape() {
		return style.getShape(6);
	}
}
