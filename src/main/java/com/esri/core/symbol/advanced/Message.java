/*
 * Holds a message as a map of named properties ordered by CaseInsensitiveComparator, so a property
 * set as "_ID" and read as "_id" is the same entry. A message is built empty, copied from another
 * message, or read from a flat JSON object. When read from JSON, a field named _id in any case
 * becomes the ID and every other field is stored as its text.
 */
package com.esri.core.symbol.advanced;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class represents a message which can be interpreted by the MessageProcessor.
 * 
 */
public class Message {

	private static final String ID_KEY = "_id";

	/**
	 * Keys must be non-null Strings, because the comparator casts and lowercases both keys, so any
	 * other key fails on put or get.
	 */
	private Map properties;

	public Message() {
		properties = new TreeMap(
				new CaseInsensitiveComparator());
	}

	public Message(Message message) {
		properties = new TreeMap(
				new CaseInsensitiveComparator());
		properties.putAll(message.properties);
	}

	public Message(JsonParser jsonParser) {
		properties = new TreeMap(
				new CaseInsensitiveComparator());
		parseMessage(jsonParser);
	}

	public void addProperties(Map map) {
		properties.putAll(map);
	}

	public String getID() {
		Object obj = properties.get(ID_KEY);
		return (obj != null) ? obj.toString() : null;
	}

	public Map getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Parses the message from a JSON object.
	 * 
	 * @param jsonParser
	 *            the jsonParser from the Jackson library
	 */
	private void parseMessage(JsonParser jsonParser) {
		try {
			if (JsonUtil.isObjectStart(jsonParser)) {
				// Each pass reads a field name, steps to its value and stores that value's text,
				// so a number such as 5 is kept as the string "5".
				while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
					String key;
					String value;
					key = jsonParser.getCurrentName();
					jsonParser.nextToken();
					value = jsonParser.getText();

					if (ID_KEY.equalsIgnoreCase(key))
						setID(value);
					else
						setProperty(key, value);
				}
			}
		} catch (JsonParseException e) {
			// Parse errors are printed and dropped, and any fields read before the error stay in
			// the message.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setID(String id) {
		properties.put(ID_KEY, id);
	}

	public void setProperties(Map map) {
		properties.clear();
		properties.putAll(map);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public String toString() {
		return "Message [mID=" + properties.get(ID_KEY) + ", mProperties="
				+ properties + "]";
	}

}
