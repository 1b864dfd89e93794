/*
 * Reads the root resource of a geocode service into the fields it accepts, the fields its
 * candidates return, and its spatial reference. fromJson loops over the members and hands each
 * known one to a reader that consumes its whole value; it skips the rest. fields reads an array of
 * field objects through LocatorFieldInfo.fromJson. Unlike the other parsers here, it lets
 * IOException reach its caller, which must handle it.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * What a locator takes and gives: its address fields and single line field, the fields of its
 * candidates, its spatial reference and description.
 */
public class LocatorServiceInfo {
	private String serviceDescription;
	/**
	 * The lists start empty, so a service that omits one of these members gives an empty list
	 * rather than null.
	 */
	private List<LocatorFieldInfo> addressFields = new ArrayList<LocatorFieldInfo>();
	private List<LocatorFieldInfo> candidateFields = new ArrayList<LocatorFieldInfo>();
	private List<LocatorFieldInfo> intersectionCandidateFields = new ArrayList<LocatorFieldInfo>();
	private LocatorFieldInfo singleLineAddressField;
	private SpatialReference spatialReference;

	/**
	 * Reads the JSON of a geocode service's root resource.
	 */
	static LocatorServiceInfo fromJson(JsonParser parser) throws IOException {
		if (!JsonUtil.isObjectStart(parser))
			throw new EsriServiceException("This response cannot be parsed.");
		LocatorServiceInfo info = new LocatorServiceInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves from the member name to its value, so each reader below starts on the value's
			// first token and skipChildren can pass over a whole object or array.
			parser.nextToken();
			if ("serviceDescription".equals(name))
				info.serviceDescription = LocatorGeocodeResult.text(parser);
			else if ("addressFields".equals(name))
				info.addressFields = fields(parser);
			else if ("candidateFields".equals(name))
				info.candidateFields = fields(parser);
			else if ("intersectionCandidateFields".equals(name))
				info.intersectionCandidateFields = fields(parser);
			else if ("singleLineAddressField".equals(name))
				info.singleLineAddressField = LocatorFieldInfo.fromJson(parser);
			else if ("spatialReference".equals(name))
				info.spatialReference = SpatialReference.fromJson(parser);
			else
				parser.skipChildren();
		}
		return info;
	}

	/**
	 * Expects the parser on the array's opening token. Each nextToken lands on the start of an
	 * element, which LocatorFieldInfo.fromJson must read to its end so the loop can see the
	 * closing bracket. An empty array gives an empty list.
	 */
	private static List<LocatorFieldInfo> fields(JsonParser parser) throws IOException {
		List<LocatorFieldInfo> fields = new ArrayList<LocatorFieldInfo>();
		while (parser.nextToken() != JsonToken.END_ARRAY)
			fields.add(LocatorFieldInfo.fromJson(parser));
		return fields;
	}

	public String getServiceDescription() {
		return serviceDescription;
	}

	void setServiceDescription(String serviceDescription) {
		this.serviceDescription = serviceDescription;
	}

	public List<LocatorFieldInfo> getAddressFields() {
		return addressFields;
	}

	void setAddressFields(List<LocatorFieldInfo> addressFields) {
		this.addressFields = addressFields;
	}

	public List<LocatorFieldInfo> getCandidateFields() {
		return candidateFields;
	}

	void setCandidateFields(List<LocatorFieldInfo> candidateFields) {
		this.candidateFields = candidateFields;
	}

	public List<LocatorFieldInfo> getIntersectionCandidateFields() {
		return intersectionCandidateFields;
	}

	void setIntersectionCandidateFields(List<LocatorFieldInfo> intersectionCandidateFields) {
		this.intersectionCandidateFields = intersectionCandidateFields;
	}

	public LocatorFieldInfo getSingleLineAddressField() {
		return singleLineAddressField;
	}

	void setSingleLineAddressField(LocatorFieldInfo singleLineAddressField) {
		this.singleLineAddressField = singleLineAddressField;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}
}
