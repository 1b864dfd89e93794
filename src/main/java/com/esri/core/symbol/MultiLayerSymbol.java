/*
 * toJson always returns null, so any code that writes this symbol's JSON gets null for it.
 */
package com.esri.core.symbol;

/**
 * A symbol the native dictionary renderer builds from layers of its own. The engine that draws
 * it is native; on the Java side it has no JSON.
 */
public class MultiLayerSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	@Override
	public String toJson() {
		return null;
	}
}
