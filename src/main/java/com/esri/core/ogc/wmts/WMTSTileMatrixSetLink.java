/*
 * Parses a WMTS TileMatrixSetLink element through start and end element callbacks, recording the
 * linked tile matrix set identifier and one WMTSTileMatrixLimits per TileMatrixLimits block.
 * startElement opens a new limits object, and endElement fills it from the element text in mData,
 * then files it in a map when the block closes. Callers read limits by tile matrix identifier.
 */
package com.esri.core.ogc.wmts;

import com.esri.core.ogc.OwsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class WMTSTileMatrixSetLink extends OwsItem {
	private String tileMatrixSetIdentifier;
	private WMTSTileMatrixLimits currentTileMatrixLimits;
	/**
	 * A later block with the same identifier replaces an earlier one, and a block with no
	 * TileMatrix child is stored under a null key.
	 */
	private Map<String, WMTSTileMatrixLimits> tileMatrixLimitsById = new HashMap<String, WMTSTileMatrixLimits>();

	void setTileMatrixSetIdentifier(String tileMatrixSetIdentifier) {
		this.tileMatrixSetIdentifier = tileMatrixSetIdentifier;
	}

	@Override
	public void endElement(String nsName) {
		String tagName = getCurrentTagName();

		if ("TileMatrixSet".equals(tagName)) {
			setTileMatrixSetIdentifier(mData.toString());
		}

		else if ("TileMatrixLimits".equals(nsName)) {
			// Child values seen outside an open TileMatrixLimits block are dropped by these null
			// checks.
			if (currentTileMatrixLimits != null) {
				tileMatrixLimitsById.put(
						currentTileMatrixLimits.getTileMatrixIdentifier(),
						currentTileMatrixLimits);
				currentTileMatrixLimits = null;
			}
		}

		else if ("TileMatrix".equals(tagName)) {
			if (currentTileMatrixLimits != null) {
				currentTileMatrixLimits.setTileMatrixIdentifier(mData
						.toString());
			}
		}

		else if ("MinTileRow".equals(tagName)) {
			if (currentTileMatrixLimits != null) {
				// Integer.parseInt throws NumberFormatException on text such as "12a" or on values
				// beyond int range.
				currentTileMatrixLimits.setMinTileRow(Integer.parseInt(mData
						.toString()));
			}
		}

		else if ("MaxTileRow".equals(tagName)) {
			if (currentTileMatrixLimits != null) {
				currentTileMatrixLimits.setMaxTileRow(Integer.parseInt(mData
						.toString()));
			}
		}

		else if ("MinTileCol".equals(tagName)) {
			if (currentTileMatrixLimits != null) {
				currentTileMatrixLimits.setMinTileCol(Integer.parseInt(mData
						.toString()));
			}
		}

		else if ("MaxTileCol".equals(tagName)) {
			if (currentTileMatrixLimits != null) {
				currentTileMatrixLimits.setMaxTileCol(Integer.parseInt(mData
						.toString()));
			}
		}

		super.endElement(nsName);
	}

	public List<String> getTileMatrixIds() {
		// The keys are copied into a new list, and their order follows the HashMap, so it is not
		// fixed.
		return new ArrayList<String>(tileMatrixLimitsById.keySet());
	}

	public WMTSTileMatrixLimits getTileMatrixLimitsById(String id) {
		return tileMatrixLimitsById.get(id);
	}

	public String getTileMatrixSetIdentifier() {
		return tileMatrixSetIdentifier;
	}

	@Override
	public void startElement(String nsName, Attributes attributes) {
		super.startElement(nsName, attributes);
		if ("TileMatrixLimits".equals(nsName)) {
			this.currentTileMatrixLimits = new WMTSTileMatrixLimits();
		}
	}

}
