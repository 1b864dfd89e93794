/*
 * Holds the format, resource type and URL template of one resource URL, fixed at construction;
 * this class does not fill the template's placeholders.
 */
package com.esri.core.ogc;

/**
 * A ResourceURL of a WMTS layer: the URL template of a resource type (e.g. "tile") in a format,
 * such as ".../{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png".
 */
public class ResourceUrlInfo {

    private final String format;
    private final String resourceType;
    private final String template;

    public ResourceUrlInfo(String format, String resourceType, String template) {
        this.format = format;
        this.resourceType = resourceType;
        this.template = template;
    }

    public String getFormat() {
        return format;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getTemplate() {
        return template;
    }
}
