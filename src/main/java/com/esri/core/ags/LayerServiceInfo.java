package com.esri.core.ags;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.LayerRelationship;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeInfo;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Information about a layer of a service, as read from its JSON description.
 * 
 * @see #fromJson(org.codehaus.jackson.JsonParser)
 */
public class LayerServiceInfo implements Serializable {
  /**
   * Java serialization rejects a stream whose UID differs from this one, so changing the value
   * breaks reading instances serialized under 1.
   */
  private static final long serialVersionUID = 1L;
  String type;
  String url;

  /**
   * The capabilities of the layer.
   */
  LayerServiceCapabilities capabilities;

  /**
   * An SQL expression used to display certain features in the layer. If
   * none, it is null.
   */
  String definitionExpression;

  /**
   * Indicates whether a layer is dataVersioned.
   */
  boolean dataVersioned;

  /**
   * The description string of the service
   */
  String serviceDescription;

  /**
   * Version of the ArcGIS Server Rest API.
   */
  String version;

  /**
   * The Time Info object of a temporal layer.
   */
  TimeInfo timeInfo;

  /**
   * The number of features that will be returned in the query if the layer
   * is a feature layer.
   */
  int maxRecordCount;

  /**
   * The supported query formats in the layer.
   */
  String supportedQueryFormats;

  /**
   * Whether this layer supports advanced queries.
   */
  boolean supportsAdvancedQueries;

  /**
   * Whether this layer supports roll-back on failure.
   */
  boolean supportsRollbackOnFailureParameter;

  /**
   * Whether this layer supports statistics.
   */
  boolean supportsStatistics;

  OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures;

  /**
   * A description of the layer.
   */
  String description;

  /**
   * The copyright text.
   */
  String copyrightText;

  /**
   * The ID of the layer.
   */
  int id;

  /**
   * The name of the layer.
   */
  String name;

  /**
   * Indicates if the layer is visible.
   */
  boolean defaultVisibility;

  /**
   * -1 remains when the JSON has no "parentLayerId" key, the same as for a freshly built instance.
   */
  int parentLayerId = -1;

  /**
   * Holds Integer values boxed from the JSON array; stays null unless "subLayerIds" arrives as an
   * array.
   */
  List subLayerIds;

  /**
   * The extent of the layer, in map units.
   */
  MapGeometry extent;

  /**
   * The minimum scale at which the layer will display.
   */
  double minScale = 0;

  /**
   * The maximum scale at which the layer will display.
   */
  double maxScale = 0;

  /**
   * Filled only from "effectiveMinScale"; unlike minScale, the effective scales take no part in
   * equals or hashCode.
   */
  double effectiveMinScale;

  double effectiveMaxScale;

  /**
   * After parsing, rewritten to the exact case of its matching field when one exists.
   */
  String displayField;

  DrawingInfo drawingInfo;

  /**
   * The renderer to apply on the layer. Please see {@link Renderer} for
   * more details.
   */
  Renderer renderer = null;

  /**
   * The type of the geometry of the features in the layer.
   */
  String geometryType;

  /**
   * fromJson never assigns this, so it stays null here, yet it still takes part in equals and
   * hashCode.
   */
  SpatialReference spatialReference;

  /**
   * The fields in the layer, keyed by lower-case name.
   */
  LinkedHashMap fields = new LinkedHashMap();

  /**
   * The unique ID field in the fields.
   */
  String objectIdField;

  /**
   * After parsing, rewritten to the exact case of its matching field when one exists.
   */
  String globalIdField;

  /**
   * Gets the same case fix-up after parsing as globalIdField.
   */
  String typeIdField;

  /**
   * Types in the feature layer, keyed by ID.
   */
  LinkedHashMap subTypes = new LinkedHashMap();

  boolean hasAttachments;

  /**
   * Set to true if geometry updates are allowed in the current layer, false
   * otherwise.
   */
  boolean allowGeometryUpdates = true;

  /**
   * Null until a "templates" array is read; each element is what FeatureTemplate.fromJson returns.
   */
  List templates;
  EditFieldsInfo editFieldsInfo;
  /**
   * Null until a "relationships" array is read.
   */
  List relationships;
  /**
   * The Z and M flags default to false and take no part in equals or hashCode.
   */
  boolean hasM = false;

  boolean hasZ = false;
  boolean defaultZEnabled = false;
  /**
   * Read from the "zDefault" key, while "enableZDefaults" fills defaultZEnabled.
   */
  double defaultZ = 0;

  /**
   * Used by fromJson when no target instance is passed; every member keeps its declared default
   * until the JSON sets it.
   */
  LayerServiceInfo() {

  }

  /**
   * Sets only url; every other member keeps its default.
   */
  LayerServiceInfo(String url) {
    this.url = url;
  }

  /**
   * @param parser
   * @return the layer service info, or null if the parser is not at an
   *         object.
   * @throws IOException
   * @throws ClassNotFoundException
   * @throws NoSuchMethodException
   */
  public static LayerServiceInfo fromJson(JsonParser parser)
      throws IOException, ClassNotFoundException, IllegalAccessException,
      InstantiationException, NoSuchMethodException,
      InvocationTargetException {
    // Passes no target, so a new instance is always created.
    return fromJson(parser, null);
  }

  /**
   * Reads one JSON object into layerInfo, or into a new instance when layerInfo is null. Keys
   * absent from the JSON leave the target's current values in place, so reusing an instance merges
   * the new description over the old one. Returns null when the parser is not at an object.
   */
  public static LayerServiceInfo fromJson(JsonParser parser,
      LayerServiceInfo layerInfo) throws IOException,
      ClassNotFoundException, IllegalAccessException,
      InstantiationException, NoSuchMethodException,
      InvocationTargetException {
    LayerServiceInfo serviceInfo;

    if (!JsonUtil.isObjectStart(parser))
      return null;

    // Collects fields from this parse only; the case fix-up after the loop reads this map, so
    // fields kept on a reused instance are not used for it.
    LinkedHashMap fieldsMap = new LinkedHashMap();

    if (layerInfo == null)
      serviceInfo = new LayerServiceInfo();
    else
      serviceInfo = layerInfo;

    // Each pass starts on a key name, and each branch must consume that key's whole value, nested
    // objects and arrays included, or the next name read is wrong.
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      // Moves onto the value; its token type decides whether array-valued keys are walked. A null
      // value leaves the member unset rather than reading as the text "null".
      JsonToken token = parser.nextToken();
      if (token == JsonToken.VALUE_NULL)
        continue;
      if ("currentVersion".equals(name)) {
        serviceInfo.version = parser.getText();
      } else if ("serviceDescription".equals(name)) {
        serviceInfo.serviceDescription = parser.getText();
      } else if ("id".equals(name)) {
        serviceInfo.id = parser.getIntValue();
      } else if ("type".equals(name)) {
        serviceInfo.type = parser.getText();
      } else if ("name".equals(name)) {
        serviceInfo.name = parser.getText();
      } else if ("definitionExpression".equals(name)) {
        serviceInfo.definitionExpression = parser.getText();
      } else if ("defaultVisibility".equals(name)) {
        serviceInfo.defaultVisibility = parser.getBooleanValue();
      } else if ("parentLayerId".equals(name)) {
        serviceInfo.parentLayerId = parser.getIntValue();
      } else if ("maxRecordCount".equals(name)) {
        serviceInfo.maxRecordCount = parser.getIntValue();
      } else if ("supportedQueryFormats".equals(name)) {
        serviceInfo.supportedQueryFormats = parser.getText();
      } else if ("capabilities".equals(name)) {
        serviceInfo.capabilities =
            new LayerServiceCapabilities(parser.getText());
      } else if ("subLayerIds".equals(name)) {
        // Only an array is walked; any other value leaves subLayerIds as it was.
        if (token == JsonToken.START_ARRAY) {
          serviceInfo.subLayerIds = new ArrayList();
          while ((parser.nextToken() != JsonToken.END_ARRAY)) {
            // getIntValue is boxed to Integer in the raw list.
            serviceInfo.subLayerIds.add(parser.getIntValue());
          }
        }
      } else if ("extent".equals(name)) {
        serviceInfo.extent = JsonUtil.parseMapGeometry(parser);
      } else if ("minScale".equals(name)) {
        serviceInfo.minScale = parser.getDoubleValue();
      } else if ("maxScale".equals(name)) {
        serviceInfo.maxScale = parser.getDoubleValue();
      } else if ("effectiveMinScale".equals(name)) {
        serviceInfo.effectiveMinScale = parser.getDoubleValue();
      } else if ("effectiveMaxScale".equals(name)) {
        serviceInfo.effectiveMaxScale = parser.getDoubleValue();
      } else if ("displayField".equals(name)) {
        serviceInfo.displayField = parser.getText();
      } else if ("drawingInfo".equals(name)) {
        serviceInfo.drawingInfo = DrawingInfo.fromJson(parser);
      } else if ("geometryType".equals(name)) {
        serviceInfo.geometryType = parser.getText();
      } else if ("objectIdField".equals(name)) {
        serviceInfo.objectIdField = parser.getText();
      } else if ("globalIdField".equals(name)) {
        serviceInfo.globalIdField = parser.getText();
      } else if ("typeIdField".equals(name)) {
        serviceInfo.typeIdField = parser.getText();
      } else if ("allowGeometryUpdates".equals(name)) {
        serviceInfo.allowGeometryUpdates = parser.getBooleanValue();
      } else if ("isDataVersioned".equals(name)) {
        serviceInfo.dataVersioned = parser.getBooleanValue();
      } else if ("supportsRollbackOnFailureParameter".equals(name)) {
        serviceInfo.supportsRollbackOnFailureParameter = parser
            .getBooleanValue();
      } else if ("supportsStatistics".equals(name)) {
        serviceInfo.supportsStatistics = parser.getBooleanValue();
      } else if ("supportsAdvancedQueries".equals(name)) {
        serviceInfo.supportsAdvancedQueries = parser.getBooleanValue();
      } else if ("hasAttachments".equals(name)) {
        serviceInfo.hasAttachments = parser.getBooleanValue();
      } else if ("fields".equals(name)) {
        if (token == JsonToken.START_ARRAY) {
          while ((parser.nextToken() != JsonToken.END_ARRAY)) {
            // A field of type 80 overrides any objectIdField read earlier, and an "objectIdField"
            // key later in the object overrides it in turn.
            Field field = Field.fromJson(parser);
            // 80 is the object ID field type
            if (80 == field.getFieldType())
              serviceInfo.objectIdField = field.getName();
            // Keys are lower-cased, so names differing only in case collide and the later field
            // wins; getField therefore needs a lower-case key.
            fieldsMap.put(field.getName().toLowerCase(), field);
          }
        }
        // Replaces the whole map even when the value was not an array, leaving it empty in that
        // case.
        serviceInfo.fields = fieldsMap;
      } else if ("types".equals(name)) {
        // Cleared before reading, so a reused instance loses its earlier types even when the value
        // is not an array.
        serviceInfo.subTypes = new LinkedHashMap();
        if (token == JsonToken.START_ARRAY) {
          while ((parser.nextToken() != JsonToken.END_ARRAY)) {
            FeatureType featureType = FeatureType.fromJson(parser);
            // A repeated ID replaces the earlier type and keeps the earlier type's position in
            // iteration order.
            serviceInfo.subTypes.put(featureType.getId(), featureType);
          }
        }
      } else if ("templates".equals(name)) {
        // Equivalent to testing token, since the parser still sits on the value here.
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          serviceInfo.templates = new ArrayList();
          while ((parser.nextToken() != JsonToken.END_ARRAY)) {
            serviceInfo.templates.add(FeatureTemplate.fromJson(parser));
          }
        }
      } else if ("editFieldsInfo".equals(name)) {
        serviceInfo.editFieldsInfo = EditFieldsInfo.fromJson(parser);
      } else if ("ownershipBasedAccessControlForFeatures"
          .equals(name)) {
        serviceInfo.ownershipBasedAccessControlForFeatures = OwnershipBasedAccessControlForFeatures
            .fromJson(parser);
      } else if ("relationships".equals(name)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          serviceInfo.relationships = new ArrayList();
          while ((parser.nextToken() != JsonToken.END_ARRAY)) {
            serviceInfo.relationships.add(LayerRelationship
                .fromJson(parser));
          }
        }
      } else if ("timeInfo".equals(name)) {
        serviceInfo.timeInfo = TimeInfo.fromJson(parser);
      } else if ("zDefault".equals(name)) {
        serviceInfo.defaultZ = parser.getDoubleValue();
      } else if ("enableZDefaults".equals(name)) {
        serviceInfo.defaultZEnabled = parser.getBooleanValue();
      } else if ("hasZ".equals(name)) {
        serviceInfo.hasZ = parser.getBooleanValue();
      } else if ("hasM".equals(name)) {
        serviceInfo.hasM = parser.getBooleanValue();
      } else if ("copyrightText".equals(name)) {
        serviceInfo.copyrightText = parser.getText();
      } else if ("description".equals(name)) {
        serviceInfo.description = parser.getText();
      } else {
        // unknown property
        parser.skipChildren();
      }
    }

    // use the exact case of the field names
    if (!fieldsMap.isEmpty()) {
      // This runs after the loop because the name keys and "fields" can arrive in any order. Each
      // lookup lower-cases the stored name to match the map keys, and a name with no matching
      // field is left as written. For example, displayField "STATE_NAME" with a field named
      // "State_Name" becomes "State_Name".
      Field field;
      if (serviceInfo.displayField != null) {
        field = (Field) fieldsMap.get(serviceInfo.displayField.toLowerCase());
        if (field != null) {
          serviceInfo.displayField = field.getName();
        }
      }
      if (serviceInfo.globalIdField != null) {
        field = (Field) fieldsMap.get(serviceInfo.globalIdField.toLowerCase());
        if (field != null) {
          serviceInfo.globalIdField = field.getName();
        }
      }
      if (serviceInfo.typeIdField != null) {
        field = (Field) fieldsMap.get(serviceInfo.typeIdField.toLowerCase());
        if (field != null) {
          serviceInfo.typeIdField = field.getName();
        }
      }
      // A value taken from a type-80 field is already exact, so it comes back unchanged.
      if (serviceInfo.objectIdField != null) {
        field = (Field) fieldsMap.get(serviceInfo.objectIdField.toLowerCase());
        if (field != null) {
          serviceInfo.objectIdField = field.getName();
        }
      }
    }

    return serviceInfo;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    LayerServiceInfo other = (LayerServiceInfo) obj;
    if (capabilities == null) {
      if (other.capabilities != null)
        return false;
    } else if (!capabilities.equals(other.capabilities))
      return false;
    if (defaultVisibility != other.defaultVisibility)
      return false;
    if (allowGeometryUpdates != other.allowGeometryUpdates)
      return false;
    if (dataVersioned != other.dataVersioned)
      return false;
    if (supportsAdvancedQueries != other.supportsAdvancedQueries)
      return false;
    if (supportsRollbackOnFailureParameter != other.supportsRollbackOnFailureParameter)
      return false;
    if (supportsStatistics != other.supportsStatistics)
      return false;
    if (definitionExpression == null) {
      if (other.definitionExpression != null)
        return false;
    } else if (!definitionExpression.equals(other.definitionExpression))
      return false;
    if (displayField == null) {
      if (other.displayField != null)
        return false;
    } else if (!displayField.equals(other.displayField))
      return false;
    if (drawingInfo == null) {
      if (other.drawingInfo != null)
        return false;
    } else if (!drawingInfo.equals(other.drawingInfo))
      return false;
    if (extent == null) {
      if (other.extent != null)
        return false;
    } else if (!extent.equals(other.extent))
      return false;
    if (subTypes == null) {
      if (other.subTypes != null)
        return false;
    } else if (!subTypes.equals(other.subTypes))
      return false;
    if (fields == null) {
      if (other.fields != null)
        return false;
    } else if (!fields.equals(other.fields))
      return false;
    if (geometryType == null) {
      if (other.geometryType != null)
        return false;
    } else if (!geometryType.equals(other.geometryType))
      return false;
    if (globalIdField == null) {
      if (other.globalIdField != null)
        return false;
    } else if (!globalIdField.equals(other.globalIdField))
      return false;
    if (hasAttachments != other.hasAttachments)
      return false;
    if (id != other.id)
      return false;
    // Comparing bit patterns makes NaN equal to NaN and makes 0.0 differ from -0.0, matching the
    // hash.
    if (Double.doubleToLongBits(maxScale) != Double
        .doubleToLongBits(other.maxScale))
      return false;
    if (Double.doubleToLongBits(minScale) != Double
        .doubleToLongBits(other.minScale))
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (objectIdField == null) {
      if (other.objectIdField != null)
        return false;
    } else if (!objectIdField.equals(other.objectIdField))
      return false;
    if (parentLayerId != other.parentLayerId)
      return false;
    if (renderer == null) {
      if (other.renderer != null)
        return false;
    } else if (!renderer.equals(other.renderer))
      return false;
    if (spatialReference == null) {
      if (other.spatialReference != null)
        return false;
    } else if (!spatialReference.equals(other.spatialReference))
      return false;
    if (subLayerIds == null) {
      if (other.subLayerIds != null)
        return false;
    } else if (!subLayerIds.equals(other.subLayerIds))
      return false;
    if (templates == null) {
      if (other.templates != null)
        return false;
    } else if (!templates.equals(other.templates))
      return false;
    if (type == null) {
      if (other.type != null)
        return false;
    } else if (!type.equals(other.type))
      return false;
    if (typeIdField == null) {
      if (other.typeIdField != null)
        return false;
    } else if (!typeIdField.equals(other.typeIdField))
      return false;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    if (timeInfo == null) {
      if (other.timeInfo != null)
        return false;
    } else if (!timeInfo.equals(other.timeInfo))
      return false;
    return true;
  }

  /**
   * Returns an object that represents the capabilities in the map layer.
   */
  public LayerServiceCapabilities getCapabilities() {
    return this.capabilities;
  }

  /**
   * The copyright text.
   */
  public String getCopyrightText() {
    return copyrightText;
  }

  public double getDefaultZ() {
    return defaultZ;
  }

  /**
   * An SQL expression used to display certain features in the layer. If none,
   * it is null.
   */
  public String getDefinitionExpression() {
    return definitionExpression;
  }

  /**
   * A description of the layer.
   */
  public String getDescription() {
    return description;
  }

  /**
   * The name of the display field for the layer. If there is a display field
   * it is a string; if not, it is null.
   */
  public String getDisplayField() {
    return displayField;
  }

  /**
   * Drawing information for the layer.
   */
  public DrawingInfo getDrawingInfo() {
    return this.drawingInfo;
  }

  /**
   * Version of the ArcGIS Server REST API.
   */
  public String getVersion() {
    return version;
  }

  public EditFieldsInfo getEditFieldsInfo() {
    return editFieldsInfo;
  }

  public double getEffectiveMaxScale() {
    return this.effectiveMaxScale;
  }

  public double getEffectiveMinScale() {
    return this.effectiveMinScale;
  }

  /**
   * The extent of the layer, in map units. If no extent is associated with the
   * layer, it is null.
   */
  public MapGeometry getExtent() {
    return extent;
  }

  /**
   * Return the field stored under the given key
   */
  public Field getField(String name) {
    // Keys are lower-case field names, so a mixed-case name returns null; null is also returned
    // when no field matches.
    return (Field) fields.get(name);
  }

  /**
   * Array of field objects in the map layer.
   */
  public Field[] getFields() {
    // Order follows the JSON "fields" array; the array is empty when no fields were read.
    return (Field[]) fields.values().toArray(
        new Field[fields.values().size()]);
  }

  public Geometry.Type getGeometryType() {
    return JsonUtil.toGeometryType(geometryType);
  }

  public String getGlobalIdField() {
    return this.globalIdField;
  }

  /**
   * The ID of the layer.
   */
  public int getId() {
    return id;
  }

  /**
   * The number of features that will be returned in the query if the layer is a
   * feature layer.
   */
  public int getMaxRecordCount() {
    return maxRecordCount;
  }

  /**
   * The maximum scale at which the layer will be shown.
   */
  public double getMaxScale() {
    return maxScale;
  }

  /**
   * The minimum scale at which the layer will be shown.
   */
  public double getMinScale() {
    return minScale;
  }

  /**
   * The name of the layer.
   */
  public String getName() {
    return name;
  }

  /**
   * The unique ID field in the fields property.
   */
  public String getObjectIdField() {
    return objectIdField;
  }

  public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
    return ownershipBasedAccessControlForFeatures;
  }

  public int getParentLayerId() {
    return this.parentLayerId;
  }

  public List getRelationShips() {
    return this.relationships;
  }

  /**
   * The renderer to apply on the layer. If none, it is null.
   */
  public Renderer getRenderer() {
    return renderer;
  }

  public String getServiceDescription() {
    return serviceDescription;
  }

  public List getSubLayerIds() {
    return this.subLayerIds;
  }

  /**
   * Returns the {@link FeatureType} with the specified ID
   * 
   * @param id
   */
  public FeatureType getSubType(String id) {
    // Null both when no types are stored and when the key is absent. A lookup succeeds only when
    // id equals a key that getId returned at storage time.
    return (subTypes.isEmpty()) ? null : (FeatureType) subTypes.get(id);
  }

  /**
   * Array of {@link FeatureType} objects supported by the feature layer.
   */
  public FeatureType[] getSubTypes() {
    return (FeatureType[]) subTypes.values().toArray(new FeatureType[0]);
  }

  /**
   * The supported query formats of the layer.
   */
  public String getSupportedQueryFormats() {
    return supportedQueryFormats;
  }

  public List getTemplates() {
    return templates;
  }

  public TimeInfo getTimeInfo() {
    return timeInfo;
  }

  public String getType() {
    return type;
  }

  public String getTypeIdField() {
    return typeIdField;
  }

  /**
   * Returns the url of the layer.
   */
  public String getURL() {
    return this.url;
  }

  public boolean hasM() {
    return hasM;
  }

  public boolean hasZ() {
    return hasZ;
  }

  @Override
  public int hashCode() {
    // Mixes exactly the members equals compares, so equal instances hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((capabilities == null) ? 0 : capabilities.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (defaultVisibility ? 1231 : 1237);
    result = prime
        * result
        + ((definitionExpression == null) ? 0 : definitionExpression
            .hashCode());
    result = prime * result
        + ((displayField == null) ? 0 : displayField.hashCode());
    result = prime * result
        + ((drawingInfo == null) ? 0 : drawingInfo.hashCode());
    result = prime * result + ((extent == null) ? 0 : extent.hashCode());
    result = prime * result
        + ((subTypes == null) ? 0 : subTypes.hashCode());
    result = prime * result + ((fields == null) ? 0 : fields.hashCode());
    result = prime * result
        + ((geometryType == null) ? 0 : geometryType.hashCode());
    result = prime * result
        + ((globalIdField == null) ? 0 : globalIdField.hashCode());
    result = prime * result + (hasAttachments ? 1231 : 1237);
    result = prime * result + (allowGeometryUpdates ? 1231 : 1237);
    result = prime * result + (dataVersioned ? 1231 : 1237);
    result = prime * result + (supportsAdvancedQueries ? 1231 : 1237);
    result = prime * result
        + (supportsRollbackOnFailureParameter ? 1231 : 1237);
    result = prime * result + (supportsStatistics ? 1231 : 1237);
    result = prime * result + id;
    long temp;
    temp = Double.doubleToLongBits(maxScale);
    // Folds 64 bits into 32 by XORing the high and low halves, as Double.hashCode does; 0.0
    // contributes 0.
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(minScale);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result
        + ((objectIdField == null) ? 0 : objectIdField.hashCode());
    result = prime * result + parentLayerId;
    result = prime * result
        + ((renderer == null) ? 0 : renderer.hashCode());
    result = prime
        * result
        + ((spatialReference == null) ? 0 : spatialReference.hashCode());
    result = prime * result
        + ((subLayerIds == null) ? 0 : subLayerIds.hashCode());
    result = prime * result
        + ((templates == null) ? 0 : templates.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    result = prime * result
        + ((typeIdField == null) ? 0 : typeIdField.hashCode());
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    result = prime * result + ((timeInfo == null) ? 0 : timeInfo.hashCode());
    return result;
  }

  public boolean isAllowGeometryUpdates() {
    return allowGeometryUpdates;
  }

  public boolean isDataVersioned() {
    return dataVersioned;
  }

  public boolean isDefaultVisibility() {
    return defaultVisibility;
  }

  public boolean isDefaultZEnabled() {
    return defaultZEnabled;
  }

  public boolean isHasAttachments() {
    return hasAttachments;
  }

  public boolean isSupportsAdvancedQueries() {
    return supportsAdvancedQueries;
  }

  public boolean isSupportsRollbackOnFailureParameter() {
    return supportsRollbackOnFailureParameter;
  }

  public boolean isSupportsStatistics() {
    return supportsStatistics;
  }

  public void setCapabilities(String capabilities) {
    // Always builds a new LayerServiceCapabilities from the text, as fromJson does for
    // "capabilities".
    this.capabilities = new LayerServiceCapabilities(capabilities);
  }

  public void setDefinitionExpression(String definitionExpression) {
    this.definitionExpression = definitionExpression;
  }

  public void setDrawingInfo(DrawingInfo drawingInfo) {
    this.drawingInfo = drawingInfo;
  }

  public void setEditFieldInfo(EditFieldsInfo info) {
    this.editFieldsInfo = info;
  }

  public void setExtent(MapGeometry extent) {
    this.extent = extent;
  }

  public void setMaxScale(double maxScale) {
    this.maxScale = maxScale;
  }

  public void setMinScale(double minScale) {
    this.minScale = minScale;
  }

  /**
   * Sets the ownership-based access control for features.
   */
  public void setOwnershipBasedAccessControlForFeatures(
      OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures) {
    this.ownershipBasedAccessControlForFeatures = ownershipBasedAccessControlForFeatures;
  }

  public void setRenderer(Renderer renderer) {
    this.renderer = renderer;
  }

  public void setSubTypes(FeatureType[] subTypes) {
    // Adds to the current map without clearing it, and an existing ID is replaced. A null array
    // throws NullPointerException.
    for (FeatureType subType : subTypes) {
      this.subTypes.put(subType.getId(), subType);
    }
  }

  public void setTemplates(List templates) {
    // Stores the given list reference, so later changes to that list show through getTemplates.
    this.templates = templates;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setURL(String url) {
    this.url = url;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Layers [id=");
    builder.append(id);
    builder.append(", name=");
    builder.append(name);
    builder.append(", defaultVisibility=");
    builder.append(defaultVisibility);
    builder.append(", parentLayerId=");
    builder.append(parentLayerId);
    builder.append(", \n subLayerIds=");
    builder.append(subLayerIds);
    builder.append(",\n geometryType=");
    builder.append(geometryType);
    builder.append(",\n fields=");
    builder.append(fields);
    builder.append(",\n objectIdField=");
    builder.append(objectIdField);
    builder.append(", globalIdField=");
    builder.append(globalIdField);
    builder.append(", typeIdField=");
    builder.append(typeIdField);
    builder.append(",\n featureTypes=");
    builder.append(subTypes);
    builder.append(",\n hasAttachments=");
    builder.append(hasAttachments);
    builder.append(",\n definitionExpression=");
    builder.append(definitionExpression);
    builder.append("]");
    return builder.toString();
  }

}
