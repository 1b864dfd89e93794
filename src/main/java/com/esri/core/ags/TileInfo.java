/*
 * Reads a tiling scheme into a serializable value. fromJson loads the whole object as a tree and
 * reads each field by path, so field order does not matter and a missing field gives a default
 * rather than an error.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The tiling scheme of a tiled service or web map layer: tile size in pixels, dpi, the origin
 * (top left) of the tiles, their spatial reference and the levels of detail.
 */
public class TileInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private int rows;
  private int cols;
  private int dpi;
  private Point origin;
  private SpatialReference spatialReference;
  private final List<LOD> lods = new ArrayList<LOD>();

  /** Reads {"rows","cols","dpi","origin","spatialReference","lods":[…]}; null for a JSON null. */
  public static TileInfo fromJson(JsonParser parser) throws IOException {
    JsonNode json = JsonUtil.readNode(parser);
    if (json == null || !json.isObject())
      return null;
    TileInfo info = new TileInfo();
    // path never returns null, so absent rows or cols become 0 and an absent origin becomes the
    // point (0, 0).
    info.rows = json.path("rows").asInt();
    info.cols = json.path("cols").asInt();
    // Only dpi has a non-zero default: 96 when the field is missing.
    info.dpi = json.path("dpi").asInt(96);
    JsonNode origin = json.path("origin");
    info.origin = new Point(origin.path("x").asDouble(), origin.path("y").asDouble());
    // The origin point carries no spatial reference of its own; the scheme's reference stays null
    // when the JSON has none.
    if (json.path("spatialReference").isObject())
      info.spatialReference = SpatialReference.fromJson(json.path("spatialReference").traverse());
    // Iterating a missing node visits nothing, so a missing lods array gives an empty list.
    for (JsonNode lod : json.path("lods")) {
      int level = lod.path("level").asInt();
      // For {"level":2} with no levelValue, the value is "2"; a levelValue that is present is used
      // as its text.
      String levelValue = lod.has("levelValue") ? lod.path("levelValue").asText() : String.valueOf(level);
      info.lods.add(new LOD(level, levelValue, lod.path("resolution").asDouble(), lod.path("scale").asDouble()));
    }
    return info;
  }

  public int getRows() {
    return rows;
  }

  public int getCols() {
    return cols;
  }

  public int getDpi() {
    return dpi;
  }

  public Point getOrigin() {
    return origin;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /** The levels of detail in the order the JSON lists them. */
  public List<LOD> getLODs() {
    return lods;
  }
}
