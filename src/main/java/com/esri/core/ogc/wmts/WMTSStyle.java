package com.esri.core.ogc.wmts;

import com.esri.core.ogc.OwsDescription;

/**
 * Represents a style entry for a {@link WMTSServiceInfo} WMTS service object.
 * 
 * In a WMTS, the styles available for a given layer are defined by the service
 * provider (i.e. WMTS service). The identifier of a given style is transmitted
 * to the service when requests are made.
 * 
 * Only one of multiple available styles for a given layer can be set as the layer's default style.
 * 
 * @see WMTSLayerInfo
 * @see WMTSStyle
 * @see WMTSServiceInfo
 */
public class WMTSStyle extends OwsDescription
{
    private String identifier;
    private boolean defaultFlag;

    /**
     * Constructs a new instance of a WMTSStyle object to be used as the style for a WMTS layer.
     * The field "defaultFlag" is set to true (i.e. this style is the default style).
     */
    public WMTSStyle()
    {
        // The identifier "default" is the key under which a layer built from a web map layer
        // stores this style.
        this(true);
        this.identifier = "default";
    }
    
    /**
     * Constructs a new instance of a WMTSStyle object to be used as the style for a WMTS layer.
     * @param isDefault a boolean value indicating whether or not the style is the style to be used by default in
     * a WMTS service. Note that only one of multiple available styles for a given layer can be set as the default
     * style.
     */
    WMTSStyle(boolean isDefault)
    {
       // The identifier stays null until an Identifier element is parsed, so the layer would key
       // such a style by null.
       this.defaultFlag = isDefault;
    }

    private void setIdentifier(String text)
    {
        // Stored untrimmed. Empty text keeps the previous identifier.
        if (text != null && text.length() > 0)
            this.identifier = text;
    }
    
    @Override
    public void endElement (String qName)
    {
        String tag = getCurrentTagName();
        // There is no stack-size check, so any Identifier inside the style counts, and the last
        // one wins.
        if ("Identifier".equals(tag)) {
            setIdentifier (mData.toString());
        }
        super.endElement(qName);
    }
    
    /**
     * Returns the identifier for the WMTS style.
     * @return the identifier for the WMTS style.
     */
    public String getIdentifier()
    {
        return this.identifier;
    }

    /**
     * Returns <l>true</l> when the style is the default style of its layer.
     * @return <l>true</l> when the style is the default style, <l>false</l> otherwise.
     */
    public boolean isDefault()
    {
        return this.defaultFlag;
    }
}
