/*
 * Wraps a native symbol dictionary opened from a type and a folder, and keeps its handle for the
 * object's lifetime. The constructor parses the dictionary's JSON metadata into a keyword list and
 * a map from each filter name to its list of values. findSymbols encodes its keywords and filters
 * as a JSON query, runs the native search with the handle, and wraps each returned name in a
 * SymbolProperties that points back to this object. Properties and images are then fetched by
 * dictionary type name rather than by handle.
 */
package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The class handler mechanism to search a symbol dictionary and find symbols
 * based on set of keywords or filters. This is a default implementation of
 * SymbolDictionary.
 * 
 */
class SymbolDictionaryImpl {

	private static native long nativeCreateDictionary(String dictionaryType,
			String path);

	private static native void nativeReleaseDictionary(long handle);

	private static native boolean nativeGetSymbolImage(String dictionaryType,
			String symbolName, Bitmap bitmap);

	private List keywords = new ArrayList();
	private Map filters = new HashMap();

	private SymbolDictionary.DictionaryType dictionaryType;

	/**
	 * Package-visible so that SymbolDictionary can copy it. Zero means there is no native
	 * dictionary, and finalize then skips the release.
	 */
	long nativeHandle;

	public SymbolDictionaryImpl(SymbolDictionary.DictionaryType type, String path) {
		dictionaryType = type;
		nativeHandle = nativeCreateDictionary(dictionaryType.toString(), path);
		// parse the meta data
		try {
			// If the metadata cannot be read or parsed, the failure is only logged, and keywords
			// and filters keep whatever was parsed before the failure, possibly nothing.
			parseMetadata(JsonUtil.createParser(nativeGetMetadata(nativeHandle)));
		} catch (Exception e) {
			Log.w("SymbolDictionary", "Symbol dictionary fails to retrieve meta daya" + e);
		}

	}

	String getSymbolProperties(String name) {
		return nativeGetSymbolProperties(dictionaryType.toString(), name);
	}

	/**
	 * Returns the live list, not a copy, so any change a caller makes alters this dictionary's
	 * keywords.
	 */
	public List getKeywords() {
		return keywords;
	}

	public List findSymbols(List keywordsIn, Map filtersIn) {
		StringWriter sw = new StringWriter();

		JsonGenerator jsonGenerator;
		try {
			jsonGenerator = JsonUtil.createGenerator(sw);

			jsonGenerator.writeStartObject();
			jsonGenerator.writeArrayFieldStart("keywords");
			if (keywordsIn != null) {
				for (String s : (List<String>) keywordsIn) {
					jsonGenerator.writeString(s);
				}
			}

			jsonGenerator.writeEndArray();

			jsonGenerator.writeArrayFieldStart("filters");
			if (filtersIn != null) {
				for (Map.Entry<String, List<String>> e : ((Map<String, List<String>>) filtersIn)
						.entrySet()) {
					// Each value becomes its own one-field object, so keywords [a] with filters
					// {F: [x, y]} give {"keywords":["a"],"filters":[{"F":"x"},{"F":"y"}]}.
					for (String s : e.getValue()) {
						jsonGenerator.writeStartObject();
						jsonGenerator.writeStringField(e.getKey(), s);
						jsonGenerator.writeEndObject();
					}
				}
			}
			jsonGenerator.writeEndArray();

			jsonGenerator.writeEndObject();
			jsonGenerator.close();

			List symbols = new ArrayList();
			String[] names = nativeFindSymbols(nativeHandle, sw.toString());

			// When nothing matches, the result is null rather than an empty list, the same as on
			// the IOException path below.
			if (names == null || names.length == 0) {
				symbols = null;
			} else {
				for (String name : names) {
					symbols.add(new SymbolProperties(name, this));
				}
			}

			return symbols;

		} catch (IOException e) {
			return null;
		}

	}

	private native String[] nativeFindSymbols(long handle, String query);

	private native String nativeGetMetadata(long handle);

	private native String nativeGetSymbolProperties(String dictionaryType,
			String symbolName);

	boolean getSymbolImage(String symbolName, Bitmap bitmap) {
		return nativeGetSymbolImage(dictionaryType.toString(), symbolName,
				bitmap);
	}

	/**
	 * Gets the filters map included in metadata of the dictionary.
	 * 
	 * @return Map of filter names to the lists of values for each filter.
	 */

	public Map getFilters() {
		return filters;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (nativeHandle != 0) {
			nativeReleaseDictionary(nativeHandle);
		}
	}

	private void parseMetadata(JsonParser jsonParser) throws IOException {
		// The outer loop runs at most once because of the break at its end. It only stops parsing
		// early on a null parser or on input that does not start with an object.
		while (jsonParser != null) {
			if (!JsonUtil.isObjectStart(jsonParser)) {
				break;
			}

			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fname = jsonParser.getCurrentName();
				jsonParser.nextToken();
				if ("filters".equals(fname)) {
					if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
						// Expects filters as an array of one-field objects such as
						// {"F":["a","b"]}. The loop's nextToken reaches the object start, the next
						// call reaches the field name, and the next reaches the value array. The
						// trailing nextToken steps past the object end, so an object holding more
						// than one field would be misread.
						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							jsonParser.nextToken();
							String filterName = jsonParser.getCurrentName();
							List<String> filterValues = new ArrayList<String>();

							jsonParser.nextToken();
							if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
								while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
									filterValues.add(jsonParser.getText());
								}
							}
							filters.put(filterName, filterValues);
							jsonParser.nextToken();
						}

					}
				} else if ("keywords".equals(fname)) {
					if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
							keywords.add(jsonParser.getText());
						}
					}
				} else {
					// Any other top-level field is skipped whole, including its nested content.
					jsonParser.skipChildren();
				}
			}
			break;
		}

	}

}
