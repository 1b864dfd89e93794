/*
 * Parses a feature service's REST JSON object with a Jackson streaming parser, one field at a
 * time. Extents and the layer and table arrays go to the MapServiceInfo helpers, which give each
 * layer and table a URL under the service URL passed in. Unknown fields are skipped. Missing
 * fields keep their defaults: null, false, zero, or an empty array.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A feature service as its REST JSON describes it: capabilities, whether it syncs, spatial
 * reference, extents, and its layers and tables (each with its URL).
 */
public class FeatureServiceInfo {

  private String url;
  private String serviceDescription;
  private LayerServiceCapabilities capabilities;
  private boolean syncEnabled;
  private int maxRecordCount;
  private SpatialReference spatialReference;
  private Envelope fullExtent;
  private Envelope initialExtent;
  /**
   * Empty rather than null, so getLayers and getTables can be iterated even when the JSON lists
   * none.
   */
  private LayerServiceInfo[] layers = new LayerServiceInfo[0];
  private LayerServiceInfo[] tables = new LayerServiceInfo[0];

  /** Reads the service object at the parser (not yet advanced, or on its start); null when it is no object. */
  public static FeatureServiceInfo fromJson(JsonParser parser, String url) throws IOException,
      ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
      InvocationTargetException {
    if (!JsonUtil.isObjectStart(parser))
      return null;
    FeatureServiceInfo info = new FeatureServiceInfo();
    info.url = url;
    // Each turn of the loop reads a field name and then steps onto its value; the loop ends at the
    // object's closing brace or at any token that is not a name.
    while (parser.nextToken() == JsonToken.FIELD_NAME) {
      String name = parser.getCurrentName();
      // The value's first token. It lets layers and tables be read as arrays only when they start
      // one; a null or other value goes to skipChildren instead.
      JsonToken token = parser.nextToken();
      // Each branch must leave the parser on the value's last token so that the next nextToken
      // lands on the following field name. Scalar reads stay on their token, and skipChildren
      // jumps to the end of an object or array.
      if ("serviceDescription".equals(name))
        info.serviceDescription = parser.getText();
      else if ("capabilities".equals(name))
        info.capabilities = new LayerServiceCapabilities(parser.getText());
      else if ("syncEnabled".equals(name))
        info.syncEnabled = parser.getBooleanValue();
      else if ("maxRecordCount".equals(name))
        info.maxRecordCount = parser.getIntValue();
      else if ("spatialReference".equals(name))
        info.spatialReference = SpatialReference.fromJson(parser);
      else if ("fullExtent".equals(name))
        info.fullExtent = MapServiceInfo.envelope(parser);
      else if ("initialExtent".equals(name))
        info.initialExtent = MapServiceInfo.envelope(parser);
      else if ("layers".equals(name) && token == JsonToken.START_ARRAY)
        info.layers = MapServiceInfo.layers(parser, url);
      else if ("tables".equals(name) && token == JsonToken.START_ARRAY)
        info.tables = MapServiceInfo.layers(parser, url);
      else
        parser.skipChildren();
    }
    return info;
  }

  public String getUrl() {
    return url;
  }

  public String getServiceDescription() {
    return serviceDescription;
  }

  public LayerServiceCapabilities getCapabilities() {
    return capabilities;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public int getMaxRecordCount() {
    return maxRecordCount;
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

  public LayerServiceInfo[] getLayers() {
    return layers;
  }

  public LayerServiceInfo[] getTables() {
    return tables;
  }
}
