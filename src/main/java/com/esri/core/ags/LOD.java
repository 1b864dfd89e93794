/*
 * Holds one level of detail as a serializable value that is set once in the constructor.
 * TileInfo.fromJson builds these from each entry of a tiling scheme's lods array.
 */
package com.esri.core.ags;

import java.io.Serializable;

/**
 * A level of detail of a tiled service: its level, the level's name in the tile URLs, and the
 * resolution (map units per pixel) and scale it is drawn at.
 */
public class LOD implements Serializable {

  /**
   * A fixed version number keeps serialized LODs readable as long as the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;

  private final int level;
  private final String levelValue;
  private final double resolution;
  private final double scale;

  /**
   * Values are stored as given, without checks.
   */
  public LOD(int level, String levelValue, double resolution, double scale) {
    this.level = level;
    this.levelValue = levelValue;
    this.resolution = resolution;
    this.scale = scale;
  }

  public int getLevel() {
    return level;
  }

  /** The level as named by the service (a WMTS tile matrix id), else the level number as text. */
  public String getLevelValue() {
    return levelValue;
  }

  public double getResolution() {
    return resolution;
  }

  public double getScale() {
    return scale;
  }
}
