/*
 * Everything past the title and field infos depends on layerServiceInfo. While it is null, the
 * field, type id and type lookups all give null rather than fail. It is either shared from another
 * ArcGISPopupInfo by the constructor or fetched by fetchLayerInfo on the caller's thread.
 */
package com.esri.android.map.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.popup.PopupInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * A popup definition tied to a service layer: the layer's fields, types and type id field come
 * from its LayerServiceInfo once that is set or fetched.
 */
public class ArcGISPopupInfo extends PopupInfo {

	/** The layer's description, or null until set or fetched. */
	public LayerServiceInfo layerServiceInfo;

	/** The URL of the layer the popup belongs to. */
	public String layerUrl;

	/** Takes the title and field infos of the given definition; null gives an empty one. */
	public ArcGISPopupInfo(PopupInfo info) {
		if (info != null) {
			setTitle(info.getTitle());
			setFieldInfos(info.getFieldInfos());
			if (info instanceof ArcGISPopupInfo) {
				// The reference is shared, not copied, so both popups see the same layer
				// description object.
				layerServiceInfo = ((ArcGISPopupInfo) info).layerServiceInfo;
				layerUrl = ((ArcGISPopupInfo) info).layerUrl;
			}
		}
	}

	/** Reads the layer's description from its URL. */
	public void fetchLayerInfo(String url, UserCredentials credentials) throws IOException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
		// The URL is stored before the request. If fetching throws, layerUrl already names the new
		// layer while layerServiceInfo keeps its old value.
		layerUrl = url;
		layerServiceInfo = new LayerServiceInfoTask(url, credentials).fetchLayerServiceInfo();
	}

	/** The layer's field of this name, in any case; null when unknown. */
	public Field getField(String name) {
		// Example: "OWNER" and "Owner" are both looked up as "owner".
		return layerServiceInfo == null || name == null ? null : layerServiceInfo.getField(name.toLowerCase());
	}

	public String getTypeIdField() {
		return layerServiceInfo == null ? null : layerServiceInfo.getTypeIdField();
	}

	/** The layer's types; null when the layer is not known. */
	public FeatureType[] getTypes() {
		return layerServiceInfo == null ? null : layerServiceInfo.getSubTypes();
	}
}
