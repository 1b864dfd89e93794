package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.model.BoundingBox;
import com.esri.core.ogc.OwsDescription;
import com.esri.core.ogc.ResourceUrlInfo;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The WMTSLayerInfo class is part of the {@link WMTSServiceInfo} object model
 * and is used to represent a WMTS layer in a WMTS service.
 * 
 * @see WMTSStyle
 * @see WMTSServiceInfo
 */
public class WMTSLayerInfo extends OwsDescription
{
    /**
     * subLayers stays null until addSubLayer is first called, and getSubLayers returns it as is.
     */
    List subLayers;
    private WMTSTileMatrixSetLink currentTileMatrixSetLink;
    String identifier = null;
    String abstractText = null;
    protected BoundingBox latlonExtent = null;
    protected BoundingBox mCurWgs84Extent = null;
    private BoundingBox currentExtent;
    private WMTSStyle currentStyle = null;
    private Map<String, ResourceUrlInfo> resourceUrlsByKey = new HashMap<String, ResourceUrlInfo>();
    private List<BoundingBox> wgs84Extents = new ArrayList<BoundingBox>();
    /**
     * Keyed by BoundingBox.toWkid of the box's CRS. A later box with the same WKID replaces the
     * earlier one.
     */
    private Map<Integer, BoundingBox> extentsByWkid = new HashMap<Integer, BoundingBox>();
    private Map<String,WMTSStyle> stylesById = new LinkedHashMap<String, WMTSStyle>();
    private WMTSStyle defaultStyle;
    private ArrayList<String> formats = new ArrayList<String>();
    private WMTSServiceInfo serviceInfo;
    private Map<String, WMTSTileMatrixSetLink> tileMatrixSetLinksById = new HashMap<String, WMTSTileMatrixSetLink>();
    
    public WMTSLayerInfo(WMTSServiceInfo serviceInfo)
    {
        this.serviceInfo = serviceInfo;
    }

    @Override
    public void characters (char[] ch, int start, int length)
    {
        // Text goes to the open link or style, and also into this item's own buffer. A link takes
        // precedence over a style.
        if (currentTileMatrixSetLink != null)
            currentTileMatrixSetLink.characters(ch, start, length);
        else if (currentStyle != null)
            currentStyle.characters(ch, start, length);

        super.characters(ch, start, length);
    }

    @Override
    public void endElement (String qName)
    {
        String tag = getCurrentTagName();
        // The wrapper's own closing tag is handled below rather than forwarded, matching
        // startElement, which never forwards the opening tag either.
        if (currentTileMatrixSetLink != null && !"TileMatrixSetLink".equals(tag))
            currentTileMatrixSetLink.endElement(qName);
        else if (currentStyle != null && !"Style".equals(tag))
            currentStyle.endElement(qName);
        else if ("Identifier".equals(tag)) {
            // Trimmed here. The value is kept only if the Identifier is the sole element on this
            // item's stack.
            applyIdentifier (mData.toString().trim());
        }
        else if ("LowerCorner".equals(tag)) {
            applyLowerCorner (mData.toString());
        }
        else if ("UpperCorner".equals(tag)) {
            applyUpperCorner (mData.toString());
        }
        else if ("WGS84BoundingBox".equals(tag)) {
            // The box is only collected when its closing tag arrives. A corner outside any box was
            // ignored.
            if (mCurWgs84Extent != null) {
                wgs84Extents.add(mCurWgs84Extent);
                mCurWgs84Extent = null;
            }
        }
        else if ("BoundingBox".equals(tag)) {
            if (currentExtent != null) {
                extentsByWkid.put(BoundingBox.toWkid(currentExtent.getCrs()), currentExtent);
                currentExtent = null;
            }
        }
        else if ("Style".equals(tag)) {
            if (currentStyle != null) {
                // A style without an Identifier element is keyed by null. A later style with the
                // same identifier replaces the earlier one.
                stylesById.put(currentStyle.getIdentifier(), currentStyle);
                currentStyle = null;
            }
        }
        else if ("Format".equals(tag)) {
            // Stored untrimmed, and duplicates are kept in document order.
            formats.add(mData.toString());
        }
        else if ("TileMatrixSetLink".equals(tag)) {
            if (currentTileMatrixSetLink != null) {
                // A later link to the same tile matrix set id replaces the earlier one.
                this.tileMatrixSetLinksById.put(currentTileMatrixSetLink.getTileMatrixSetIdentifier(), currentTileMatrixSetLink);
                currentTileMatrixSetLink = null;
            }
        }
        // This always runs, even after forwarding, because startElement pushed every nested
        // element onto this item's stack as well.
        super.endElement(qName);
    }

    private void addResourceUrl(Attributes attr)
    {
        final String format = attr.getValue("format");
        final String type = attr.getValue("resourceType");
        final String template = attr.getValue("template");
        // For example, resourceType "tile" and format "image/png" give the key "tile:image/png".
        // An absent attribute contributes "null" to the key. A later URL with the same key
        // replaces the earlier one.
        String key = type + ":" + format;
        resourceUrlsByKey.put(key, new ResourceUrlInfo(format, type, template));
    }
    
    private void applyCrs(Attributes attr)
    {
        if (currentExtent != null)
        {
            String sr = attr.getValue("crs");
            // An absent crs attribute, or a CRS that cannot be read, becomes an empty string.
            sr = toEpsgCode(sr);

            currentExtent.setCrs(sr);
        }
    }
    
    /**
     * Examples: "urn:ogc:def:crs:EPSG::3857" gives "EPSG:3857", and "epsg:4326" gives "EPSG:4326".
     * Non-EPSG names, a non-numeric last part or a code of 0 or less give "".
     */
    private String toEpsgCode(String sr)
    {
        String retval = "";
        if (sr != null && sr.toLowerCase().contains("epsg"))
        {
            String[] parts = sr.split(":");
            int wkid = 0;
            try
            {
                wkid = Integer.parseInt(parts[parts.length-1]);
            }
            catch(NumberFormatException nfe) { }

            // 900913 is mapped to the Web Mercator auxiliary sphere WKID constant before
            // formatting.
            if (wkid == 900913)
                wkid = SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
            if (wkid > 0)
                retval = "EPSG:" + wkid;
        }
        return retval;
    }

    private void applyIdentifier (String value)
    {
        // Stack size 1 means the Identifier element is the only element recorded by this item.
        if (value != null && value.length() > 0 && getStackSize() == 1)
            setIdentifier(value);
    }

    private void applyUpperCorner(String value)
    {
        Envelope envelope = null;
        // An open WGS84BoundingBox takes priority over an open BoundingBox. With neither open, the
        // corner is ignored.
        if (mCurWgs84Extent != null)
            envelope = mCurWgs84Extent.getEnvelope();
        else if (currentExtent != null)
            envelope = currentExtent.getEnvelope();

        if (envelope != null)
        {
            // Expects "x y" separated by a single space, for example "180 90" giving XMax 180 and
            // YMax 90. Fewer parts or non-numeric text throws.
            String[] parts = value.split(" ");
            envelope.setXMax(Double.parseDouble(parts[0]));
            envelope.setYMax(Double.parseDouble(parts[1]));
        }
    }

    private void applyLowerCorner(String value)
    {
        Envelope envelope = null;
        if (mCurWgs84Extent != null)
            envelope = mCurWgs84Extent.getEnvelope();
        else if (currentExtent != null)
            envelope = currentExtent.getEnvelope();

        if (envelope != null)
        {
            // For example, "-180 -90" gives XMin -180 and YMin -90.
            String[] parts = value.split(" ");
            envelope.setXMin(Double.parseDouble(parts[0]));
            envelope.setYMin(Double.parseDouble(parts[1]));
        }
    }

    void setLatlonExtent(BoundingBox latlonExtent)
    {
        this.latlonExtent = latlonExtent;
    }

    void addSubLayer(WMTSLayerInfo subLayer)
    {
        if (this.subLayers == null)
            this.subLayers = new ArrayList<WMTSLayerInfo>();
        this.subLayers.add(subLayer);
    }

    /**
     * Stores the layer identifier. OwsDescription's private setTitle still fills getTitle.
     */
    void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    void setAbstractText(String abstractText)
    {
        // No getter returns it.
        this.abstractText = abstractText;
    }

    /**
     * Returns the layer's default {@link WMTSStyle}.  If the layer does not define a default style, the first
     * style discovered is returned. Returns <code>null</code> if the layer does not have a style.
     * @return a style object or <code>null</code>
     */
    public WMTSStyle getDefaultStyle()
    {
        // The fallback pick is the first style read and is cached, so later calls return the same
        // style.
        if (this.defaultStyle == null && !this.stylesById.isEmpty())
            this.defaultStyle = this.stylesById.values().iterator().next();
        return this.defaultStyle;
    }

    /**
     * Returns the layer's extent for the given WKID or <code>null</code> if not found.  
     * @param wkid the WKID of the desired extent
     * @return the extent for the given WKID or <code>null</code>.  
     */
    public BoundingBox getExtentByWkid(int wkid)
    {
        return this.extentsByWkid.get(wkid);
    }

    /**
     * Returns the list of extent objects for the layer or an empty list if none discovered.
     * @return the list of extent objects for the layer or an empty list if none discovered.
     */
    public List<BoundingBox> getExtents()
    {
        return new ArrayList<BoundingBox>(this.extentsByWkid.values());
    }

    /**
     * Returns supported formats for the layer.
     * @return the supported formats for the layer
     */
    public List<String> getFormats()
    {
        // Returns the live list, so callers' changes affect this layer.
        return this.formats;
    }

    /**
     * Returns the identifier for the layer.
     * @return the identifier for the layer
     */
    public String getIdentifier()
    {
        return this.identifier;
    }

    /**
     * Returns a {@link ResourceUrlInfo} object for a concatenation of the given resource type and format or <code>null</code>
     * if not found.
     * @param resourceType a resource type 
     * @param format a format
     * @return the matching resource url or <code>null</code>
     */
    public ResourceUrlInfo getResourceUrlByTypeAndFormat(String resourceType, String format)
    {
        String key = resourceType + ":" + format;
        return this.resourceUrlsByKey.get(key);
    }

    /**
     * Returns a <l>List&lt;{@link ResourceUrlInfo}&gt;</l> of resource urls.
     * @return a <l>List&lt;{@link ResourceUrlInfo}&gt;</l> of resource urls.
     */
    public List<ResourceUrlInfo> getResourceUrls()
    {
        return new ArrayList<ResourceUrlInfo>(this.resourceUrlsByKey.values());
    }

    /**
     * Returns a {@link WMTSServiceInfo} service object.
     * @return a {@link WMTSServiceInfo} object.
     */
    public WMTSServiceInfo getServiceInfo()
    {
        return this.serviceInfo;
    }
    /**
     * Retrieves a style object for the given styleId or <code>null</code> if not found.
     * @param styleId the id of the desired style
     * @return  a style object for the given styleId or <code>null</code> if not found.
     */
    public WMTSStyle getStyleById(String styleId)
    {
        return this.stylesById.get(styleId);
    }

    /**
     * Returns a list of the layer's style ids.
     * @return a list of the layer's style ids.
     */
    public List<String> getStyleIds()
    {
        return new ArrayList<String>(this.stylesById.keySet());
    }

    /** 
     * Returns a list of {@link WMTSStyle} objects.
     * @return the styles for the layer in a list.
     */
    public List<WMTSStyle> getStyles()
    {
        return new ArrayList<WMTSStyle>(this.stylesById.values());
    }

    /**
     * Returns the layer subLayers.
     * @return the layer subLayers.
     */
    public List<WMTSLayerInfo> getSubLayers()
    {
        // Returns null if no sub layer was ever added.
        return this.subLayers;
    }

    /**
     * Returns the ids for each {@link WMTSTileMatrixSet} supported by the layer.
     * @return the ids for each {@link WMTSTileMatrixSet} supported by the layer.
     */
    public List<String> getTileMatrixSetIds()
    {
        return new ArrayList<String>(this.tileMatrixSetLinksById.keySet());
    }

    /**
     * Returns the {@link WMTSTileMatrixSetLink} object having the id <l>tileMatrixSetId</l> or <code>null</code>
     * if the layer does not support the TileMatrixSet.
     * @param tileMatrixSetId  the id of the desired {@link WMTSTileMatrixSetLink} object
     * @return a {@link WMTSTileMatrixSetLink} or <code>null</code> object
     */
    public WMTSTileMatrixSetLink getTileMatrixSetLinkById(String tileMatrixSetId)
    {
        return this.tileMatrixSetLinksById.get(tileMatrixSetId);
    }

    /**
     * Returns the list of {@link WMTSTileMatrixSetLink} objects associated with the layer, or an empty list
     * if none are found.
     * @return a list of {@link WMTSTileMatrixSetLink} objects associated with the layer.
     */
    public List<WMTSTileMatrixSetLink> getTileMatrixSetLinks()
    {
        return new ArrayList<WMTSTileMatrixSetLink>(this.tileMatrixSetLinksById.values());
    }

    /**
     * Returns a List of {@link BoundingBox} objects associated with the layer.
     * @return a List of {@link BoundingBox} objects associated with the layer.
     */
    public List<BoundingBox> getWgs84Extents()
    {
        // Returns the live list rather than a copy.
        return wgs84Extents;
    }

    @Override
    public void startElement (String qName, Attributes attributes)
    {
        // The push comes first, so the stack sizes checked by this item's handlers include the
        // element just opened.
        super.startElement(qName, attributes);
        
        if ("WGS84BoundingBox".equals(qName)) {
            mCurWgs84Extent = new BoundingBox();
            mCurWgs84Extent.setCrs(BoundingBox.WGS84_CRS);
            mCurWgs84Extent.setEnvelope(new Envelope());
        }
        else if ("BoundingBox".equals(qName)) {
            currentExtent = new BoundingBox();
            currentExtent.setEnvelope(new Envelope());
            applyCrs(attributes);
        }
        else if ("ResourceURL".equals(qName)) {
            addResourceUrl(attributes);
        }
        else if ("Style".equals(qName)) {
            final String isDefault = attributes.getValue("isDefault");
            // Only the exact, case-sensitive value "true" marks a default. If several styles are
            // marked, the last one wins.
            boolean markedDefault = isDefault != null && isDefault.equals("true");
            this.currentStyle = new WMTSStyle(markedDefault);
            if (markedDefault)
                this.defaultStyle = this.currentStyle;
        }
        else if ("TileMatrixSetLink".equals(qName)) {
            // The TileMatrixSetLink opening tag itself is not forwarded to the new link.
            this.currentTileMatrixSetLink = new WMTSTileMatrixSetLink();
        }
        else if (this.currentTileMatrixSetLink != null)
            currentTileMatrixSetLink.startElement(qName, attributes);
        else if (this.currentStyle != null)
            currentStyle.startElement(qName, attributes);
    }

    /**
     * Builds a layer from a web map layer. It has one style, with identifier "default", which is
     * also the default style, and a single link to the web map layer's tile matrix set id.
     */
    public WMTSLayerInfo(WMTSServiceInfo serviceInfo, WebMapLayer layer)
    {
        this.serviceInfo = serviceInfo;
        this.identifier = layer.getWmtsLayerId();
        this.defaultStyle = new WMTSStyle();
        this.stylesById.put(this.defaultStyle.getIdentifier(), this.defaultStyle);
        
        // placeholder format
        this.formats.add("dummy");
        
        WMTSTileMatrixSetLink tSetLink = new WMTSTileMatrixSetLink();
        tSetLink.setTileMatrixSetIdentifier(layer.getWmtsTileMatrixSetId());
        tileMatrixSetLinksById.put(layer.getWmtsTileMatrixSetId(), tSetLink);
    }
}
