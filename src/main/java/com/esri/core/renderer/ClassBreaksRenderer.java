/*
 * Picks a symbol for each feature by reading one numeric attribute, optionally normalizing it, and
 * finding the class break with the smallest maximum at or above the result. All breaks share one
 * TreeMap keyed by each break's maximum value: the JSON constructor fills it, add and remove edit
 * it, getSymbol searches it, and toJson writes it out in ascending order. The default symbol
 * covers values that fail to parse or lie above every break.
 */
package com.esri.core.renderer;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.Util;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Renders graphics using a symbol based on a range in which the value of an attributes lies.
 */
public class ClassBreaksRenderer extends BaseRenderer {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "classBreaks";

	String fieldName;
	double minValue;
	NormalizationType normalizationType;
	String normalizationField;
	double normalizationTotal;
	Symbol defaultSymbol;
	String defaultLabel;
	/**
	 * Keyed by each ClassBreak's classMaxValue, so two breaks with the same maximum cannot coexist
	 * and a later put replaces the earlier one.
	 */
	TreeMap classBreakInfos;

	public ClassBreaksRenderer() {
		super();

		classBreakInfos = new TreeMap();
		defaultSymbol = null;
		defaultLabel = null;
		normalizationType = NormalizationType.None;
	}

	public ClassBreaksRenderer(JsonNode json) throws IOException {
		super(json);

		classBreakInfos = new TreeMap();
		defaultSymbol = null;
		defaultLabel = null;
		normalizationType = NormalizationType.None;

		if (json == null)
			return;

		JsonNode node;
		if ((node = json.get("field")) != null && !node.isNull())
			this.fieldName = node.getTextValue();

		// An unrecognized name maps to None through fromString, so that renderer applies no
		// normalization.
		if ((node = json.get("normalizationType")) != null && !node.isNull()) {
			String normalizationTypeName = node.getTextValue();
			this.normalizationType = NormalizationType
					.fromString(normalizationTypeName);
		}

		if ((node = json.get("normalizationField")) != null && !node.isNull())
			this.normalizationField = node.getTextValue();

		if ((node = json.get("normalizationTotal")) != null && !node.isNull())
			this.normalizationTotal = node.getDoubleValue();

		if ((node = json.get("minValue")) != null && !node.isNull())
			this.minValue = node.getDoubleValue();

		if ((node = json.get("defaultSymbol")) != null && !node.isNull())
			defaultSymbol = SymbolHelper.parseSymbol(node);

		if ((node = json.get("defaultLabel")) != null && !node.isNull())
			defaultLabel = node.getTextValue();

		// Breaks are stored by their maximum, so when entries share a maximum the last one in the
		// array wins.
		if ((node = json.get("classBreakInfos")) != null && !node.isNull()
				&& node.isArray()) {
			for (JsonNode n : node) {
				ClassBreak classBreak = new ClassBreak(n);
				classBreakInfos.put(classBreak.classMaxValue, classBreak);
			}
		}
	}

	/**
	 * Returns true only when the new break replaced one already stored under the same maximum; a
	 * break with a new maximum is stored but returns false. Null is ignored and returns false.
	 */
	public boolean addClassBreak(ClassBreak classBreak) {
		if (classBreak == null)
			return false;

		return this.classBreakInfos.put(classBreak.classMaxValue, classBreak) != null;
	}

	public TreeMap getClassBreakInfos() {
		return classBreakInfos;
	}

	public String getDefaultLabel() {
		return defaultLabel;
	}

	public Symbol getDefaultSymbol() {
		return defaultSymbol;
	}

	public String getField() {
		return fieldName;
	}

	public double getMinValue() {
		return minValue;
	}

	public String getNormalizationField() {
		return normalizationField;
	}

	public double getNormalizationTotal() {
		return normalizationTotal;
	}

	public NormalizationType getNormalizationType() {
		return normalizationType;
	}

	@Override
	public Symbol getSymbol(Feature feature) {

		Symbol symbol = defaultSymbol;

		// A null attribute returns defaultSymbol; text that is not a number throws
		// NumberFormatException, which is caught below and leaves the same result.
		Object attributeValue = feature.getAttributeValue(fieldName);
		if (attributeValue != null)
			try {
				double value = Double.parseDouble(attributeValue.toString());
				switch (getNormalizationType()) {
				case ByField:
					Object valueObject = feature
							.getAttributeValue(getNormalizationField());
					if (valueObject != null) {
						double attributeValueNorm = Double
								.parseDouble(valueObject.toString());
						// Without a normalization value on the feature, the raw value is kept.
						value = value / attributeValueNorm;
					}
					break;
				case ByLog:
					value = Math.log10(value);
					break;
				case ByPercentOfTotal:
					// For example, 25 with a total of 200 gives 12.5.
					value = (value / getNormalizationTotal()) * 100.0;
					break;
				case None:
				default:
					// don't do anything
					break;
				}
				// tailMap keeps the breaks whose maximum is at or above the value, so the first
				// key is the match. With maxima 10, 20 and 30, a value of 15 gives tail {20, 30}
				// and picks the break keyed 20; a value of exactly 20 also picks 20, while 35
				// leaves the tail empty.
				SortedMap<Double, ClassBreak> tail = classBreakInfos
						.tailMap(value);
				ClassBreak classBreak = null;
				if ((tail != null) && (!tail.isEmpty())) {
					double key = tail.firstKey();
					classBreak = (ClassBreak) classBreakInfos.get(key);
				}
				// Once a value has parsed, a miss also yields defaultSymbol.
				symbol = (classBreak != null ? classBreak.getSymbol() : defaultSymbol);
			} catch (NumberFormatException e) {
				// ignore
			}
		return symbol;
	}
	
	/**
	 * @deprecated Use {@link #getSymbol(Feature)} instead.
	 */
	@Deprecated
	public Symbol getSymbol(Graphic graphic) {
		return getSymbol((Feature)graphic);
	}

	@Override
	protected String getType() {
		return TYPE;
	}

	/**
	 * Removes by the argument's maximum value, so whichever break is stored under that maximum
	 * goes, not only this instance; returns whether anything was removed.
	 */
	public boolean removeClassBreak(ClassBreak classBreak) {
		if (classBreak == null)
			return false;

		return this.classBreakInfos.remove(classBreak.classMaxValue) != null;
	}

	public void setClassBreakInfos(TreeMap classBreakInfos) {
		this.classBreakInfos = classBreakInfos;
	}

	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

	public void setDefaultSymbol(Symbol defaultSymbol) {
		this.defaultSymbol = defaultSymbol;
	}

	public void setField(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public void setNormalizationField(String normalizationField) {
		this.normalizationField = normalizationField;
	}

	public void setNormalizationTotal(double normalizationTotal) {
		this.normalizationTotal = normalizationTotal;
	}

	public void setNormalizationType(NormalizationType normalizationType) {
		this.normalizationType = normalizationType;
	}

	@Override
	protected void toJson(JsonGenerator jg) throws IOException {
		super.toJson(jg);

		jg.writeStringField("field", fieldName);

		// Only the setting that matches the type is written: the field for ByField, the total for
		// ByPercentOfTotal, and neither for ByLog.
		if (normalizationType != NormalizationType.None) {
			jg.writeStringField("normalizationType",
					normalizationType.getValue());
			if (normalizationType == NormalizationType.ByField)
				jg.writeStringField("normalizationField", normalizationField);
			else if (normalizationType == NormalizationType.ByPercentOfTotal)
				jg.writeNumberField("normalizationTotal", normalizationTotal);
		}
		if (defaultSymbol != null) {
			jg.writeFieldName("defaultSymbol");
			jg.writeRawValue(defaultSymbol.toJson());
		}
		if ((defaultLabel != null) && (defaultLabel.length() > 0)) {
			jg.writeStringField("defaultLabel", defaultLabel);
		}

		jg.writeNumberField("minValue", minValue);
		jg.writeFieldName("classBreakInfos");
		jg.writeStartArray();
		// Each break's JSON goes in through writeRaw, which adds no separators, so commas between
		// entries are written by hand; breaks come out in ascending order of maximum.
		boolean first = true;
		for (Iterator iterator = classBreakInfos.values().iterator(); iterator
				.hasNext();) {
			ClassBreak classBreak = (ClassBreak) iterator.next();
			if (first)
				first = false;
			else
				jg.writeRaw(",");
			jg.writeRaw(classBreak.toJson());
		}

		jg.writeEndArray();
	}

	public List toTemplates(Geometry.Type forType) {
		FeatureTemplate.DRAWING_TOOL tool = Util.toDrawingTool(forType);
		List templates = new ArrayList();
		// Returns a single template named after the classification field, with empty attributes
		// and a drawing tool derived from the geometry type.
		templates.add(new FeatureTemplate(fieldName, "classBreaks", new HashMap(), tool));
		return templates;
	}

}
