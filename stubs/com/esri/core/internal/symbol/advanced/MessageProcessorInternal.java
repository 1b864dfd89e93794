/*
 * Stand-in for the native military-symbol engine behind MessageProcessor. It keeps each processed
 * message as a graphic, keyed by the message id: the message's properties are the graphic's
 * attributes, its control points "x,y;x,y" the geometry (one point: a Point, more: a Polyline, in
 * the message's _WKID/_WKT spatial reference, else in the default one, which is then recorded as
 * _WKID or _WKT), and a MultiLayerSymbol stands for the dictionary symbol. The "update" action (or
 * none) creates or updates, "select"/"un-select" mark an existing graphic, "remove" deletes it; any
 * other action, an unsupported _Type or a graphic without control points is refused. Nothing is
 * drawn.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MultiLayerSymbol;
import com.esri.core.symbol.advanced.Message;
import com.esri.core.symbol.advanced.MessageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class MessageProcessorInternal {

	private static final String[] TYPES = { "position_report", "spotrep" };

	private final Map<String, Graphic> graphics = new HashMap<String, Graphic>();

	private SpatialReference defaultSpatialReference = SpatialReference.create(SpatialReference.WKID_WGS84);

	private long lastGraphicId;

	public MessageProcessorInternal(String dictionaryType, long layerId, long callbackHandle, String folder,
			double pointsToMapScale) {
	}

	public synchronized boolean processMessage(Message message) {
		String id = message == null ? null : message.getID();
		if (id == null)
			return false;
		Object action = message.getProperty(MessageHelper.MESSAGE_ACTION_PROPERTY_NAME);
		Graphic old = graphics.get(id);
		if (MessageHelper.MESSAGE_ACTION_VALUE_REMOVE.equals(action))
			return graphics.remove(id) != null;
		boolean update = action == null || MessageHelper.MESSAGE_ACTION_VALUE_UPDATE.equals(action);
		if (!update && (old == null || !MessageHelper.MESSAGE_ACTION_VALUE_HIGHLIGHT.equals(action)
				&& !MessageHelper.MESSAGE_ACTION_VALUE_UNHIGHLIGHT.equals(action)))
			return false;

		Message merged = old == null ? new Message() : createMessageFrom(old);
		merged.addProperties(message.getProperties());
		if (!isSupported(merged.getProperty(MessageHelper.MESSAGE_TYPE_PROPERTY_NAME)))
			return false;
		Object points = message.getProperty(MessageHelper.MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME);
		Geometry geometry = points != null ? toGeometry(points.toString()) : old != null ? old.getGeometry() : null;
		if (geometry == null)
			return false;
		if (merged.getProperty(MessageHelper.MESSAGE_WKID_PROPERTY_NAME) == null
				&& merged.getProperty(MessageHelper.MESSAGE_WKT_PROPERTY_NAME) == null && defaultSpatialReference != null) {
			if (defaultSpatialReference.getID() > 0)
				merged.setProperty(MessageHelper.MESSAGE_WKID_PROPERTY_NAME, Integer.valueOf(defaultSpatialReference.getID()));
			else
				merged.setProperty(MessageHelper.MESSAGE_WKT_PROPERTY_NAME, defaultSpatialReference.getText());
		}
		merged.setProperty(MessageHelper.MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME, toControlPoints(geometry));
		graphics.put(id, new Graphic(geometry, old != null ? old.getSymbol() : new MultiLayerSymbol(),
				merged.getProperties(), old != null ? old.getId() : ++lastGraphicId));
		return true;
	}

	public synchronized Graphic getGraphic(String id) {
		return graphics.get(id);
	}

	/** A message with the graphic's attributes, whose control points are its geometry's. */
	public Message createMessageFrom(Graphic graphic) {
		if (graphic == null)
			return null;
		Message message = new Message();
		message.addProperties(graphic.getAttributes());
		if (graphic.getGeometry() != null)
			message.setProperty(MessageHelper.MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME,
					toControlPoints(graphic.getGeometry()));
		return message;
	}

	/** A message from its JSON object of properties. */
	public Message createMessageFrom(String json) {
		try {
			JsonParser parser = JsonUtil.createParser(json);
			return parser == null ? null : new Message(parser);
		} catch (IOException e) {
			return null;
		}
	}

	public String[] getMessageTypesSupported() {
		return TYPES.clone();
	}

	public SpatialReference getDefaultSpatialReference() {
		return defaultSpatialReference;
	}

	public void setDefaultSpatialReference(SpatialReference spatialReference) {
		defaultSpatialReference = spatialReference;
	}

	private static boolean isSupported(Object type) {
		for (String t : TYPES)
			if (t.equalsIgnoreCase(String.valueOf(type)))
				return true;
		return false;
	}

	private static Geometry toGeometry(String controlPoints) {
		String[] pairs = controlPoints.split(";");
		Polyline line = new Polyline();
		try {
			for (String pair : pairs) {
				String[] xy = pair.split(",");
				if (xy.length != 2)
					return null;
				line.lineTo(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim()));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return pairs.length == 1 ? line.getPoint(0) : line;
	}

	private static String toControlPoints(Geometry geometry) {
		List<Point> points = new ArrayList<Point>();
		if (geometry instanceof Point)
			points.add((Point) geometry);
		for (int i = 0; geometry instanceof MultiPath && i < ((MultiPath) geometry).getPointCount(); i++)
			points.add(((MultiPath) geometry).getPoint(i));
		for (int i = 0; geometry instanceof MultiPoint && i < ((MultiPoint) geometry).getPointCount(); i++)
			points.add(((MultiPoint) geometry).getPoint(i));
		StringBuilder sb = new StringBuilder();
		for (Point p : points)
			sb.append(sb.length() == 0 ? "" : ";").append(p.getX()).append(',').append(p.getY());
		return sb.toString();
	}
}
