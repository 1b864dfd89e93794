/*
 * Serializes a colormap raster renderer: toJson writes the "colormap" type and then lets the
 * Colormap write its values, colors and names arrays directly into the same JSON object, with no
 * nested object. A renderer without a colormap produces only the type.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.Util;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

public class ColormapRenderer implements RasterRenderer {

	private static final String TYPE = "colormap";

	private Colormap colormap;

	public ColormapRenderer() {
	}

	public ColormapRenderer(Colormap colormap) {
		this.colormap = colormap;
	}

	public Colormap getColormap() {
		return colormap;
	}

	public void setColormap(Colormap colormap) {
		this.colormap = colormap;
	}

	@Override
	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = Util.createJsonGenerator(writer);
		jg.writeStartObject();
		toJson(jg);
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	protected void toJson(JsonGenerator jg) {
		Util.writeString(jg, "type", TYPE);
		if (colormap != null) {
			colormap.toJson(jg);
		}
	}

}
