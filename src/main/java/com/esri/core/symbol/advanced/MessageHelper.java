package com.esri.core.symbol.advanced;

import com.esri.core.geometry.Point;

import java.util.List;
import java.util.Map;

/**
 * 
 * This is a helper class to avoid duplication of common routine operations on
 * the {@link Message} class
 * 
 */
public class MessageHelper {

	public static final String MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME = "_Control_Points";

	public static final String MESSAGE_ACTION_PROPERTY_NAME = "_Action";

	public static final String MESSAGE_ACTION_VALUE_HIGHLIGHT = "select";

	public static final String MESSAGE_ACTION_VALUE_REMOVE = "remove";

	public static final String MESSAGE_ACTION_VALUE_UNHIGHLIGHT = "un-select";

	public static final String MESSAGE_ACTION_VALUE_UPDATE = "update";

	/**
	 * "_ID" and Message's own "_id" key address the same entry, because Message keys compare
	 * case-insensitively.
	 */
	public static final String MESSAGE_ID_PROPERTY_NAME = "_ID";

	public static final String MESSAGE_TYPE_PROPERTY_NAME = "_Type";

	public static final String MESSAGE_WKID_PROPERTY_NAME = "_WKID";

	public static final String MESSAGE_WKT_PROPERTY_NAME = "_WKT";

	/**
	 * A null messageType leaves "_Type" unset instead of storing a null value.
	 */
	private static Message createBaseMessage(String id, String messageType) {
		Message message = new Message();
		message.setID(id);

		if (messageType != null) {
			message.setProperty(MESSAGE_TYPE_PROPERTY_NAME, messageType);
		}
		return message;
	}

	/**
	 * Helper method to create a highlight/un-highlight message for 2525C
	 * symbols
	 */
	public static Message create2525CHighlightMessage(String id,
			String messageType, boolean highlight) {
		Message m = createBaseMessage(id, messageType);

		if (highlight) {
			m.setProperty(MESSAGE_ACTION_PROPERTY_NAME,
					MESSAGE_ACTION_VALUE_HIGHLIGHT);
		} else {
			m.setProperty(MESSAGE_ACTION_PROPERTY_NAME,
					MESSAGE_ACTION_VALUE_UNHIGHLIGHT);
		}
		return m;
	}

	/**
	 * Helper method to create a remove message for 2525C symbol
	 */
	public static Message create2525CRemoveMessage(String id, String messageType) {
		Message m = createBaseMessage(id, messageType);
		m.setProperty(MESSAGE_ACTION_PROPERTY_NAME,
				MESSAGE_ACTION_VALUE_REMOVE);
		return m;
	}

	/**
	 * Helper method to create 2525C update message which only contains one
	 * attribute update pair
	 */
	public static Message create2525CUpdateMessage(String id,
			String attributeName, Object attributeValue) {
		// This form sets neither "_Type" nor "_Action". Only the ID and the one attribute are
		// present.
		Message m = createBaseMessage(id, null);
		m.setProperty(attributeName, attributeValue);

		return m;
	}

	/**
	 * Helper method to create an update message for 2525C symbol
	 */
	public static Message create2525CUpdateMessage(String id,
			String messageType, List controlPoints,
			Map additionalProperties) {

		Message m = createBaseMessage(id, messageType);
		m.setProperty(MESSAGE_ACTION_PROPERTY_NAME,
				MESSAGE_ACTION_VALUE_UPDATE);

		// Control points are encoded as "x,y" pairs joined by ";". Points (1.5, 2) and (3, 4) give
		// "1.5,2.0;3.0,4.0". An empty list gives "".
		StringBuilder strBuilder = new StringBuilder();

		int count = 0;
		for (Point p : (List<Point>) controlPoints) {
			strBuilder.append(p.getX());
			strBuilder.append(",");
			strBuilder.append(p.getY());

			// The separator is left off after the last point, so the string never ends with ";".
			if (count < controlPoints.size() - 1) {
				strBuilder.append(";");
			}
			count++;
		}
		m.setProperty(MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME,
				strBuilder.toString());
		// Additional properties are applied last, so same-named keys in any casing overwrite
		// "_Action" or "_Control_Points". A null map throws.
		m.addProperties(additionalProperties);

		return m;
	}

	/**
	 * Helper method to create an update message for 2525C symbol with WKID
	 * value
	 */
	public static Message create2525CUpdateMessage(String id,
			String messageType, List controlPoints,
			Map additionalProperties, int wkidValue) {
		Message m = create2525CUpdateMessage(id, messageType, controlPoints,
				additionalProperties);

		// WKID is stored as an Integer, not as text.
		m.setProperty(MESSAGE_WKID_PROPERTY_NAME, new Integer(wkidValue));

		return m;
	}

	/**
	 * Helper method to create an update message for 2525C symbol with WKT value
	 */
	public static Message create2525CUpdateMessage(String id,
			String messageType, List controlPoints,
			Map additionalProperties, String wktValue) {
		Message m = create2525CUpdateMessage(id, messageType, controlPoints,
				additionalProperties);

		m.setProperty(MESSAGE_WKT_PROPERTY_NAME, wktValue);

		return m;
	}

	/**
	 * Helper method to create an update message with additional properties
	 * for 2525C symbol
	 * 
	 */
	public static Message create2525CUpdateMessage(String id,
			Map additionalProperties) {
		// No "_Type" or "_Action" is set, so the map alone decides what the message carries.
		Message m = createBaseMessage(id, null);
		m.addProperties(additionalProperties);

		return m;
	}

}
