/*
 * Stand-in for com.talverex.teechart.styles.PointerStyle of a charting library that no registry serves:
 * the shape drawn at each point of a line series.
 */
package com.talverex.teechart.styles;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public enum PointerStyle {
	RECTANGLE;

	public Shape getShape(double size) {
		return new Rectangle2D.Double(-size / 2, -size / 2, size, size);
	}
}
