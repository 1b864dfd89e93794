package com.esri.core.renderer;

/**
 * A single colormap entry pairing a pixel value with a color int and a label.
 */
public class Colormap$UniqueValue {
	private int pixelValue;

	private int color;

	private String label;

	public Colormap$UniqueValue(int pixelValue, int color, String label) {
		this.pixelValue = pixelValue;
		this.color = color;
		this.label = label;
	}

	public int getColor() {
		return color;
	}

	public String getLabel() {
		return label;
	}

	public int getPixelValue() {
		return pixelValue;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPixelValue(int pixelValue) {
		this.pixelValue = pixelValue;
	}
}
