package com.esri.core.symbol.advanced;

/**
 * Represents a symbol dictionary type.
 * 
 *
 */
public enum SymbolDictionary$DictionaryType {

	/**
	 * Military symbols represented in the Mil-2525C guide.
	 */

	MIL2525C("Mil2525C"),

	/**
	 * Military symbols represented in the APP6B guide.
	 */

	APP6B("App6B");

	String displayName;

	SymbolDictionary$DictionaryType(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		// The display name selects the ".dat" file and is passed to every native call, so changing
		// it changes which dictionary is used.
		return displayName;
	}

}
