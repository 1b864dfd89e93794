package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The class to hold all the properties for a selected symbol.
 * 
 */
public class SymbolProperties {

	/**
	 * For internal use.
	 */

	private ArrayList keywords;
	private HashMap values;
	private String name;
	private SymbolDictionaryImpl dictionary;

	/**
	 * Properties are not read here. They are parsed on the first getKeywords or getValues call.
	 */
	SymbolProperties(String name, SymbolDictionaryImpl dictionary) {
		this.name = name;
		this.dictionary = dictionary;
	}

	/**
	 * One parse fills both values and keywords when present, so a single call serves both getters.
	 */
	private void parseProperties() throws IOException {
		JsonParser jsonParser = JsonUtil.createParser(dictionary
				.getSymbolProperties(name));
		// With no parser or no top-level object, values and keywords both stay null.
		if (jsonParser == null) {
			return;
		}
		if (!JsonUtil.isObjectStart(jsonParser)) {
			return;
		}

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("values".equals(fieldName)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {

					values = new HashMap();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						// The objects in the array are merged into one map, so a key repeated
						// later overwrites an earlier one.
						if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
							while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
								String key = jsonParser.getCurrentName();
								jsonParser.nextToken();
								String value = jsonParser.getText();
								values.put(key, value);
							}
						}
					}
				}
			} else if ("keywords".equals(fieldName)) {
				// keywords are separated by ";"
				keywords = new ArrayList<String>();
				// "a;b" becomes ["a", "b"]. split drops trailing empty strings, so "a;" also gives
				// ["a"].
				for (String s : jsonParser.getText().split(";")) {
					keywords.add(s);
				}
			} else {
				jsonParser.skipChildren();
			}
		}
		if (!jsonParser.isClosed()) {
			jsonParser.close();
		}
	}

	/**
	 * Gets a Bitmap including properties of the selected symbol. This method
	 * may take some time to compute, callers are advised to use it always in a
	 * background thread.
	 * 
	 * @param bitmap
	 *            A Bitmap to store the symbol pixel data.
	 * @return true if a symbol image could be retrieved. False otherwise.
	 */
	public boolean getImage(Bitmap bitmap) {
		return dictionary.getSymbolImage(name, bitmap);
	}

	/**
	 * Gets a list of keywords associated with the symbol.
	 * 
	 * @return List containing the keywords associated with the symbol.
	 */
	public List getKeywords() {
		// If the data has no keywords, this stays null, and every call parses again.
		if (keywords == null) {
			try {
				parseProperties();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return this.keywords;
	}

	/**
	 * Gets the name of the symbol.
	 * 
	 * @return String name of the symbol.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Gets a map of values of all attributes of the symbol.
	 * 
	 * @return Map containing the properties of the symbol.
	 */
	public Map getValues() {
		// Same as keywords: a missing "values" array means the properties are parsed again on each
		// call.
		if (values == null) {
			try {
				parseProperties();
			} catch (IOException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return this.values;
	}

	@Override
	public String toString() {
		return this.getName();
	}

}
