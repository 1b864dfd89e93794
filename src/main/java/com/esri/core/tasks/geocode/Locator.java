package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;

/**
 * Represents a geocode task.
 */
public abstract class Locator {

	/**
	 * Fixed maximum distance used only by findAddress. It is passed unchanged to reverseGeocode,
	 * so its meaning depends on how the concrete locator reads maxDistance.
	 */
	private static final int TOLERANCE = 100;

	/**
	 * Package-private constructor: only classes in this package can extend Locator, so callers get
	 * instances from the static create methods, which return LocalLocator or OnlineLocator. The
	 * synchronous operations are abstract, and each async overload wraps one of them in a Callable
	 * on an executor.
	 */
	Locator() {
	}

	/**
	 * Creates a local locator (offline).
	 * 
	 * @param url
	 *            Location of the locator
	 * @return
	 */
	public static Locator createLocalLocator(String url) {
		return new LocalLocator(url);
	}

	/**
	 * Creates a local locator with the given settings.
	 * 
	 * @param url
	 *            Location of the locator
	 * @param settings
	 *            LocatorSettings
	 * @return
	 */
	public static Locator createLocalLocator(String url,
			LocatorSettings settings) {
		return new LocalLocator(url, settings);
	}

	/**
	 * Creates a online geocoding service.
	 * 
	 * @return
	 */
	public static Locator createOnlineLocator() {
		return new OnlineLocator();
	}

	/**
	 * Creates a online geocoding service from the given URL
	 * 
	 * @param url
	 *            REST Endpoint of the online geocoding service
	 * @return
	 */
	public static Locator createOnlineLocator(String url) {
		return new OnlineLocator(url);
	}

	/**
	 * Creates a online geocoding service from the given URL with the given
	 * credentials
	 * 
	 * @param url
	 *            REST Endpoint of the online geocoding service
	 * @param credentials
	 * @return
	 */
	public static Locator createOnlineLocator(String url,
			UserCredentials credentials) {
		return new OnlineLocator(url, credentials);
	}

	/**
	 * Asynchronously performs a reverse geocoding. An address is found from an
	 * input point and a given tolerance.
	 * 
	 * @param latitude
	 *            Latitude of target location
	 * @param longitude
	 *            Longitude of target location
	 * @param locator
	 *            Locator to be used. If null, then online service is used.
	 * @param callback
	 *            CallbackListener
	 * @return Future
	 */

	public static Future findAddress(final double latitude,
			final double longitude, final Locator locator,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		// The static helpers submit to TaskExecutors.sharedPool, while the instance async methods
		// use TaskExecutors.taskPool.
		return TaskExecutors.sharedPool.submit(new Callable<LocatorReverseGeocodeResult>() {
			public LocatorReverseGeocodeResult call() {
				LocatorReverseGeocodeResult result = null;
				// A null locator yields a new online locator on every call, and this task never
				// disposes it.
				Locator loc = locator != null ? locator
						: Locator.createOnlineLocator();
				try {
					SpatialReference sr = SpatialReference
							.create(SpatialReference.WKID_WGS84);
					// Point takes x then y, so the arguments are swapped relative to this method's
					// signature: findAddress(34.05, -118.25, ...) reverse geocodes Point(-118.25,
					// 34.05). The same WGS84 reference serves as both input and output spatial
					// reference.
					result = loc.reverseGeocode(new Point(longitude, latitude),
							TOLERANCE, sr, sr);
					// If the task is cancelled with interruption, e.g. Future.cancel(true), the
					// lookup still runs to completion but onCallback is skipped, and the result is
					// still returned. onError has no such guard, so a failure is reported even
					// after cancellation.
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(result);
						}
					}
				} catch (Exception e) {
					// Every exception from the locator, runtime ones included, ends here: it goes
					// to onError and result stays null. Nothing is rethrown, so Future.get()
					// yields null instead of throwing ExecutionException, and with no callback the
					// failure is lost.
					if (callback != null) {
						callback.onError(e);
					}

				}

				return result;
			}
		});

	}

	/**
	 * Asynchronously finds an address location from a given address.
	 * 
	 * @param singleLineAddress
	 *            Address as String
	 * @param locator
	 *            Locator to be used. If null, then online service is used.
	 * @param callback
	 *            CallbackListener
	 * @return Future
	 */

	public static Future findLocation(final String singleLineAddress,
			final Locator locator,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		return TaskExecutors.sharedPool.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> results = null;
				// As in findAddress, a null locator means a new online locator that is never
				// disposed here.
				Locator loc = locator != null ? locator
						: Locator.createOnlineLocator();
				try {
					// Only the text is set, so maxLocations keeps its default of 10, and the
					// output is forced to WGS84 below.
					LocatorFindParameters params = new LocatorFindParameters(
							singleLineAddress);
					params.setOutSR(SpatialReference
							.create(SpatialReference.WKID_WGS84));
					results = loc.find(params);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(results);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}

				return results;
			}
		});

	}

	/**
	 * Performs an batch geocoding operation
	 */
	public abstract BatchGeocodeResult batchGeocode(List list,
			SpatialReference outSR) throws JsonParseException;

	/**
	 * Asynchronously performs an batch geocoding operation.
	 * 
	 * @param list
	 *            List of Attribute.
	 * @param outSR
	 *            Output SpatialReference
	 * @param callback
	 *            Callback to be notified
	 * @return Future to manage task.
	 */

	public Future batchGeocode(final List list,
			final SpatialReference outSR,
			final CallbackListener<BatchGeocodeResult> callback) {
		// The instance async wrappers all follow this shape. Each calls the synchronous overload
		// on taskPool and reports its value through onCallback unless the worker thread has been
		// interrupted. Any exception goes to onError, and the Future returns the value, or null on
		// failure.
		return TaskExecutors.taskPool.submit(new Callable<BatchGeocodeResult>() {
			public BatchGeocodeResult call() {
				BatchGeocodeResult result = null;
				try {
					// Locator.this selects the abstract two-argument overload implemented by the
					// subclass, not this async method.
					result = Locator.this.batchGeocode(list, outSR);
					if(!Thread.currentThread().isInterrupted()){
					if (callback != null) {
						callback.onCallback(result);
					}}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}
				}

				return result;
			}
		});

	}

	/**
	 * Disposes of the locator.
	 */

	public void dispose() {
		//default implementation does nothing

	}

	/**
	 * Performs a find operation.
	 * 
	 * @param parameters
	 *            Find parameters.
	 * @return List of found locations.
	 * @throws JsonParseException
	 */

	public abstract List<LocatorGeocodeResult> find(
			LocatorFindParameters parameters) throws JsonParseException;

	/**
	 * Performs a find operation on a suggested location. The LocatorSuggestion
	 * objects is returned by the suggest methods. If successful, a list of
	 * locations are returned.
	 * 
	 * @param suggestion
	 *            Suggestion
	 * @param maxLocations
	 *            Maximum number of locations to find.
	 * @param outFields
	 *            Attribute fields to retrieve.
	 * @param outSR
	 *            Output SpatialReference
	 * @return List of found locations.
	 * @throws JsonParseException
	 */

	public abstract List<LocatorGeocodeResult> find(
			LocatorSuggestionResult suggestion, int maxLocations,
			List<String> outFields, SpatialReference outSR)
			throws JsonParseException;

	/**
	 * Asynchronously performs a find operation with find parameters.
	 * 
	 * @param parameters
	 *            Find parameters.
	 * @param callback
	 *            Callback to be notified.
	 * @return Future to manage task.
	 */

	public Future find(final LocatorFindParameters parameters,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {

		return TaskExecutors.taskPool.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> results = null;
				try {
					results = Locator.this.find(parameters);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(results);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}

				}

				return results;
			}
		});
	}

	/**
	 * Asynchronously performs a find operation with LocatorSuggestion , maximum
	 * number of location to find, the attribute fields to retrieve and output
	 * SpatialReference.
	 * 
	 * @param suggestion
	 *            LocatorSuggestion
	 * @param maxLocations
	 *            Maximum number of locations to find.
	 * @param outFields
	 *            Attribute fields to retrieve.
	 * @param outSR
	 *            Output SpatialReference
	 * @param callback
	 *            The callback implementation to be notified.
	 * @return Future to manage task.
	 */

	public Future find(final LocatorSuggestionResult suggestion,
			final int maxLocations, final List<String> outFields,
			final SpatialReference outSR,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		return TaskExecutors.taskPool.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> results = null;
				try {
					results = Locator.this.find(suggestion, maxLocations,
							outFields, outSR);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(results);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}

				}

				return results;
			}
		});
	}

	/**
	 * Geocodes a location using geocode parameters.
	 * 
	 * @param parameters
	 *            Geocode parameters
	 * @return List of geocode locations.
	 * @throws JsonParseException
	 */

	public abstract List<LocatorGeocodeResult> geocode(
			LocatorGeocodeParameters parameters) throws JsonParseException;

	/**
	 * Geocodes a location using attribute field and attribute fields to be
	 * retrieved.
	 * 
	 * @param attributes
	 *            Attribute parameter.
	 * @param outFields
	 *            Attribute fields to retrieve.
	 * @return List of geocode locations.
	 * @throws JsonParseException
	 */

	public abstract List<LocatorGeocodeResult> geocode(
			Map<String, String> attributes, List<String> outFields)
			throws JsonParseException;

	/**
	 * Geocodes a location using attribute field and attribute fields to be
	 * retrieved and output SpatialReference.
	 * 
	 * @param attributes
	 *            Attribute parameter.
	 * @param outFields
	 *            Attribute fields to retrieve.
	 * @param outSR
	 *            Output SpatialReference
	 * @return List of geocode locations.
	 * @throws JsonParseException
	 */

	public abstract List<LocatorGeocodeResult> geocode(
			Map<String, String> attributes, List<String> outFields,
			SpatialReference outSR) throws JsonParseException;

	/**
	 * Asynchronously geocodes a location using geocode parameters.
	 * 
	 * 
	 * @param parameters
	 *            Geocode parameters
	 * @param callback
	 *            Callback to notify.
	 * @return Future to manage task.
	 */
	public Future geocode(final LocatorGeocodeParameters parameters,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		return TaskExecutors.taskPool.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> results = null;
				try {
					results = Locator.this.geocode(parameters);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(results);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}

				}

				return results;
			}
		});

	}

	/**
	 * Asynchronously geocodes a location using attribute fields and attribute
	 * fields to be retrieved and output SpatialReference.
	 * 
	 * 
	 * @param attributes
	 *            Attribute parameters.
	 * @param outFields
	 *            Attribute fields to retrieve.
	 * @param outSR
	 *            Output SpatialReference
	 * @param callback
	 *            Callback to notify.
	 * @return Future to manage task.
	 */
	public Future geocode(final Map<String, String> attributes,
			final List<String> outFields, final SpatialReference outSR,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		return TaskExecutors.taskPool.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> results = null;
				try {
					results = Locator.this.geocode(attributes, outFields,
							outSR);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(results);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}

				}

				return results;
			}
		});

	}

	/**
	 * Asynchronously geocodes a location using attribute fields and attribute
	 * fields to be retrieved
	 * 
	 * @param attributes
	 *            Attribute parameters.
	 * @param outFields
	 *            Attribute fields to retrieve.
	 * @param callback
	 *            Callback to notify.
	 * @return Future to manage task.
	 */

	public Future geocode(final Map<String, String> attributes,
			final List<String> outFields,
			final CallbackListener<List<LocatorGeocodeResult>> callback) {
		return TaskExecutors.taskPool.submit(new Callable<List<LocatorGeocodeResult>>() {
			public List<LocatorGeocodeResult> call() {
				List<LocatorGeocodeResult> result = null;
				try {
					result = Locator.this.geocode(attributes, outFields);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(result);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}

				}

				return result;
			}
		});
	}

	/**
	 * @return Information about the locator service.
	 * @throws JsonParseException
	 */

	public abstract LocatorServiceInfo getInfo() throws JsonParseException;

	/**
	 * @return URL to the locator end point.
	 */
	public abstract String getUrl();

	/**
	 * Performs reverse geocoding to find an address element (postal, street,
	 * etc.) within a reasonable distance of the input location. This location
	 * can be a point on a street, a parcel polygon, or a building polygon.
	 * Returns an address object that contains elements of the address for the
	 * input point. Also returns longitude-latitude coordinates of the output
	 * location.
	 * 
	 * @param input
	 *            Location to to reverse geocode.
	 * @param maxDistance
	 *            Maximum distance that address can be from input.
	 * @return An address element found close to the input point.
	 */

	public abstract LocatorReverseGeocodeResult reverseGeocode(Point input,
			double maxDistance);

	/**
	 * Performs reverse geocoding to find an address element (postal, street,
	 * etc.) within a reasonable distance of the input location. This location
	 * can be a point on a street, a parcel polygon, or a building polygon.
	 * Returns an address object that contains elements of the address for the
	 * input point. Also returns longitude-latitude coordinates of the output
	 * location.
	 * 
	 * @param input
	 *            Location to to reverse geocode.
	 * @param maxDistance
	 *            Maximum distance that address can be from input.
	 * @param inputSR
	 *            Input SpatialReference.
	 * @param outputSR
	 *            Output SpatialReference.
	 * @return An address element found close to the input point.
	 */

	public abstract LocatorReverseGeocodeResult reverseGeocode(Point input,
			double maxDistance, SpatialReference inputSR,
			SpatialReference outputSR);

	/**
	 * Asynchronously performs reverse geocoding to find an address element
	 * (postal, street, etc.) within a reasonable distance of the input
	 * location. This location can be a point on a street, a parcel polygon, or
	 * a building polygon. Returns an address object that contains elements of
	 * the address for the input point. Also returns longitude-latitude
	 * coordinates of the output location.
	 * 
	 * @param point
	 *            Location to to reverse geocode.
	 * @param maxDistance
	 *            Maximum distance that address can be from input.
	 * @param inSR
	 *            Input SpatialReference.
	 * @param outSR
	 *            Output SpatialReference.
	 * @param callback
	 *            Callback to notify.
	 * @return Future to manage task.
	 */

	public Future reverseGeocode(final Point point,
			final double maxDistance, final SpatialReference inSR,
			final SpatialReference outSR,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		return TaskExecutors.taskPool.submit(new Callable<LocatorReverseGeocodeResult>() {
			public LocatorReverseGeocodeResult call() {
				LocatorReverseGeocodeResult result = null;
				try {
					result = Locator.this.reverseGeocode(point, maxDistance,
							inSR, outSR);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(result);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}

				}

				return result;
			}
		});

	}

	/**
	 * Asynchronously performs reverse geocoding to find an address element
	 * (postal, street, etc.) within a reasonable distance of the input
	 * location. This location can be a point on a street, a parcel polygon, or
	 * a building polygon. Returns an address object that contains elements of
	 * the address for the input point. Also returns longitude-latitude
	 * coordinates of the output location.
	 * 
	 * @param point
	 *            Location to to reverse geocode.
	 * @param maxDistance
	 *            Maximum distance that address can be from input.
	 * @param callback
	 *            Callback to notify.
	 * @return Future to manage task.
	 */

	public Future reverseGeocode(final Point point,
			final double maxDistance,
			final CallbackListener<LocatorReverseGeocodeResult> callback) {
		return TaskExecutors.taskPool.submit(new Callable<LocatorReverseGeocodeResult>() {
			public LocatorReverseGeocodeResult call() {
				LocatorReverseGeocodeResult result = null;
				try {
					result = Locator.this.reverseGeocode(point, maxDistance);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(result);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}

				}

				return result;
			}
		});

	}

	/**
	 * Performs a suggest operation using LocatorSuggestionParameters.
	 * <p>
	 * Suggest operation returns a list of valid addresses or points of
	 * interests. Suggestions are usually used to perform auto-complete and also
	 * to provide suggestions to find a specific address.
	 * 
	 * @param parameters
	 *            Suggest parameters
	 * @return A list of LocatorSuggestionResult objects is returned. An object
	 *         of this class is then used to find a location.
	 */

	public abstract List<LocatorSuggestionResult> suggest(
			LocatorSuggestionParameters parameters);

	/**
	 * Asynchronously performs a suggest operation using
	 * LocatorSuggestionParameters.
	 * <p>
	 * Suggest operation returns a list of valid addresses or points of
	 * interests. Suggestions are usually used to perform auto-complete and also
	 * to provide suggestions to find a specific address.
	 * 
	 * @param parameters
	 *            Suggest parameters
	 * @param callback
	 *            Callback to notify.
	 * @return Future to manage task.
	 */

	public Future suggest(
			final LocatorSuggestionParameters parameters,
			final CallbackListener<List<LocatorSuggestionResult>> callback) {
		return TaskExecutors.taskPool.submit(new Callable<List<LocatorSuggestionResult>>() {
			public List<LocatorSuggestionResult> call() {
				List<LocatorSuggestionResult> results = null;
				try {
					results = Locator.this.suggest(parameters);
					if (!Thread.currentThread().isInterrupted()) {
						if (callback != null) {
							callback.onCallback(results);
						}
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					}

				}

				return results;
			}
		});

	}
}
