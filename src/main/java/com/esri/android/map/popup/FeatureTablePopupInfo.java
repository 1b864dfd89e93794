package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.table.FeatureTable;

/**
 * This class contains a PopupInfo and FeatureTable 
 */
public class FeatureTablePopupInfo extends ArcGISPopupInfo{

	private FeatureTable table;
	
	/**
	 * Creates a new Feature table popup info
	 * @param popupInfo the {@link PopupInfo}
	 * @param table the {@link FeatureTable}
	 */
	public FeatureTablePopupInfo(PopupInfo popupInfo, FeatureTable table) {
		// The popup definition goes through the ArcGISPopupInfo constructor. The table is stored
		// as passed, with no check.
		super(popupInfo);
		this.table = table;
	}
	
	/**
	 * Gets the Feature table
	 * @return a {@link FeatureTable}
	 */
	public FeatureTable getTable() {
		return table;
	}

}
