/*
 * Reads a suggest response into a list of suggestions, each with its text, the key that later
 * finds its location, and whether it names a collection. fromJson looks only at array members
 * named suggestions. It reads each element's known fields and skips everything else.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An address suggested for the beginning of a text. Locator.find(suggestion, ...) finds its
 * location through its magic key.
 */
public class LocatorSuggestionResult {
	private String text;
	private String magicKey;
	private boolean collection;

	/**
	 * Reads {"suggestions":[{"text","magicKey","isCollection"}]}.
	 */
	public static List<LocatorSuggestionResult> fromJson(JsonParser parser) {
		try {
			if (!JsonUtil.isObjectStart(parser))
				throw new EsriServiceException("This response cannot be parsed.");
			List<LocatorSuggestionResult> suggestions = new ArrayList<LocatorSuggestionResult>();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				// nextToken comes first in the condition so every member's value is reached before
				// the name is tested; swapping the operands would leave other members unadvanced.
				// A suggestions member that is not an array is skipped, and several suggestions
				// arrays all add to the same list.
				if (parser.nextToken() != JsonToken.START_ARRAY || !"suggestions".equals(name)) {
					parser.skipChildren();
					continue;
				}
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// An element without isCollection keeps false, and one without text or
					// magicKey keeps null there.
					LocatorSuggestionResult suggestion = new LocatorSuggestionResult();
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String field = parser.getCurrentName();
						parser.nextToken();
						if ("text".equals(field))
							suggestion.text = LocatorGeocodeResult.text(parser);
						else if ("magicKey".equals(field))
							suggestion.magicKey = LocatorGeocodeResult.text(parser);
						else if ("isCollection".equals(field))
							suggestion.collection = parser.getValueAsBoolean();
						else
							parser.skipChildren();
					}
					suggestions.add(suggestion);
				}
			}
			return suggestions;
		} catch (IOException e) {
			throw LocatorGeocodeResult.unchecked(e);
		}
	}

	public String getText() {
		return text;
	}

	public String getMagicKey() {
		return magicKey;
	}

	/**
	 * @return True for a category or a place type rather than one address.
	 */
	public boolean isCollection() {
		return collection;
	}

	@Override
	public String toString() {
		return "LocatorSuggestionResult [text=" + text + ", magicKey=" + magicKey + "]";
	}
}
