/*
 * Geocodes a single address by calling "<url>/findAddressCandidates" and returns a list of
 * LocatorGeocodeResult. The reply's spatial reference is attached to every candidate, whether that
 * field arrives before or after the "candidates" array in the JSON.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FindAddressCandidatesTask extends ServiceTask
{
  private static final long serialVersionUID = 1L;

  public FindAddressCandidatesTask(FindParameters input, String url, UserCredentials credentials)
  {
    this(input, url, credentials, null);
  }

  public FindAddressCandidatesTask(FindParameters input, String url,
      UserCredentials credentials, TaskListener listener)
  {
    super(input, url, credentials, listener);
  }

  public List findAddressCandidates() throws IOException {
    // The operation name is appended to the locator URL. The FindParameters input supplies every
    // query parameter.
    JsonParser parser = JsonRequestHandler.sendRequest(getServiceURL() + "/findAddressCandidates",
    actionInput.generateRequestParams(), getServiceCredentials());

    if (JsonUtil.isObjectStart(parser))
    {
      // Starts out empty, so a reply object without "candidates" gives an empty list.
      List locations = new ArrayList();
      // Stays null until a "spatialReference" field is read. Candidates parsed before that field
      // are filled in later.
      SpatialReference spatialReference = null;

      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = parser.getCurrentName();
        // Moves onto the value, so the array start or the object start is current for the branches
        // below.
        parser.nextToken();

        if ("candidates".equals(fieldName)) {
          // Each nextToken lands on a candidate object, which fromJson reads. The loop ends at the
          // closing bracket of the array.
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            LocatorGeocodeResult gcr = LocatorGeocodeResult.fromJson(parser);
            // Covers the case where the reference arrived before the candidates. Otherwise the
            // candidate keeps whatever fromJson gave it.
            if (spatialReference != null) {
              gcr.setSpatialreference(spatialReference);
            }
            locations.add(gcr);
          }

        } else if ("spatialReference".equals(fieldName)) {
          spatialReference = SpatialReference.fromJson(parser);

          if (!locations.isEmpty()) {
            // Covers a reference that arrives after "candidates": it is applied to every result
            // already collected.
            for (Iterator i = locations.iterator(); i.hasNext();)
              ((LocatorGeocodeResult)i.next()).setSpatialreference(spatialReference);
          }
        }
        else {
          // Unknown fields are skipped as a whole, including nested values.
          parser.skipChildren();
        }

      }
      return locations;
    }
    // Reached only when the reply does not start with a JSON object.
    throw new EsriServiceException("This response cannot be parsed.");
  }

  @Override
  public Object execute()
    throws IOException
  {
    return findAddressCandidates();
  }
}
