package com.esri.core.ogc.wmts;

import com.esri.core.internal.tasks.ogc.wmts.WMTSServiceInfoParameters;
import com.esri.core.internal.tasks.ogc.wmts.WMTSServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Contains information about a WMTS service. Information about WMTS layers,
 * styles, tile matrix sets and resource urls may be retrieved by inspecting the
 * object's properties.
 * 
 * <p> A WMTS supports a KVP or REST service mode. Applications can use the
 * {@link WMTSServiceMode} enum to specify which mode to use when fetching a
 * WMTSServiceInfo object.
 * 
 * @see WMTSLayerInfo
 * @see WMTSStyle
 * @see WMTSTileMatrixSet
 * 
 */
public class WMTSServiceInfo {
    private String title;
    private String abstractText;
    private String version;
    private String kvpTileRequestUrl;
    private String serviceUrl;
    /**
     * Keyed by layer id. addLayer replaces an entry with the same id. getLayerInfos follows
     * HashMap order, not insertion order.
     */
    private Map<String, WMTSLayerInfo> layerInfosById = new HashMap<String, WMTSLayerInfo>();
    private Map<String, WMTSTileMatrixSet> tileMatrixSetsById = new HashMap<String, WMTSTileMatrixSet>();

    /**
     * Constructs a new instance of a WMTSServiceInfo object.
     */
    public WMTSServiceInfo() {

    }

    /**
     * Constructs a new instance of a WMTSServiceInfo object from the WMTS layer of a web map.
     */
    public WMTSServiceInfo(WebMapLayer info) {
        initFromLayer(info);
    }

    /**
     * Initializes the tile matrix set and the layer info from the given web map layer.
     */
    private void initFromLayer(WebMapLayer info) {
        // The set and the layer below both take the web map layer's tile matrix set id, so
        // getTileMatrixSet finds the set the layer links to.
        String tileMatrixSetId = info.getWmtsTileMatrixSetId();
        WMTSTileMatrixSet tileMatrixSet = new WMTSTileMatrixSet(info.getExtent(), info.getTileInfo(), tileMatrixSetId);
        this.tileMatrixSetsById.put(tileMatrixSetId, tileMatrixSet);

        String wmtsLayerId = info.getWmtsLayerId();
        // The layer keeps a reference back to this service object.
        WMTSLayerInfo layerInfo = new WMTSLayerInfo(this, info);
        this.layerInfosById.put(wmtsLayerId, layerInfo);
    }
    
    private void setServiceUrl(String url) {
    	serviceUrl = url;    	
    }

    /**
     * Fetches the information for the WMTS service at <l>serviceUrl</l> using the
     * {@link WMTSServiceMode#REST REST} service mode.
     */
    public static WMTSServiceInfo fetch(String serviceUrl) throws IOException, ParserConfigurationException, SAXException {
        // Uses no credentials and the REST service mode.
        return fetch (serviceUrl, null, WMTSServiceMode.REST);
    }

    /**
     * Fetches with the given credentials using the REST service mode.
     */
    public static WMTSServiceInfo fetch(String serviceUrl, UserCredentials credentials) throws IOException, ParserConfigurationException, SAXException {
        return fetch (serviceUrl, credentials, WMTSServiceMode.REST);
    }

    /**
     * Fetches with the given credentials and service mode. Exceptions from the task propagate
     * unchanged.
     */
    public static WMTSServiceInfo fetch(String serviceUrl, UserCredentials credentials, WMTSServiceMode mode) throws IOException, ParserConfigurationException, SAXException {
        WMTSServiceInfoParameters param = new WMTSServiceInfoParameters();
        param.setServiceMode(mode);
        WMTSServiceInfoTask task = new WMTSServiceInfoTask (param, serviceUrl, credentials);

        WMTSServiceInfo info = task.execute();
        // serviceUrl is set only here, after the task returns. Objects built through the
        // constructors report null from getServiceUrl.
        info.setServiceUrl(serviceUrl);
        return info;
    }
    
    /**
     * Adds a layer to the service information set associated with the service.
     * @param wmtsLayerId the id of the layer
     * @param wmtsLayerInfo the layer information to add
     */
    public void addLayer(String wmtsLayerId, WMTSLayerInfo wmtsLayerInfo) {
    	// A later layer with the same id replaces the earlier one.
    	layerInfosById.put(wmtsLayerId, wmtsLayerInfo);
    }
    
    /**
     * Adds a tile matrix set to the set of tile matrix sets supported by this WMTSServiceInfo object.
     * @param tileMatrixSetId id of the tile matrix set to be added
     * @param tileMatrixSet the tile matrix set to be added
     */
    public void addTileMatrixSet(String tileMatrixSetId, WMTSTileMatrixSet tileMatrixSet) {
    	// A later tile matrix set with the same id replaces the earlier one.
    	tileMatrixSetsById.put(tileMatrixSetId, tileMatrixSet);
    }
    
    /**
     * Returns the abstract text information for the service.
     * @return the abstract text information for the service
     */
    public String getAbstract() {
        return abstractText;
    }

    /**
     * Returns the information for the WMTS layer identified by <l>wmtsLayerId</l> or <code>null</code>
     * if the layer does not exist.
     * @param wmtsLayerId the id of the WMTS layer
     * @return the {@link WMTSLayerInfo} object identified by <l>wmtsLayerId</l> or <code>null</code>
     */
    public WMTSLayerInfo getLayerInfo(String wmtsLayerId) {
        return layerInfosById.get(wmtsLayerId);
    }

    /**
     * Returns the list of {@link WMTSLayerInfo} objects exposed by the service.
     * @return the layer infos for the service
     */
    public List<WMTSLayerInfo> getLayerInfos() {
        return new ArrayList<WMTSLayerInfo>(layerInfosById.values());
    }
    
    /**
     * Returns the service url being used by the WMTS service.
     * @return service url
     */
    public String getServiceUrl() {
    	return this.serviceUrl;
    }
    
    /**
     * Returns the {@link WMTSTileMatrixSet} object associated with <l>tileMatrixSetId</l> or <code>null</code>
     * if the tile matrix set does not exist.
     * @param tileMatrixSetId the desired tile matrix set's id
     * @return the tile matrix set for <l>tileMatrixSetId</l> or <code>null</code>
     */
    public WMTSTileMatrixSet getTileMatrixSet(String tileMatrixSetId) {
        return tileMatrixSetsById.get(tileMatrixSetId);
    }

    /**
     * Returns the list of {@link WMTSTileMatrixSet} objects exposed by the service.
     * @return the matrix sets for the service
     */
    public List<WMTSTileMatrixSet> getTileMatrixSets() {
        return new ArrayList<WMTSTileMatrixSet>(tileMatrixSetsById.values());
    }

    /**
     * Returns the title information for the service.
     * @return the title information for the service
     */
    public String getTitle() {
        return title;
    }
 
    /**
     * Returns the version information for the service.
     * @return the version information for the service
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the abstract text for the service.
     * @param abstractText abstract text value
     */
    public void setAbstract(String abstractText) {
        this.abstractText = abstractText;
    }

    /**
     * Sets the version information for the service.
     * @param version the service version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Sets the url that can be used for KVP tile requests. 
     * @param url the url to be used for KVP tile requests
     */
    public void setKVPTileRequestURL(String url)
    {
        this.kvpTileRequestUrl = url;
    }

    /**
     * Returns the url that can be used for KVP tile requests.
     * @return the url to be used for KVP tile requests
     */
    public String getKVPTileRequestURL()
    {
        return kvpTileRequestUrl;
    }
    
    /**
     * Sets the title for the WMTS service.
     * @param title the title for the WMTS service
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns a string representation of the service.
     * @return a string representation of the WMTS service 
     */
    @Override
    public String toString() {
        // For example, title "Imagery" with no abstract gives "[Imagery, null]".
        return "[" + title + ", " + abstractText + "]";
    }
}
