/*
 * Sends geocoding requests to one service URL with optional credentials, building the internal
 * task parameters for each operation and running the matching task. Convenience overloads fill a
 * parameter object and call the main method, so every geocode ends in
 * geocode(LocatorGeocodeParameters) and every find in find(LocatorFindParameters). The URL is
 * checked only when a request is made, through url(). Exceptions are narrowed so that only
 * JsonParseException stays checked.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.geocode.BatchGeocodeParameters;
import com.esri.core.internal.tasks.geocode.BatchGeocodeTask;
import com.esri.core.internal.tasks.geocode.FindAddressCandidatesTask;
import com.esri.core.internal.tasks.geocode.FindLocationsTask;
import com.esri.core.internal.tasks.geocode.FindParameters;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeParameters;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeTask;
import com.esri.core.internal.tasks.geocode.SuggestTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;

/**
 * A geocode service on a server, reached at its REST URL (.../GeocodeServer).
 */
class OnlineLocator extends Locator {

	/**
	 * The system property with the URL of the service that OnlineLocator() uses, which has no
	 * other default.
	 */
	static final String URL_PROPERTY = "locator.url";

	private final String url;
	private final UserCredentials credentials;

	public OnlineLocator() {
		// The property is read once here, so changing it later does not affect this instance.
		// Without it, the instance is still built but each request fails.
		this(System.getProperty(URL_PROPERTY));
	}

	public OnlineLocator(String url) {
		this(url, null);
	}

	public OnlineLocator(String url, UserCredentials credentials) {
		this.url = url;
		this.credentials = credentials;
	}

	@Override
	public BatchGeocodeResult batchGeocode(List list, SpatialReference outSR) throws JsonParseException {
		BatchGeocodeParameters params = new BatchGeocodeParameters();
		params.addresses = list;
		params.spatialReference = outSR;
		return new BatchGeocodeTask(params, url(), credentials).geocode();
	}

	@Override
	public List<LocatorGeocodeResult> find(LocatorFindParameters parameters) throws JsonParseException {
		return results(new FindLocationsTask(parameters.getParams(), url(), credentials));
	}

	@Override
	public List<LocatorGeocodeResult> find(LocatorSuggestionResult suggestion, int maxLocations,
			List<String> outFields, SpatialReference outSR) throws JsonParseException {
		// Text and magic key are both sent; the other find settings keep the defaults of
		// LocatorFindParameters.
		LocatorFindParameters parameters = new LocatorFindParameters(suggestion.getText());
		parameters.setMagicKey(suggestion.getMagicKey());
		parameters.setMaxLocations(maxLocations);
		parameters.setOutFields(outFields);
		parameters.setOutSR(outSR);
		return find(parameters);
	}

	@Override
	public List<LocatorGeocodeResult> geocode(LocatorGeocodeParameters parameters) throws JsonParseException {
		FindParameters params = new FindParameters();
		// A fresh map, so adding maxLocations never alters the caller's address fields.
		params.params = new LinkedHashMap<String, String>();
		if (parameters.getAddressFields() != null)
			params.params.putAll(parameters.getAddressFields());
		// maxLocations is put after the address fields, so it replaces an address field of the
		// same name. A value of 0 or less sends none and leaves the count to the service; for
		// example, 3 sends maxLocations=3.
		if (parameters.getMaxLocations() > 0)
			params.params.put("maxLocations", String.valueOf(parameters.getMaxLocations()));
		params.outFields = parameters.getOutFields();
		params.outSpatialReference = parameters.getOutSR();
		params.searchExtent = parameters.getSearchExtent();
		params.extentSpatialReference = parameters.getInSR();
		return results(new FindAddressCandidatesTask(params, url(), credentials));
	}

	@Override
	public List<LocatorGeocodeResult> geocode(Map<String, String> attributes, List<String> outFields)
			throws JsonParseException {
		// The cast picks the overload taking a SpatialReference for the null argument.
		return geocode(attributes, outFields, (SpatialReference) null);
	}

	@Override
	public List<LocatorGeocodeResult> geocode(Map<String, String> attributes, List<String> outFields,
			SpatialReference outSR) throws JsonParseException {
		LocatorGeocodeParameters parameters = new LocatorGeocodeParameters();
		parameters.setAddressFields(attributes);
		parameters.setOutFields(outFields);
		parameters.setOutSR(outSR);
		return geocode(parameters);
	}

	@Override
	public LocatorServiceInfo getInfo() throws JsonParseException {
		try {
			return LocatorServiceInfo.fromJson(JsonRequestHandler.sendRequest(url(), null,
					RequestConfig.create(url(), credentials)));
		} catch (JsonParseException e) {
			throw e;
		} catch (IOException e) {
			throw LocatorGeocodeResult.unchecked(e);
		}
	}

	/** The URL that a request goes to; without one, a request fails with IllegalStateException. */
	private String url() {
		// An empty string counts as missing, just as null does.
		if (url == null || url.isEmpty())
			throw new IllegalStateException("No geocode service URL (the system property " + URL_PROPERTY
					+ " gives the default one)");
		return url;
	}

	@Override
	public String getUrl() {
		// Gives the URL as stored, possibly null, without the check that url() makes.
		return url;
	}

	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point input, double maxDistance) {
		return reverseGeocode(input, maxDistance, null, null);
	}

	/**
	 * The service answers 400 when no address lies within the distance, which becomes a
	 * GeocodeException with the reason ADDRESS_NOT_FOUND.
	 */
	@Override
	public LocatorReverseGeocodeResult reverseGeocode(Point input, double maxDistance, SpatialReference inputSR,
			SpatialReference outputSR) {
		ReverseGeocodeParameters params = new ReverseGeocodeParameters();
		params.location = input;
		params.distance = maxDistance;
		params.locationSpatialReference = inputSR;
		params.outSpatialReference = outputSR;
		try {
			return new ReverseGeocodeTask(params, url(), credentials).reverseGeocode();
		} catch (EsriServiceException e) {
			// Any other service error is rethrown unchanged.
			if (e.getCode() != 400)
				throw e;
			GeocodeException notFound = new GeocodeException(Reason.ADDRESS_NOT_FOUND);
			// The service exception stays the cause, so its message and code can still be read.
			notFound.initCause(e);
			throw notFound;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<LocatorSuggestionResult> suggest(LocatorSuggestionParameters parameters) {
		return new SuggestTask(parameters, url(), credentials).suggest();
	}

	/** Runs a find or findAddressCandidates task, unchecked but for what Locator declares. */
	@SuppressWarnings("unchecked")
	private static List<LocatorGeocodeResult> results(ServiceTask task) throws JsonParseException {
		// The catches run from narrow to wide: JsonParseException and runtime exceptions pass
		// unchanged, and only other checked exceptions are wrapped.
		try {
			return (List<LocatorGeocodeResult>) task.execute();
		} catch (JsonParseException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw LocatorGeocodeResult.unchecked(e);
		}
	}
}
