package com.esri.core.ogc.wmts;

/**
 * Represents the tile request limits of a {@link WMTSServiceInfo} tile matrix set.
 *
 */
public class WMTSTileMatrixLimits
{
    /**
     * All values stay 0, and the identifier stays null, until the package-private setters fill
     * them. Nothing checks that a minimum does not exceed its maximum.
     */
    private int minTileRow;
    private String tileMatrixIdentifier;
    private int maxTileRow;
    private int minTileCol;
    private int maxTileCol;

    public WMTSTileMatrixLimits()
    {

    }

    void setMinTileRow(int minTileRow)
    {
        this.minTileRow = minTileRow;
    }

    void setTileMatrixIdentifier(String tileMatrixIdentifier)
    {
        this.tileMatrixIdentifier = tileMatrixIdentifier;
    }

    void setMaxTileRow(int maxTileRow)
    {
        this.maxTileRow = maxTileRow;
    }

    void setMinTileCol(int minTileCol)
    {
        this.minTileCol = minTileCol;
    }

    void setMaxTileCol(int maxTileCol)
    {
        this.maxTileCol = maxTileCol;
    }
    
    /**
     * Returns the maximum allowable number for the tile set's column request range.
     * @return the maximum allowable number for the tile set's column request range.
     */
    public int getMaxTileCol()
    {
        return maxTileCol;
    }
    
    /**
     * Returns the maximum allowable number for the tile set's row request range.
     * @return the maximum allowable number for the tile set's row request range.
     */
    public int getMaxTileRow()
    {
        return maxTileRow;
    }
    
    /**
     * Returns the minimum allowable number for the tile set's column request range.
     * @return the minimum allowable number for the tile set's column request range.
     */
    public int getMinTileCol()
    {
        return minTileCol;
    }
    
    /**
     * Returns the minimum allowable number for the tile set's row request range.
     * @return the minimum allowable number for the tile set's row request range.
     */
    public int getMinTileRow()
    {
        return minTileRow;
    }
    
    /**
     * Returns the service's matrix identifier.
     * @return the service's matrix identifier.
     */
    public String getTileMatrixIdentifier()
    {
        return tileMatrixIdentifier;
    }
}
