/*
 * Stand-in for the native symbol dictionary engine behind SymbolDictionaryImpl (a Robolectric
 * shadow of its natives). Whatever the <type>.dat holds, the dictionary searched is the small one
 * in symbol-dictionary.json next to this file: each symbol's name, filter values and keywords.
 * Metadata lists each filter's values and all keywords; a query matches the symbols that carry
 * every keyword (any case) and, for each filter, one of its values. A symbol image is the bitmap
 * filled with one grey.
 */
package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(SymbolDictionaryImpl.class)
public class ShadowSymbolDictionaryImpl {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final AtomicLong lastHandle = new AtomicLong();

	private static JsonNode dictionary;

	static synchronized JsonNode dictionary() {
		if (dictionary == null) {
			try (InputStream in = ShadowSymbolDictionaryImpl.class.getResourceAsStream("symbol-dictionary.json")) {
				dictionary = MAPPER.readTree(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return dictionary;
	}

	@Implementation
	protected static long nativeCreateDictionary(String dictionaryType, String path) {
		// This stub only checks that <path>/<type>.dat exists and never reads its contents. Each
		// success takes a new handle from the counter, and a missing file gives 0.
		return new File(path, dictionaryType + ".dat").isFile() ? lastHandle.incrementAndGet() : 0;
	}

	/**
	 * This stub releases nothing: the shared dictionary stays loaded for every handle.
	 */
	@Implementation
	protected static void nativeReleaseDictionary(long handle) {
	}

	@Implementation
	protected static boolean nativeGetSymbolImage(String dictionaryType, String symbolName, Bitmap bitmap) {
		// Only a known symbol name and a mutable bitmap succeed, and the bitmap is filled with one
		// grey whatever the symbol.
		if (symbol(symbolName) == null || bitmap == null || !bitmap.isMutable())
			return false;
		bitmap.eraseColor(Color.GRAY);
		return true;
	}

	@Implementation
	protected String nativeGetMetadata(long handle) {
		if (handle == 0)
			return null;
		ObjectNode metadata = MAPPER.createObjectNode();
		ArrayNode filters = metadata.putArray("filters");
		for (JsonNode name : dictionary().get("filterNames")) {
			Set<String> values = new HashSet<String>();
			ArrayNode array = filters.addObject().putArray(name.getTextValue());
			for (JsonNode symbol : dictionary().get("symbols"))
				if (values.add(symbol.get("values").path(name.getTextValue()).asText()))
					array.add(symbol.get("values").path(name.getTextValue()).asText());
		}
		Set<String> keywords = new HashSet<String>();
		ArrayNode array = metadata.putArray("keywords");
		for (JsonNode symbol : dictionary().get("symbols"))
			for (String keyword : keywords(symbol.get("keywords").asText()))
				if (keywords.add(keyword))
					array.add(keyword);
		return metadata.toString();
	}

	@Implementation
	protected String[] nativeFindSymbols(long handle, String query) {
		JsonNode q;
		try {
			// A handle of 0, or a query that is not JSON, gives null rather than an error.
			q = handle == 0 ? null : MAPPER.readTree(query);
		} catch (IOException e) {
			return null;
		}
		if (q == null)
			return null;
		Map<String, Set<String>> filters = new HashMap<String, Set<String>>();
		for (JsonNode filter : q.path("filters"))
			for (Iterator<String> it = filter.getFieldNames(); it.hasNext();) {
				String name = it.next();
				if (!filters.containsKey(name))
					filters.put(name, new HashSet<String>());
				filters.get(name).add(filter.get(name).asText());
			}
		List<String> names = new ArrayList<String>();
		symbols: for (JsonNode symbol : dictionary().get("symbols")) {
			for (JsonNode keyword : q.path("keywords"))
				if (!keywords(symbol.get("keywords").asText().toLowerCase()).contains(keyword.asText().toLowerCase()))
					continue symbols;
			for (Map.Entry<String, Set<String>> filter : filters.entrySet())
				if (!filter.getValue().contains(symbol.get("values").path(filter.getKey()).asText()))
					continue symbols;
			names.add(symbol.get("name").asText());
		}
		return names.toArray(new String[names.size()]);
	}

	@Implementation
	protected String nativeGetSymbolProperties(String dictionaryType, String symbolName) {
		JsonNode symbol = symbol(symbolName);
		if (symbol == null)
			return null;
		ObjectNode properties = MAPPER.createObjectNode();
		ArrayNode values = properties.putArray("values");
		for (Iterator<Map.Entry<String, JsonNode>> it = symbol.get("values").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> value = it.next();
			values.addObject().put(value.getKey(), value.getValue().asText());
		}
		properties.put("keywords", symbol.get("keywords").asText());
		return properties.toString();
	}

	private static JsonNode symbol(String name) {
		for (JsonNode symbol : dictionary().get("symbols"))
			if (symbol.get("name").asText().equals(name))
				return symbol;
		return null;
	}

	private static List<String> keywords(String keywords) {
		return Arrays.asList(keywords.split(";"));
	}
}
