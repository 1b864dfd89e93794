package com.esri.core.tasks.ags.find;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.find.FindRequestParameters;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.LayerInfo;

import java.util.Map;

/**
 * Every setting except the dynamic layer array lives in the wrapped FindRequestParameters.
 * FindTask reads that object through getParams.
 */
public class FindParameters {

	private final FindRequestParameters _params;
	private DynamicLayerInfo[] dynamicLayerInfos;

	/**
	 * Search text and layer ids stay unset until their setters are called.
	 */
	public FindParameters() {
		this._params = new FindRequestParameters();
	}

	/**
	 * <p>
	 * Creates an instance of <code>FindParameters</code>.
	 * </p>
	 *
	 * @param searchText  Search string.
	 * @param layers      Array of layer IDs.
	 *
	 */

	public FindParameters(String searchText, int[] layers) {
		this.dynamicLayerInfos = null;
		this._params = new FindRequestParameters();
		_params.setSearchText(searchText);
		_params.setLayerIds(layers);
	}

	public DynamicLayerInfo[] getDynamicLayers() {
		return this.dynamicLayerInfos;
	}

	/**
	 * <p>
	 * Returns the geodatabase version to query.
	 * </p>
	 */
	public String getGdbVersion() {
		return this._params.getGdbVersion();
	}

	public int getGeometryPrecision() {
		return this._params.getGeometryPrecision();
	}

	/**
	 * <p>
	 * Returns map of layerId to definition expression to filter layers.
	 * </p>
	 */
	public Map getLayerDefs() {
		return this._params.getLayerDefs();
	}

	/**
	 * <p>
	 * Returns the array of layer IDs to find based on the search string.
	 * </p>
	 */
	public int[] getLayerIds() {
		return this._params.getLayerIds();
	}

	public double getMaxAllowableOffset() {
		return this._params.getMaxAllowableOffset();
	}

	/**
	 * <p>
	 * Returns the spatial reference of the returned geometry.
	 * </p>
	 */
	public SpatialReference getOutputSpatialRef() {
		return this._params.getOutputSpatialRef();
	}

	/**
	 * Package-private. FindTask hands the wrapped request parameters to the operation through
	 * this.
	 */
	FindRequestParameters getParams() {
		return this._params;
	}

	/**
	 * <p>
	 * Returns fields to search for <code>searchText</code>.
	 * </p>
	 */
	public String[] getSearchFields() {
		return this._params.getSearchFields();
	}

	/**
	 * <p>
	 * Returns the search string.
	 * </p>
	 */
	public String getSearchText() {
		return this._params.getSearchText();
	}

	/**
	 * <p>
	 * Returns true if the result should contain the search text.
	 * </p>
	 */
	public boolean isContainsSearchText() {
		return this._params.isContainsSearchText();
	}

	/**
	 * <p>
	 * Returns true if the result should include geometry
	 * </p>
	 */
	public boolean isReturnGeometry() {
		return this._params.isReturnGeometry();
	}

	public boolean isReturnM() {
		return this._params.isReturnM();
	}

	public boolean isReturnZ() {
		return this._params.isReturnZ();
	}

	/**
	 * <p>
	 * Set true if the result should contain the search text.
	 * </p>
	 *
	 * @param containsSearchText Boolean flag.
	 *
	 */
	public void setContainsSearchText(boolean containsSearchText) {
		this._params.setContainsSearchText(containsSearchText);
	}

	/**
	 * Keeps the caller's array reference. It also builds one LayerInfo per entry from that entry's
	 * id and layer source. A null array skips the conversion, so layer infos set by an earlier
	 * call stay in _params.
	 */
	public void setDynamicLayers(DynamicLayerInfo[] dynamicLayerInfos) {
		this.dynamicLayerInfos = dynamicLayerInfos;
		// Pass each layer's id and source on to the request parameters
		if(dynamicLayerInfos!=null){
			// Same length and order as the input. For example, three dynamic layers give three
			// LayerInfo entries, with entry i built from dynamic layer i.
			LayerInfo[] layerInfos = new LayerInfo[dynamicLayerInfos.length];
			int i = 0;
			for (DynamicLayerInfo dynamicLayer : dynamicLayerInfos){
				layerInfos[i] = new LayerInfo(dynamicLayer.getId(), dynamicLayer.getLayerSource());
				i++;
			}
			this._params.setLayerInfos(layerInfos);
		}
	}

	/**
	 * <p>
	 * Sets the geodatabase version to query.
	 * </p>
	 *
	 * @param version String that represents a geodatabase version.
	 *
	 */
	public void setGdbVersion(String version) {
		this._params.setGdbVersion(version);
	}

	public void setGeometryPrecision(int geometryPrecision) {
		this._params.setGeometryPrecision(geometryPrecision);
	}

	/**
	 * <p>
	 * Sets a map of layerId to definition expression to filter layers.
	 * </p>
	 *
	 * @param layerDefs Map of <code>java.util.Map.Entry</code> objects, which keys
	 *                  are layer ID, values are definition expressions.
	 *
	 */
	public void setLayerDefs(Map layerDefs) {
		this._params.setLayerDefs(layerDefs);
	}

	/**
	 * <p>
	 * Sets the array of layer IDs to find based on the search string.
	 * </p>
	 *
	 * @param layerIds Array of layer IDs.
	 *
	 */
	public void setLayerIds(int[] layerIds) {
		this._params.setLayerIds(layerIds);
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this._params.setMaxAllowableOffset(maxAllowableOffset);
	}

	/**
	 * <p>
	 * Sets the spatial reference of the returned geometry.
	 * </p>
	 *
	 * @param ref Spatial reference of the returned geometry.
	 *
	 */
	public void setOutputSpatialRef(SpatialReference ref) {
		this._params.setOutputSpatialRef(ref);
	}

	/**
	 * <p>
	 * Set true if result should include geometry, false otherwise.
	 * </p>
	 *
	 * @param returnGeometry Boolean flag.
	 *
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		this._params.setReturnGeometry(returnGeometry);
	}

	public void setReturnM(boolean returnM) {
		this._params.setReturnM(returnM);
	}

	public void setReturnZ(boolean returnZ) {
		this._params.setReturnZ(returnZ);
	}

	/**
	 * <p>
	 * Sets the fields to search for <code>searchText</code>.
	 * </p>
	 *
	 * @param searchFields Array of field names.
	 *
	 */
	public void setSearchFields(String[] searchFields) {
		this._params.setSearchFields(searchFields);
	}

	/**
	 * <p>
	 * Sets the search string.
	 * </p>
	 *
	 * @param searchText Search string.
	 *
	 */
	public void setSearchText(String searchText) {
		this._params.setSearchText(searchText);
	}
}
