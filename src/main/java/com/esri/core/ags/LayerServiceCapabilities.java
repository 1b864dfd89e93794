/*
 * Turns a capability string into four flags once, at construction, using a case-insensitive
 * substring search. The raw text is kept for toString.
 */
package com.esri.core.ags;

/**
 * Capabilities of a feature service or one of its layers, from text such as
 * "Create,Delete,Query,Update,Editing".
 */
public class LayerServiceCapabilities {

  private final String capabilities;
  private final boolean createSupported;
  private final boolean deleteSupported;
  private final boolean querySupported;
  private final boolean updateSupported;

  public LayerServiceCapabilities(String capabilities) {
    this.capabilities = capabilities;
    // For "Create,Query", the lower-cased text gives create and query true and delete and update
    // false. Null counts as empty, so all four flags are false.
    String cap = capabilities == null ? "" : capabilities.toLowerCase();
    createSupported = cap.contains("create");
    deleteSupported = cap.contains("delete");
    querySupported = cap.contains("query");
    updateSupported = cap.contains("update");
  }

  public boolean isCreateSupported() {
    return createSupported;
  }

  public boolean isDeleteSupported() {
    return deleteSupported;
  }

  public boolean isQuerySupported() {
    return querySupported;
  }

  public boolean isUpdateSupported() {
    return updateSupported;
  }

  /** The text exactly as given, possibly null. */
  @Override
  public String toString() {
    return capabilities;
  }
}
