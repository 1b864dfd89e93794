/*
 * Stand-in for the native symbol dictionary engine behind SymbolDictionary's filter names (a
 * Robolectric shadow): the filter names of the dictionary in symbol-dictionary.json.
 */
package com.esri.core.symbol.advanced;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(SymbolDictionary.class)
public class ShadowSymbolDictionary {

	@Implementation
	protected static String[] nativeGetFilterNames(long handle) {
		if (handle == 0)
			return null;
		List<String> names = new ArrayList<String>();
		for (JsonNode name : ShadowSymbolDictionaryImpl.dictionary().get("filterNames"))
			names.add(name.getTextValue());
		return names.toArray(new String[names.size()]);
	}
}
