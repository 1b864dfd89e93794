/*
 * Builds the request parameters for a batch geocode. It turns a list of address maps into a JSON
 * "records" array, in which every record's attributes carry an OBJECTID followed by the remaining
 * fields. It can also add an output spatial reference id.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

public class BatchGeocodeParameters extends ActionInput {
	private static final long serialVersionUID = 1L;
	/**
	 * Each element must be a Map whose keys and values are Strings, because the keys and values
	 * are cast to String when the JSON is written.
	 */
	public List addresses;
	public SpatialReference spatialReference = null;

	  /**
	   * Output shape: {"records":[{"attributes":{"OBJECTID":n, ...}}, ...]}. It returns null when
	   * addresses is null.
	   */
	  private String buildAddressesJson() throws java.io.IOException {
	    if (addresses == null) {
	      return null;
	    }

	    StringWriter s = new StringWriter();
	    JsonGenerator g = com.esri.core.internal.util.JsonUtil.createGenerator(s);
	    g.writeStartObject();
	    g.writeArrayFieldStart("records");

	    // Counts only the records that have no OBJECTID of their own. Example: [{Address:"a"},
	    // {objectid:"7"}, {Address:"b"}] gets the OBJECTIDs 0, 7 and 1.
	    int id = 0;
	    for (Iterator it=addresses.iterator(); it.hasNext();)
	    {
	      g.writeStartObject();
	      g.writeFieldName("attributes");
	      g.writeStartObject();
	   	  Map addr = (Map) it.next();
	   	  // Write OBJECTID
	      g.writeFieldName("OBJECTID");
	      // The scan matches OBJECTID whatever its case. If several keys match, the last one the
	      // iterator returns is used.
	      String idKey = "OBJECTID";
	      for(Iterator it2 = addr.keySet().iterator();it2.hasNext();)
	      {
	    	String key = (String)it2.next();
	    	if ("OBJECTID".equalsIgnoreCase(key)) idKey = key;
	      }
	      if (addr.containsKey(idKey)) {
	        // A supplied OBJECTID, in any case, must be a numeric string, or parseInt throws
	        // NumberFormatException.
	        g.writeNumber(Integer.parseInt((String)addr.get(idKey)));
	      } else {
	        g.writeNumber(id);
	        id++;
	      }
	  	  // Write the other fields
	      for(Iterator it2 = addr.keySet().iterator();it2.hasNext();)
	      {
	    	String key = (String)it2.next();
	    	// Any key that matches OBJECTID in some case is left out here, so the id is written
	    	// only once, as a number.
	    	if (!"OBJECTID".equalsIgnoreCase(key)) {
		      g.writeFieldName(key);
		      g.writeString((String)addr.get(key));
	    	}
	      }
	      g.writeEndObject();
	      g.writeEndObject();
	    }

	    g.writeEndArray();
	    g.writeEndObject();
	    // Closing the generator flushes its output into the StringWriter before the text is read.
	    g.close();
	    return s.toString();
	  }

	@Override
	public boolean validate() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.esri.core.internal.tasks.ActionInput#generateRequestParams()
	 */
	@Override
	public Map generateRequestParams() {
	    Map params = new LinkedHashMap();
	    // The checked IOException from JSON writing is rethrown unchecked. With null addresses,
	    // "addresses" maps to null.
	    try { params.put("addresses", buildAddressesJson()); } catch (java.io.IOException e) { throw new IllegalStateException(e); }

	    if (spatialReference != null) {
	      // Only the numeric id of the spatial reference is sent.
	      params.put("outSR", String.valueOf(spatialReference.getID()));
	    }

	    return params;
	}
	
}
