/*
 * Pairs a geometry and a symbol with attributes and an id, all fixed at construction; the shorter
 * constructors pass a null attribute map and the id -1 down to the full one.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A feature drawn on the map: a geometry, the symbol that draws it and its attributes.
 */
public class Graphic implements Feature, Serializable {

	private static final long serialVersionUID = 1L;

	private final Geometry geometry;
	private final Symbol symbol;
	private final Map<String, Object> attributes;
	private final long id;

	public Graphic(Geometry geometry, Symbol symbol) {
		this(geometry, symbol, null);
	}

	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
		this(geometry, symbol, attributes, -1);
	}

	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, long id) {
		this.geometry = geometry;
		this.symbol = symbol;
		// The caller's map is copied into a new HashMap, so later changes to it do not reach this
		// graphic; null gives an empty map.
		this.attributes = attributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>(attributes);
		this.id = id;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public Map<String, Object> getAttributes() {
		// Returns the internal map, so changes made through it do show in getAttributeValue.
		return attributes;
	}

	@Override
	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public Symbol getSymbol() {
		return symbol;
	}
}
