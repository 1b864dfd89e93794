/*
 * Common view of a feature as an id, attributes, a geometry and a symbol, shared by what layers
 * and tables hold.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.Map;

/**
 * A geometry with attributes, as a layer or a table holds it.
 */
public interface Feature {

	long getId();

	Map<String, Object> getAttributes();

	Object getAttributeValue(String name);

	Geometry getGeometry();

	Symbol getSymbol();
}
