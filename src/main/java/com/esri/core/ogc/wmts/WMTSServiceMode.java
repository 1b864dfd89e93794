package com.esri.core.ogc.wmts;

/**
 * The enum WMTSServiceMode is used to specify the WMTS service mode
 * used when fetching a {@link WMTSServiceInfo} object. Applications working
 * with OGC WMTS services advertising a REST API can use the default service
 * mode setting of {@link #REST}. 
 * 
 * <p> If a WMTS service does not advertise a REST API, then this property
 * should be set to {@link #KVP}.
 * 
 * @see WMTSLayerInfo
 * @see WMTSStyle
 * @see WMTSServiceInfo
 * 
 */
public enum WMTSServiceMode {
    /**
     * Use REST end points for WMTS requests. 
     */
    REST,
    
    /**
     * Use KVP end points for WMTS requests.
     */
    KVP
};
