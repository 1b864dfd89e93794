/*
 * Parses a capability string once, at construction, into three flags by case-insensitive substring
 * search, and keeps the raw string unchanged for toString.
 */
package com.esri.core.ags;

/**
 * Capabilities that are supported by the map service.
 */
public class MapServiceCapabilities {
  private String capabilities;

  private boolean mapSupported;
  private boolean querySupported;
  private boolean dataSupported;

  public MapServiceCapabilities(String capabilities) {
    this.capabilities = capabilities;
    // A null or empty string leaves all three flags false; for example, "Map,Query" sets map and
    // query but not data.
    if (capabilities != null && capabilities.length() > 0) {
      String cap = capabilities.toLowerCase();
      // This is a substring test, so any word containing "map" also counts.
      if (cap.contains("map")) {
        this.mapSupported = true;
      }

      if (cap.contains("query")) {
        this.querySupported = true;
      }

      if (cap.contains("data")) {
        this.dataSupported = true;
      }
    }
  }

  public boolean isDataSupported() {
    return dataSupported;
  }

  public boolean isMapSupported() {
    return mapSupported;
  }

  public boolean isQuerySupported() {
    return querySupported;
  }

  @Override
  public String toString() {
    return capabilities;
  }
}
