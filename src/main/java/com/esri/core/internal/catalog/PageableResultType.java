package com.esri.core.internal.catalog;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * This interface is for returning types responding result cursors
 */

public interface PageableResultType
{
  /**
   * Parses one element that starts at its START_OBJECT. Returning false makes the cursor drop the
   * element.
   */
  public boolean fromJson(JsonParser parser, Filter filter, Catalog catalog) throws IOException;

  /**
   * Returns a negative, zero or positive value; used to sort results that arrive as one page.
   */
  public int compare(PageableResultType object);

}
