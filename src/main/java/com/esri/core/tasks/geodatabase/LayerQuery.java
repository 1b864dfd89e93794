/*
 * Describes how one layer takes part in a download request: its id, a QueryOption, whether related
 * rows are included, whether geometry is used, and a where clause. Instances come from the factory
 * methods or from fromJson, and toJson writes one as a named field inside the object that
 * LayerQueries builds.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Geodatabase layer query definition.
 */
public class LayerQuery {

  /**
   * Describes the way a layer may be returned as part of a download request.
   * <ul>
   * <li>USE_FILTER - the layer is filtered with a where clause</li>
   * <li>NONE - no corresponding layer needs to be returned</li>
   * <li>ALL - this layer shall be included in a download</li>
   * </ul>
   */
  enum QueryOption {
    USE_FILTER("useFilter"), NONE("none"), ALL("all"),
    ;

    private String _value;

    QueryOption(String value) {
      _value = value;
    }

    /**
     * Matching is exact; any other text, including null, returns null.
     */
    public static QueryOption fromString(String optionString) {
      QueryOption option = null;

      if (USE_FILTER.getValue().equals(optionString)) {
        option = USE_FILTER;
      } else if (NONE.getValue().equals(optionString)) {
        option = NONE;
      } else if (ALL.getValue().equals(optionString)) {
        option = ALL;
      }

      return option;
    }

    public String getValue() {
      return _value;
    }

    @Override
    public String toString() {
      return _value;
    }
  }

  /**
   * NONE with includeRelated set to true; this is the only factory that sets that flag.
   */
  public static LayerQuery createRelatedFeatures(int layerId) {
    return new LayerQuery(layerId, QueryOption.NONE, "", true, false);
  }

  public static LayerQuery createReturnAll(int layerId) {
    return new LayerQuery(layerId, QueryOption.ALL, "", false, false);
  }

  public static LayerQuery createReturnNone(int layerId) {
    return new LayerQuery(layerId, QueryOption.NONE, "", false, false);
  }

  /**
   * The where text and geometry flag matter only with USE_FILTER; toJson writes them only for that
   * option.
   */
  public static LayerQuery createUsingFilter(int layerId, String where,
      boolean useGeometry) {
    return new LayerQuery(layerId, QueryOption.USE_FILTER, where, false,
        useGeometry);
  }

  /**
   * The layer id comes from the caller because in the JSON it is the enclosing field name. Fields
   * that are absent keep their initial values: a null option, false flags and the where field's
   * initializer.
   */
  public static LayerQuery fromJson(int layerId, JsonParser jsonParser)
      throws IOException {
    if (!JsonUtil.isObjectStart(jsonParser)) {
      return null;
    }

    LayerQuery query = new LayerQuery(layerId);

    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String key = jsonParser.getCurrentName();

      jsonParser.nextToken();

      if (key.equals("queryOption")) {
        query._queryOption = QueryOption.fromString(jsonParser.getText());
      } else if (key.equals("includeRelated")) {
        query._includeRelated = jsonParser.getBooleanValue();
      } else if (key.equals("useGeometry")) {
        query._useGeometry = jsonParser.getBooleanValue();
      } else if (key.equals("where")) {
        query._where = jsonParser.getText();
      } else {
        jsonParser.skipChildren();
      }
    }

    return query;
  }

  private int _layerId;
  private QueryOption _queryOption;
  private boolean _includeRelated;
  private boolean _useGeometry;
  private String _where = "";

  /**
   * Used only by fromJson, so the other fields keep their declared defaults until parsed values
   * replace them.
   */
  private LayerQuery(int layerId) {
    _layerId = layerId;
  }

  private LayerQuery(int layerId, QueryOption queryOption, String where,
      boolean includeRelated, boolean useGeometry) {
    _layerId = layerId;
    _queryOption = queryOption;
    _where = where;
    _includeRelated = includeRelated;
    _useGeometry = useGeometry;
  }

  /**
   * Two queries are equal only when all five fields match; where clauses are compared null-safely.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    LayerQuery other = (LayerQuery) obj;
    if (_includeRelated != other._includeRelated) {
      return false;
    }
    if (_layerId != other._layerId) {
      return false;
    }
    if (_queryOption != other._queryOption) {
      return false;
    }
    if (_useGeometry != other._useGeometry) {
      return false;
    }
    if (_where == null) {
      if (other._where != null) {
        return false;
      }
    } else if (!_where.equals(other._where)) {
      return false;
    }
    return true;
  }

  /**
   * The values 1231 and 1237 follow the Boolean hash convention. The option is hashed through its
   * string value, so queries with the same option hash the same, which keeps hashCode consistent
   * with equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (_includeRelated ? 1231 : 1237);
    result = prime * result + _layerId;
    result = prime * result
        + ((_queryOption == null) ? 0 : _queryOption.getValue().hashCode());
    result = prime * result + (_useGeometry ? 1231 : 1237);
    result = prime * result + ((_where == null) ? 0 : _where.hashCode());
    return result;
  }

  /**
   * Needs a non-null option, because getValue is called on it. Only the fields that matter for the
   * option are written: for example, createUsingFilter(5, "x>1", true) writes
   * "5":{"queryOption":"useFilter","useGeometry":true,"where":"x>1"}, and ALL writes only
   * queryOption.
   */
  void toJson(JsonGenerator jsonGenerator) throws IOException {
    jsonGenerator.writeFieldName(new Integer(_layerId).toString());
    jsonGenerator.writeStartObject();

    jsonGenerator.writeStringField("queryOption", _queryOption.getValue());

    switch (_queryOption) {
      case NONE:
        jsonGenerator.writeBooleanField("includeRelated", _includeRelated);
        break;

      case USE_FILTER:
        jsonGenerator.writeBooleanField("useGeometry", _useGeometry);
        jsonGenerator.writeStringField("where", _where);
        break;

      default:
        break;
    }

    jsonGenerator.writeEndObject();
  }
}
