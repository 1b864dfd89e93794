/*
 * An ordered list of LayerQuery objects that maps to and from a JSON object keyed by layer id. For
 * example, createReturnAll(3) serializes as {"3":{"queryOption":"all"}}.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LayerQueries extends ArrayList {

  private static final long serialVersionUID = 1L;

  public static LayerQueries fromJson(JsonParser jsonParser)
      throws IOException {
    // Returns null when the parser is not at an object start.
    if (!JsonUtil.isObjectStart(jsonParser)) {
      return null;
    }

    LayerQueries queries = new LayerQueries();

    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String key = jsonParser.getCurrentName();

      jsonParser.nextToken();
      // Each field name must be a decimal layer id, because Integer.valueOf throws
      // NumberFormatException otherwise; whatever LayerQuery.fromJson returns, including null, is
      // added to the list.
      queries.add(LayerQuery.fromJson(Integer.valueOf(key).intValue(), jsonParser));
    }

    return queries;
  }

  public String toJson() throws IOException {
    StringWriter output = new StringWriter();

    JsonGenerator jsonGenerator = JsonUtil.createGenerator(output);
    jsonGenerator.writeStartObject();

    // Every element must be a LayerQuery, or the cast throws; each one writes its own id key and
    // object into the shared outer object.
    for (Object q : this) {
      LayerQuery query = (LayerQuery) q;
      query.toJson(jsonGenerator);
    }

    jsonGenerator.writeEndObject();
    jsonGenerator.close();

    return output.toString();
  }
}
