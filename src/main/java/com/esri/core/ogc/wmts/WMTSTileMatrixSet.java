package com.esri.core.ogc.wmts;

import com.esri.core.ags.LOD;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.model.BoundingBox;
import com.esri.core.ogc.OwsDescription;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.xml.sax.Attributes;

/**
 * Represents a WMTS tile matrix set object within a {@link WMTSServiceInfo} object. 
 * 
 * A tile matrix set defines 2D geographical cartographic projections associated
 * with a Coordinate Reference System (CRS). A tile matrix set defines a set of scale levels.
 * Each scale level is described by a tile matrix. The set of tile matrices together define
 * the complete level of detail pyramid for the two-dimensional projection of the CRS.
 * 
 * @see WMTSLayerInfo
 * @see WMTSStyle
 * @see WMTSServiceInfo
 */
public class WMTSTileMatrixSet extends OwsDescription
{
    // orders tile matrices by descending scale denominator
    public class TileMatrixComparator implements Comparator<WMTSTileMatrix>
    {
        public int compare(WMTSTileMatrix o1, WMTSTileMatrix o2)
        {
            // Scales are rounded half-up to 6 significant digits. For example, 559082264.0287 and
            // 559082264.0291 both become 5.59082E+8 and compare equal.
            MathContext c = new MathContext(6); // 6 significant digits
            BigDecimal lhs = new BigDecimal(o1.getScaleDenominator(), c);
            BigDecimal rhs = new BigDecimal(o2.getScaleDenominator(), c);
            // Negated so that the largest scale denominator, the coarsest level, sorts first.
            return -1 * lhs.compareTo(rhs);
        }
    }
    
    private WMTSTileMatrix currentTileMatrix;
    private String supportedCrsText;
    private Map<String, WMTSTileMatrix> tileMatrixById = new HashMap<String, WMTSTileMatrix>();
    /**
     * The TreeSet treats comparator-equal matrices as duplicates and keeps only the first, while
     * tileMatrixById keeps every matrix.
     */
    private TreeSet<WMTSTileMatrix> tileMatrixSorted = new TreeSet<WMTSTileMatrix>(new TileMatrixComparator());
    private String identifier;
    private SpatialReference supportedCRS;
    private BoundingBox extentHolder;
    
    public WMTSTileMatrixSet()
    {
       
    }

    /**
     * Builds a set from a web map layer's extent and tile info. There is one tile matrix per LOD,
     * keyed by the LOD's level value.
     */
    public WMTSTileMatrixSet(Envelope extent, TileInfo tileInfo, String tileMatrixSetId) {
    	identifier = tileMatrixSetId;
    	supportedCRS = tileInfo.getSpatialReference();
    	extentHolder = new BoundingBox();
    	extentHolder.setEnvelope(extent);
    	extentHolder.setCrs(BoundingBox.toCrs(supportedCRS, null));
    	addTileMatrices(tileInfo);
	}

    private void addTileMatrices(TileInfo tileInfo) {
    	for(LOD lod : tileInfo.getLODs()){
    		WMTSTileMatrix tileMatrix = new WMTSTileMatrix(tileInfo, lod);
    		tileMatrixById.put(lod.getLevelValue(), tileMatrix);
    		tileMatrixSorted.add(tileMatrix);
    	}
    }
    
    private void setSupportedCrs(String text)
    {
        // For example, "urn:ogc:def:crs:EPSG::3857" is stored as "EPSG:3857", and the spatial
        // reference is created from its WKID; CRS84 (WGS 1984, lon/lat) gives 4326, others none.
        supportedCrsText = toEpsgCode(text);
        int wkid = text.trim().endsWith("CRS84") ? SpatialReference.WKID_WGS84 : BoundingBox.toWkid(supportedCrsText);
        supportedCRS = wkid > 0 ? SpatialReference.create(wkid) : null;
        if ((currentTileMatrix != null) && BoundingBox.isLatLonAxisOrder("1.3.0", supportedCrsText))
            currentTileMatrix.markLatLonAxisOrder();
    }
    
    private void applyCrs(Attributes attr)
    {
        if (extentHolder != null)
        {
            String sr = attr.getValue("crs");
            sr = toEpsgCode(sr);
            extentHolder.setCrs(sr);
        }
    }
    
    private void setIdentifier(String text)
    {
        if (text != null && text.length() > 0)
            identifier = text;
    }

    /**
     * Gives the same results as the layer's conversion. 900913 maps to the Web Mercator WKID, and
     * unreadable codes give "".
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

            if (wkid == 900913)
                wkid = SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
            if (wkid > 0)
                retval = "EPSG:" + wkid;
        }
        return retval;
    }

    private void applyUpperCorner(String value)
    {
        if (extentHolder != null)
        {
            Envelope bbox = extentHolder.getEnvelope();
            String[] parts = value.split(" ");
            // Input that is not exactly two space-separated parts is ignored. Non-numeric parts
            // still throw.
            if (parts.length == 2)
            {
                bbox.setXMax(Double.parseDouble(parts[0]));
                bbox.setYMax(Double.parseDouble(parts[1]));
            }
        }
    }

    private void applyLowerCorner(String value)
    {
        if (extentHolder != null)
        {
            Envelope bbox = extentHolder.getEnvelope();
            String[] parts = value.split(" ");
            if (parts.length == 2)
            {
                bbox.setXMin(Double.parseDouble(parts[0]));
                bbox.setYMin(Double.parseDouble(parts[1]));
            }
        }
    }
    
    @Override
    public void characters (char[] ch, int start, int length)
    {
        if (currentTileMatrix != null)
            currentTileMatrix.characters(ch, start, length);
        super.characters(ch, start, length);
    }
    
    @Override
    public void endElement (String qName)
    {
        String tag = getCurrentTagName();
        // While a tile matrix is open, every closing tag except its own goes to the matrix.
        if ((currentTileMatrix != null) && (!"TileMatrix".equals(tag)))
            currentTileMatrix.endElement(qName);
        else if ("Identifier".equals(tag)) {
            // Trimmed.
            setIdentifier (mData.toString().trim());
        }
        else if ("LowerCorner".equals(tag)) {
            applyLowerCorner (mData.toString());
        }
        else if ("UpperCorner".equals(tag)) {
            applyUpperCorner (mData.toString());
        }
        else if ("SupportedCRS".equals(tag)) {
            setSupportedCrs(mData.toString());
        }
        else if ("TileMatrix".equals(tag)) {
            if (currentTileMatrix != null) {
                tileMatrixById.put(currentTileMatrix.getIdentifier(), currentTileMatrix);
                // Dropped from the sorted set if its scale compares equal to an earlier matrix.
                tileMatrixSorted.add(currentTileMatrix);
                currentTileMatrix = null;
            }
        }
        super.endElement(qName);
    }
    
    /**
     * Returns the tile matrix set extent as a {@link Envelope} object.
     * @return the extent of the tile matrix set
     */
    public Envelope getExtent()
    {
        // Returns a new empty envelope when no BoundingBox was parsed.
        return extentHolder != null ? extentHolder.getEnvelope() : new Envelope();
    }
    
    /**
     * Returns the identifier of the tile matrix set object.
     * @return the identifier of the tile matrix set
     */
    public String getIdentifier()
    {
        return identifier;
    }
    
    /**
     * Returns the supported spatial reference of the tile matrix set.
     * @return the supported spatial reference of the tile matrix set
     */
    public SpatialReference getSupportedCRS()
    {
        return supportedCRS;
    }

    /**
     * Returns a List of {@link WMTSTileMatrix} objects for the WMTSTileMatrixSet.
     * @return the matrices for the tile matrix set
     */
    public List<WMTSTileMatrix> getTileMatrices()
    {
        // The copy is in descending scale order and may hold fewer entries than getTileMatrix can
        // find.
        return new ArrayList<WMTSTileMatrix>(tileMatrixSorted);
    }
    
    /**
     * Returns the {@link WMTSTileMatrix} object with the matching matrixId id or <code>null</code> if not found.
     * 
     * @param matrixId the id of the desired tile matrix
     * @return a {@link WMTSTileMatrix} object with the matching matrixId id or <code>null</code>
     */
    public WMTSTileMatrix getTileMatrix(String matrixId)
    {
        return tileMatrixById.get(matrixId);
    }

    @Override
    public void startElement (String qName, Attributes attributes)
    {
        // The push comes first, so this item's stack also records nested elements.
        super.startElement(qName, attributes);
 
        if (currentTileMatrix != null && !"TileMatrix".equals(qName))
            currentTileMatrix.startElement(qName, attributes);
        else if ("TileMatrix".equals(qName))
        {
            currentTileMatrix = new WMTSTileMatrix();
            // Only matrices opened after SupportedCRS has closed get lat/lon axis order, so
            // SupportedCRS must precede the TileMatrix elements.
            if (supportedCrsText != null && BoundingBox.isLatLonAxisOrder("1.3.0", supportedCrsText))
            {
                currentTileMatrix.markLatLonAxisOrder();
            }
        }
        else if ("BoundingBox".equals(qName)) {
            // A later BoundingBox replaces the earlier extent.
            extentHolder = new BoundingBox();
            extentHolder.setEnvelope(new Envelope());
            applyCrs(attributes);
        }
    }
}
