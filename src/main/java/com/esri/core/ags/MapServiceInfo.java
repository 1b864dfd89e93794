/*
 * Parses a map service's REST JSON object with a Jackson streaming parser, field by field. It also
 * owns two package helpers that FeatureServiceInfo reuses. envelope reads an extent through the
 * geometry engine. layers reads an array of layer objects and gives each one a URL made of the
 * service URL plus the layer id. Unknown fields are skipped, and missing ones keep defaults: null,
 * zero, false, and an empty layer array.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.TimeInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A map service as its REST JSON describes it: name, capabilities, spatial reference, extents,
 * scales, layers (each with its URL), time info and, for a tiled service, its tiling scheme.
 */
public class MapServiceInfo {

  private String url;
  private String mapName;
  private String serviceDescription;
  private MapServiceCapabilities capabilities;
  private SpatialReference spatialReference;
  private Envelope fullExtent;
  private Envelope initialExtent;
  private double minScale;
  private double maxScale;
  private boolean dynamicLayersSupported;
  /**
   * Empty, and never null, when the JSON has no layers array.
   */
  private LayerServiceInfo[] layers = new LayerServiceInfo[0];
  private TimeInfo timeInfo;
  private TileInfo tileInfo;

  /** Reads the service object at the parser (not yet advanced, or on its start); null when it is no object. */
  public static MapServiceInfo fromJson(JsonParser parser, String url) throws IOException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    if (!JsonUtil.isObjectStart(parser))
      return null;
    MapServiceInfo info = new MapServiceInfo();
    info.url = url;
    // Reads a field name and then steps onto its value; the loop stops at the closing brace of the
    // service object.
    while (parser.nextToken() == JsonToken.FIELD_NAME) {
      String name = parser.getCurrentName();
      // The value's first token. Only an array start lets layers be read as a list; any other
      // layers value is skipped.
      JsonToken token = parser.nextToken();
      // Each branch leaves the parser on the value's last token, so the next nextToken reaches the
      // following field name. skipChildren moves past a whole unread object or array and does
      // nothing on a scalar.
      if ("mapName".equals(name))
        info.mapName = parser.getText();
      else if ("serviceDescription".equals(name))
        info.serviceDescription = parser.getText();
      else if ("capabilities".equals(name))
        info.capabilities = new MapServiceCapabilities(parser.getText());
      else if ("spatialReference".equals(name))
        info.spatialReference = SpatialReference.fromJson(parser);
      else if ("fullExtent".equals(name))
        info.fullExtent = envelope(parser);
      else if ("initialExtent".equals(name))
        info.initialExtent = envelope(parser);
      else if ("minScale".equals(name))
        info.minScale = parser.getDoubleValue();
      else if ("maxScale".equals(name))
        info.maxScale = parser.getDoubleValue();
      else if ("supportsDynamicLayers".equals(name))
        info.dynamicLayersSupported = parser.getBooleanValue();
      else if ("timeInfo".equals(name))
        info.timeInfo = TimeInfo.fromJson(parser);
      else if ("tileInfo".equals(name))
        info.tileInfo = TileInfo.fromJson(parser);
      else if ("layers".equals(name) && token == JsonToken.START_ARRAY)
        info.layers = layers(parser, url);
      else
        parser.skipChildren();
    }
    return info;
  }

  /** The envelope of the extent object at the parser; null for a JSON null. */
  static Envelope envelope(JsonParser parser) throws IOException {
    // Keeps only the geometry and drops the extent's own spatial reference. A geometry that is not
    // an Envelope makes the cast throw ClassCastException.
    MapGeometry extent = GeometryEngine.jsonToGeometry(parser);
    return extent == null ? null : (Envelope) extent.getGeometry();
  }

  /** The layers of the array at the parser, each with its URL under the service's. */
  static LayerServiceInfo[] layers(JsonParser parser, String url) throws IOException, ClassNotFoundException,
      IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    List<LayerServiceInfo> layers = new ArrayList<LayerServiceInfo>();
    // Expects the parser on the array's START_ARRAY. Each turn steps onto the next element, and
    // the loop stops at END_ARRAY or at any element that is not an object.
    while (parser.nextToken() == JsonToken.START_OBJECT) {
      LayerServiceInfo layer = LayerServiceInfo.fromJson(parser);
      // With url "s" and layer id 3, the layer's URL becomes "s/3".
      layer.setURL(url + "/" + layer.getId());
      layers.add(layer);
    }
    return layers.toArray(new LayerServiceInfo[0]);
  }

  public String getUrl() {
    return url;
  }

  public String getMapName() {
    return mapName;
  }

  public String getServiceDescription() {
    return serviceDescription;
  }

  public MapServiceCapabilities getCapabilities() {
    return capabilities;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public Envelope getFullExtent() {
    return fullExtent;
  }

  public Envelope getInitialExtent() {
    return initialExtent;
  }

  public double getMinScale() {
    return minScale;
  }

  public double getMaxScale() {
    return maxScale;
  }

  public boolean isDynamicLayersSupported() {
    return dynamicLayersSupported;
  }

  /** The service's layers and group layers, as listed in its JSON. */
  public LayerServiceInfo[] getMapServiceLayerInfos() {
    return layers;
  }

  public TimeInfo getTimeInfo() {
    return timeInfo;
  }

  /** The tiling scheme of a tiled service; null for a dynamic one. */
  public TileInfo getTileInfo() {
    return tileInfo;
  }
}
