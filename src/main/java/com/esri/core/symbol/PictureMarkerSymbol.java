/*
 * Represents a picture marker, either built from an Android Drawable or read from JSON, and writes
 * it back as "esriPMS" JSON. Built from a drawable, it encodes the picture to base64 PNG at once.
 * Read from JSON, it keeps the base64 text and decodes it into a drawable only when first asked
 * for. The drawable is transient, so after Java deserialization getDrawable rebuilds it from
 * imageData.
 */
package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.esri.core.internal.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A marker drawn as a picture. Its JSON carries the picture as base64 PNG ("imageData"), its size
 * and its angle and offsets.
 */
public class PictureMarkerSymbol extends MarkerSymbol {

	private static final long serialVersionUID = 1L;

	/**
	 * This field caches the decoded or given picture; it is not serialized with the symbol.
	 */
	private transient Drawable drawable;
	private final String url;
	private final String imageData;
	private final String contentType;
	private final float width;
	private final float height;
	private final float angle;
	private final float xoffset;
	private final float yoffset;

	/** A marker of the picture, at its own size; a null picture gives a marker with no image. */
	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
		url = null;
		// The picture is encoded at once, so toJson never needs the drawable.
		imageData = drawable == null ? null : toPng(drawable);
		// toPng always writes PNG, so this constructor's content type is fixed.
		contentType = "image/png";
		// The size is in the drawable's intrinsic pixels; for example, a 32×32 bitmap gives width
		// and height 32.
		width = drawable == null ? 0 : drawable.getIntrinsicWidth();
		height = drawable == null ? 0 : drawable.getIntrinsicHeight();
		angle = xoffset = yoffset = 0;
	}

	PictureMarkerSymbol(JsonNode json) {
		url = json.path("url").getTextValue();
		imageData = json.path("imageData").getTextValue();
		contentType = json.path("contentType").getTextValue();
		// getValueAsDouble gives 0 for a missing field, so an absent size, angle or offset reads
		// as 0.
		width = (float) json.path("width").getValueAsDouble();
		height = (float) json.path("height").getValueAsDouble();
		angle = (float) json.path("angle").getValueAsDouble();
		xoffset = (float) json.path("xoffset").getValueAsDouble();
		yoffset = (float) json.path("yoffset").getValueAsDouble();
	}

	/** The picture; for a marker read from JSON, decoded from its image data (null if none). */
	public Drawable getDrawable() {
		// It decodes once and returns the cached drawable on later calls. When BitmapFactory
		// cannot decode the bytes, the field stays null and the next call tries again.
		if (drawable == null && imageData != null) {
			byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			drawable = bitmap == null ? null : new BitmapDrawable(null, bitmap);
		}
		return drawable;
	}

	@Override
	public String toJson() {
		StringWriter writer = new StringWriter();
		try {
			JsonGenerator g = JsonUtil.createGenerator(writer);
			g.writeStartObject();
			g.writeStringField("type", "esriPMS");
			// url, imageData and contentType are written only when set, while the five numbers are
			// always written, as 0 when unset.
			if (url != null)
				g.writeStringField("url", url);
			if (imageData != null)
				g.writeStringField("imageData", imageData);
			if (contentType != null)
				g.writeStringField("contentType", contentType);
			g.writeNumberField("width", width);
			g.writeNumberField("height", height);
			g.writeNumberField("angle", angle);
			g.writeNumberField("xoffset", xoffset);
			g.writeNumberField("yoffset", yoffset);
			g.writeEndObject();
			g.close();
		} catch (IOException e) {
			// Symbol.toJson declares no checked exceptions, so an IOException from the generator
			// is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}

	private static String toPng(Drawable drawable) {
		Bitmap bitmap;
		// A BitmapDrawable with a bitmap is encoded directly, without redrawing.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		else {
			// Any other drawable is drawn into a new ARGB bitmap of its intrinsic size. Math.max
			// keeps that bitmap at least 1×1, so a drawable that reports -1 for no intrinsic size
			// gets a 1×1 bitmap.
			int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// Setting the bounds is needed because a drawable paints only inside its bounds.
			drawable.setBounds(0, 0, w, h);
			drawable.draw(new Canvas(bitmap));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP keeps the base64 on one line, with no line breaks in the JSON string;
		// getDrawable's DEFAULT decoding reads it back.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
