/*
 * Stand-in for com.talverex.teechart.exports.ImageExport of a charting library that no registry serves:
 * image(width, height) draws the chart (through JFreeChart); getJPEG().save(file) writes that image as JPEG.
 */
package com.talverex.teechart.exports;

import com.talverex.teechart.TChart;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageExport {

	private final TChart chart;
	private BufferedImage image;

	public ImageExport(TChart chart) {
		this.chart = chart;
	}

	public BufferedImage image(int width, int height) {
		return image = chart.draw(width, height);
	}

	public JPEGFormat getJPEG() {
		return new JPEGFormat();
	}

	public class JPEGFormat {
		public void save(String fileName) throws IOException {
			ImageIO.write(image, "jpg", new File(fileName));
		}
	}
}
