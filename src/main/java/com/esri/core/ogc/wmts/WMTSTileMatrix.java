package com.esri.core.ogc.wmts;

import com.esri.core.ags.LOD;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Point;
import com.esri.core.ogc.OwsDescription;

/**
 * Represents a tile matrix of a {@link WMTSTileMatrixSet} tile matrix set.
 * 
 * A tile matrix is a descriptor of the allowed quantization values held by
 * an axis of a tile matrix set.
 *  
 * @see WMTSTileMatrixSet 
 * @see WMTSLayerInfo
 * @see WMTSStyle
 * @see WMTSServiceInfo
 */
public class WMTSTileMatrix extends OwsDescription
{
    private boolean latLonAxisOrder;
    private int matrixWidth;
    private int matrixHeight;
    private String identifier;
    private double scaleDenominator;
    private Point topLeftCorner;
    private int tileWidth;
    private int tileHeight;
    
    public WMTSTileMatrix()
    {
        
    }

    /**
     * Matrix width and height stay 0. Tile width comes from the tile info's columns and tile
     * height from its rows.
     */
    public WMTSTileMatrix(TileInfo info, LOD lod) {
    	identifier = lod.getLevelValue();
    	scaleDenominator = lod.getScale();
    	topLeftCorner = info.getOrigin();
    	tileWidth = info.getCols();
    	tileHeight = info.getRows();
	}
    
    private void setIdentifier(String text)
    {
        if (text != null && text.length() > 0)
            identifier = text;
    }
    
    private void setScaleDenominator(String text)
    {
        if (text != null && text.length() > 0)
            scaleDenominator = Double.parseDouble(text);
    }
    
    private void setTopLeftCorner(String text)
    {
        if (text != null && text.length() > 0)
        {
            String[] parts = text.split(" ");
            if (parts.length > 1)
            {
                // With lat/lon axis order, "90 -180" becomes Point(-180, 90), so x is always the
                // first Point argument.
                if (latLonAxisOrder)
                    topLeftCorner = new Point(Double.parseDouble(parts[1]), Double.parseDouble(parts[0]));
                else
                    topLeftCorner = new Point(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            }
        }
    }
    
    private void setTileWidth(String text)
    {
        if (text != null && text.length() > 0)
            tileWidth = Integer.parseInt(text);
    }
    
    private void setTileHeight(String text)
    {
        if (text != null && text.length() > 0)
            tileHeight = Integer.parseInt(text);
    }
    
    private void setMatrixWidth(String text)
    {
        if (text != null && text.length() > 0)
            matrixWidth = Integer.parseInt(text);
    }
    
    private void setMatrixHeight(String text)
    {
        if (text != null && text.length() > 0)
            matrixHeight = Integer.parseInt(text);
    }
    
    /**
     * Must be called before the TopLeftCorner element closes, because the corner is converted when
     * it is read.
     */
    void markLatLonAxisOrder()
    {
        latLonAxisOrder = true;
    }
    
    @Override
    public void endElement (String qName)
    {
        String tag = getCurrentTagName();
        if ("Identifier".equals(tag)) {
            setIdentifier (mData.toString());
        } else if ("ScaleDenominator".equals(tag)) {
            setScaleDenominator (mData.toString());
        } else if ("TopLeftCorner".equals(tag)) {
            setTopLeftCorner(mData.toString());
        } else if ("TileWidth".equals(tag)) {
            setTileWidth(mData.toString());
        } else if ("TileHeight".equals(tag)) {
            setTileHeight(mData.toString());
        } else if ("MatrixWidth".equals(tag)) {
            setMatrixWidth(mData.toString());
        } else if ("MatrixHeight".equals(tag)) {
            setMatrixHeight(mData.toString());
        }
        super.endElement(qName);
    }
    
    /**
     * Returns the identifier of the TileMatrix object.
     * @return the identifier of the TileMatrix object.
     */
    public String getIdentifier()
    {
        return identifier;
    }
    
    /**
     * Returns the height of the matrix as a number of tiles.
     * @return the height of the matrix as a number of tiles.
     */
    public int getMatrixHeight()
    {
        return matrixHeight;
    }
    
    /**
     * Returns the width of the matrix as a number of tiles.
     * @return the width of the matrix as a number of tiles.
     */
    public int getMatrixWidth()
    {
        return matrixWidth;
    }
    
    /**
     * Returns the scale denominator of the tile matrix.
     * @return the scale denominator of the tile matrix
     */
    public double getScaleDenominator()
    {
        return scaleDenominator;
    }
    
    /**
     * Returns the height of each tile in the matrix in pixels.
     * @return the height of each tile in the matrix in pixels.
     */
    public int getTileHeight()
    {
        return tileHeight;
    }
    
    /**
     * Returns the width of each tile in the matrix in pixels.
     * @return the width of each tile in the matrix in pixels.
     */
    public int getTileWidth()
    {
        return tileWidth;
    }
    
    /**
     * Returns the map coordinates of the upper left corner of the upper left tile of the matrix.
     * @return the Point coordinate for the upper left corner of the upper left tile of the matrix
     */
    public Point getTopLeftCorner()
    {
        return topLeftCorner;
    }
}
