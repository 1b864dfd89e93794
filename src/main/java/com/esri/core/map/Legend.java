/*
 * Keeps the label, image bytes and pixel size of one legend entry as given, with no reading or
 * checks.
 */
package com.esri.core.map;

/**
 * One entry of a layer's legend: the label of a symbol class and the image of its symbol.
 */
public class Legend {

	private final String label;
	private final byte[] imageData;
	private final int width;
	private final int height;

	public Legend(String label, byte[] imageData, int width, int height) {
		this.label = label;
		// The array is stored as passed, not copied, so changes the caller makes to it show
		// through getImageData.
		this.imageData = imageData;
		this.width = width;
		this.height = height;
	}

	public String getLabel() {
		return label;
	}

	/** The image's bytes (a PNG as services send it); null when there is none. */
	public byte[] getImageData() {
		return imageData;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
