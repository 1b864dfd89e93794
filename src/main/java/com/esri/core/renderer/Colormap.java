/*
 * Maps raster pixel values to colors and optional labels, kept as a list of UniqueValue entries.
 * The min and max methods scan that list, and toJson writes it as three parallel arrays into
 * whatever object the caller has open, which is how ColormapRenderer embeds it.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.StringUtil;
import com.esri.core.internal.util.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;

public class Colormap {
	private List uniqueValues;

	public Colormap() {
		this.uniqueValues = new ArrayList();
	}

	public Colormap(List uniqueValues) {
		this.uniqueValues = uniqueValues;
	}

	public void addUniqueValue(UniqueValue uniqueValue) {
		uniqueValues.add(uniqueValue);
	}

	/**
	 * With pixel values 3, 7 and 5 the result is 7; a null or empty list returns
	 * Integer.MAX_VALUE, the opposite extreme from what getMinValue returns in that case.
	 */
	public int getMaxValue() {
		int result = Integer.MAX_VALUE;
		if (uniqueValues != null && !uniqueValues.isEmpty()) {
			result = Integer.MIN_VALUE;
			for (UniqueValue v : (List<UniqueValue>) uniqueValues) {
				result = v.getPixelValue() > result ? v.getPixelValue() : result;
			}
		}
		return result;
	}

	/**
	 * Mirrors getMaxValue: a null or empty list returns Integer.MIN_VALUE, otherwise the smallest
	 * pixel value.
	 */
	public int getMinValue() {
		int result = Integer.MIN_VALUE;
		if (uniqueValues != null && !uniqueValues.isEmpty()) {
			result = Integer.MAX_VALUE;
			for (UniqueValue v : (List<UniqueValue>) uniqueValues) {
				result = v.getPixelValue() < result ? v.getPixelValue() : result;
			}
		}
		return result;
	}

	public List getUniqueValues() {
		return uniqueValues;
	}

	public void removeUniqueValue(UniqueValue uniqueValue) {
		this.uniqueValues.remove(uniqueValue);
	}

	public void setUniqueValues(List uniqueValues) {
		this.uniqueValues = uniqueValues;
	}

	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = Util.createJsonGenerator(writer);
		jg.writeStartObject();
		toJson(jg);
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	/**
	 * Writes nothing for a null list, leaving the caller's object without these arrays.
	 */
	protected void toJson(JsonGenerator jg) {
		if (uniqueValues != null) {
			int size = uniqueValues.size();
			int[] values = new int[size];
			int[] colors = new int[size];
			String[] names = new String[size];
			// Index i of values, colors and names all describe the same entry; a null or empty
			// label is written as an empty string, so names never holds null.
			for (int i = 0; i < size; i++) {
				UniqueValue uniqueValue = (UniqueValue) uniqueValues.get(i);
				values[i] = uniqueValue.getPixelValue();
				colors[i] = uniqueValue.getColor();
				names[i] = StringUtil.isEmpty(uniqueValue.getLabel()) ? "" : uniqueValue
						.getLabel();
			}

			Util.writeIntArray(jg, "values", values);
			Util.writeIntArray(jg, "colors", colors);
			Util.writeStringArray(jg, "names", names);
		}
	}

	public static class UniqueValue {
		private int pixelValue;

		private int color;

		private String label;

		public UniqueValue(int pixelValue, int color, String label) {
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
}
