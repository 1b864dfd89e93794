/*
 * Declares what feature renderers share: choosing the symbol for a given feature and writing
 * themselves as JSON text.
 */
package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.io.Serializable;

/**
 * Picks the symbol that draws a feature.
 */
public interface Renderer extends Serializable {

	Symbol getSymbol(Feature feature);

	String toJson() throws IOException;
}
