/*
 * Wraps a native offline locator that is opened from a file path and identified by a handle held
 * in mNativePtr. Each constructor creates the handle, every query passes it to a native method,
 * and dispose releases it and sets it back to 0. The find and geocode overloads all end up in
 * nativeGeocode, which turns the Java inputs into string arrays and shape bytes, calls the native
 * geocode and wraps the results in a list. getInfo rebuilds field metadata from flat string
 * arrays. Batch geocoding and suggestions always throw GeocodeException.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.f;
import com.esri.core.map.CallbackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Future;

class LocalLocator extends Locator {
	// constants
	
	private static final String TRUE = "true",
								REVERSE_ERROR = "Unable to find address for the specified location.",
								BATCH_GEOCODING_NOT_SUPPORTED = "Batch geocoding not supported for offline locators.",
								SUGGESTIONS_NOT_SUPPORTED = "Suggestions are not supported for offline locators.";
	
	/**
	 * Runs once when the class is loaded, so this initialize call happens before any constructor
	 * reaches a native method.
	 */
	static
	{
		f.a().initialize();
	}	

	/**
	 * Native handle that every native call receives. It is 0 before construction finishes and
	 * after dispose.
	 */
	private long mNativePtr = 0;
	/**
	 * The locator file path, which getUrl returns.
	 */
	private String mFilePath = null;
	/**
	 * Fixed result cap used only by geocode(LocatorGeocodeParameters). find passes the caller's
	 * own maximum instead.
	 */
	private static final int	MAX_LOCATIONS = 10;

	public LocalLocator(String locatorFilePath, LocatorSettings settings) {
		// settings must be non-null, since each of its values is read here. hasSettings is true,
		// so the native side is given these caller values.
		mNativePtr = createNativeLocator(locatorFilePath, true, settings.getCacheRelations(),
						settings.getExcludeRedundantRelations(), settings.getPreloadDictionaries(),
						settings.getMemoryLimit());
		mFilePath = locatorFilePath;
	}
	
	public LocalLocator(String locatorFilePath) {
		// hasSettings is false here, so the following flags and the 200 limit are fixed defaults
		// rather than caller settings.
		mNativePtr = createNativeLocator(locatorFilePath, false, false, true, false, 200);
		mFilePath = locatorFilePath;
	}
	
	private native long createNativeLocator(String locatorFilePath, boolean hasSettings,
			boolean cacheRelations, boolean excludeRedundantRelations,
			boolean preloadDictionaries, long memoryLimit);
	private native LocatorGeocodeResult[] geocode(long nativePtr, boolean singleLine,
			String[] addressFieldPairs, boolean useAllInputFields,
			boolean returnRDTranslogInFO, String[] outFields,
			byte[] geometryBuffer, String srWkid, int maxLocations);

	private native LocatorReverseGeocodeResult reverseGeocode(long nativePtr, double x,
			double y, double tolerance, String srWkid);
	private native String[] getCandidateFields(long nativePtr);
	private native String[] getAddressFields(long nativePtr);
	private native String[] getIntersectionCanditateFields(long nativePtr);
	private native String[] getSingleLineAddressField(long nativePtr);
	private native String getSpatialReference(long nativePtr);
	private native String getServiceDescription(long nativePtr);
	private native void dispose(long nativePtr);

	/**
	 * Shared by find and geocode. A single array entry means single-line input, so find's one text
	 * string gives singleLine true. geocode always passes key/value pairs, so a one-entry map
	 * yields 2 strings and singleLine false.
	 */
	private List nativeGeocode(String[] addressFieldPairs, List outFields,
			Geometry bbox, SpatialReference bboxSR, SpatialReference outSR,
			int maxLocations) {
		String[] nativeOutFields = null;
		if (outFields == null)
		{
			nativeOutFields = new String[0]; // return all fields.
		}
		else
		{
			nativeOutFields = new String[outFields.size()];	// return selected fields.
		}
		// Each element is cast to String, so a list holding anything else throws
		// ClassCastException here.
		if (outFields != null)
		{
			for (int i = 0; i < nativeOutFields.length; i++)
			{
				nativeOutFields[i] = (String) outFields.get(i);
			}
		}
        
        Geometry extent = checkAndProject(bbox, bboxSR, outSR);
        // The search extent, already projected into outSR, is handed over as Esri shape bytes. A
        // null extent is sent as null.
        byte[] extentShape = extent == null ? null :  GeometryEngine.geometryToEsriShape(extent);        
		
		String outSRWkt = null;
		if (outSR != null) {
			outSRWkt = outSR.getText();
		}
		// useAllInputFields is always set to true
		boolean singleLine = addressFieldPairs.length == 1;
		LocatorGeocodeResult[] nativeResult = geocode(mNativePtr, singleLine,
				addressFieldPairs, true, false, nativeOutFields,
				extentShape, outSRWkt, maxLocations);
		// A null native result becomes an empty list. The non-null case is copied into an
		// ArrayList because Arrays.asList alone would be fixed-size.
		if (nativeResult == null)
		{
			return new ArrayList();
		}
		else
		{
			return new ArrayList(Arrays.asList(nativeResult));
		}
	}
	
	/**
	 * Returns the geometry unchanged when it or either reference is null, so an extent with no
	 * inSR is sent as given.
	 */
	private static Geometry checkAndProject(Geometry geometry, SpatialReference inSR, SpatialReference outSR) {
		Geometry result = geometry;
		if (geometry == null || inSR == null || outSR == null)
		{
			return result;
		}
		
		// Projection happens only when the two spatial references differ.
		if (!inSR.equals(outSR))
		{
			result = GeometryEngine.project(geometry, inSR, outSR);
		}
		
		return result;
	}

	/**
	 * Always throws, whatever the arguments.
	 */
	public BatchGeocodeResult batchGeocode(List batch, SpatialReference outSR) {
		throw new GeocodeException(BATCH_GEOCODING_NOT_SUPPORTED);
	}

	/**
	 * After this the handle is 0, so a second call passes 0 to the native dispose. That happens
	 * when finalize runs after an explicit dispose.
	 */
	public void dispose() {
		dispose(mNativePtr);
		mNativePtr = 0;
	}

	/**
	 * Releases the native handle during garbage collection if dispose was never called.
	 */
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	public List find(LocatorFindParameters findParams) {
		String text = findParams.getText();
		
		// Null or empty text is rejected before any native call.
		if (text == null || text.isEmpty())
			throw new GeocodeException(Reason.REQUIRED_FIELD_MISSING);
		
		return nativeGeocode(new String[] {text}, findParams.getOutFields(),
							findParams.getSearchExtent(), findParams.getInSR(),
							findParams.getOutSR(), findParams.getMaxLocations());
	}

	/**
	 * Both suggestion-based find overloads always throw.
	 */
	public List find(LocatorSuggestionResult suggestion, int maxLocations,
			List outFields, SpatialReference outSR) {
		throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
	}

	public Future find(LocatorSuggestionResult suggestion, int maxLocations,
			List outFields, SpatialReference outSR,
			CallbackListener callback) {
		throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
	}
	
	public List geocode(LocatorGeocodeParameters params) {
		Map fields = params.getAddressFields();
		if (fields == null || fields.isEmpty())
			throw new GeocodeException(Reason.REQUIRED_FIELD_MISSING);
		
		// flattened as key, value, key, value, ...
		String[] nativeFieldPairs = new String[fields.size() * 2];
		// i advances by two per entry, so a three-entry map fills slots 0 to 5 as key, value
		// pairs. Keys and values are cast to String.
		int i = 0;
		for (Iterator iterator = fields.entrySet().iterator(); iterator.hasNext();) {
		    Entry e = (Entry) iterator.next();
		    nativeFieldPairs[i++] = (String) e.getKey();
		    nativeFieldPairs[i++] = (String) e.getValue();
		}		
		
		return nativeGeocode(nativeFieldPairs, params.getOutFields(),
				params.getSearchExtent(), params.getInSR(),
				params.getOutSR(), MAX_LOCATIONS);	
	}

	/**
	 * Geocodes with no output spatial reference, through the three-argument overload.
	 */
	public List geocode(Map attributes, List outFields) {
		return geocode(attributes, outFields, (SpatialReference) null);
	}

	/**
	 * Builds parameters with no search extent or inSR, so nativeGeocode skips the extent entirely.
	 */
	public List geocode(Map attributes, List outFields, SpatialReference outSR) {
		LocatorGeocodeParameters params = new LocatorGeocodeParameters();
		params.setAddressFields(attributes);
		params.setOutFields(outFields);
		params.setOutSR(outSR);
		return geocode(params);
	}

	/**
	 * The three field lists are parsed the same way. An array that is null or whose length is not
	 * a multiple of 4 leaves that list empty. For example, 8 entries give two LocatorFieldInfo
	 * objects.
	 */
	public LocatorServiceInfo getInfo() {
		LocatorServiceInfo result = new LocatorServiceInfo();
		
		// each field comes as four entries: name, alias, type, required
		String[] fieldInfoArray = getCandidateFields( mNativePtr );
		List<LocatorFieldInfo> infoList = new ArrayList<LocatorFieldInfo>();
		if(fieldInfoArray != null && fieldInfoArray.length % 4 == 0)
		{
			for (int i = 0; i < fieldInfoArray.length; i+=4)
			{
				LocatorFieldInfo info = new LocatorFieldInfo();
				info.setName(fieldInfoArray[i]);
				info.setAlias(fieldInfoArray[i+1]);
				info.setType(fieldInfoArray[i+2]);
				// Required is true only for the exact string held in TRUE. Any other value,
				// including different case, gives false.
				info.setRequired(fieldInfoArray[i+3].equals(TRUE));
				infoList.add(info);
			}
		}
		result.setCandidateFields(infoList);
		
		infoList = new ArrayList<LocatorFieldInfo>();
		fieldInfoArray = getAddressFields( mNativePtr );
		if(fieldInfoArray != null && fieldInfoArray.length % 4 == 0)
		{
			for (int i = 0; i < fieldInfoArray.length; i+=4)
			{
				LocatorFieldInfo info = new LocatorFieldInfo();
				info.setName(fieldInfoArray[i]);
				info.setAlias(fieldInfoArray[i+1]);
				info.setType(fieldInfoArray[i+2]);
				info.setRequired(fieldInfoArray[i+3].equals(TRUE));
				infoList.add(info);
			}
		}
		result.setAddressFields(infoList);

		infoList = new ArrayList<LocatorFieldInfo>();
		fieldInfoArray = getIntersectionCanditateFields( mNativePtr );
		if(fieldInfoArray != null && fieldInfoArray.length % 4 == 0)
		{
			for (int i = 0; i < fieldInfoArray.length; i+=4)
			{
				LocatorFieldInfo info = new LocatorFieldInfo();
				info.setName(fieldInfoArray[i]);
				info.setAlias(fieldInfoArray[i+1]);
				info.setType(fieldInfoArray[i+2]);
				info.setRequired(fieldInfoArray[i+3].equals(TRUE));
				infoList.add(info);
			}
		}
		result.setIntersectionCandidateFields(infoList);
		
		fieldInfoArray = getSingleLineAddressField( mNativePtr );
		// Only the first four entries are used. If they are absent, the single-line field is left
		// unset rather than set to null.
		if(fieldInfoArray != null && fieldInfoArray.length > 0 && fieldInfoArray.length % 4 == 0)
		{
			LocatorFieldInfo info = new LocatorFieldInfo();
			info.setName(fieldInfoArray[0]);
			info.setAlias(fieldInfoArray[1]);
			info.setType(fieldInfoArray[2]);
			info.setRequired(fieldInfoArray[3].equals(TRUE));
			result.setSingleLineAddressField(info);
		}

		// The native call returns the reference as text, which SpatialReference.create turns back
		// into an object.
		result.setSpatialReference(SpatialReference.create( getSpatialReference(mNativePtr) ));
		
		result.setServiceDescription( getServiceDescription( mNativePtr ) );
		return result;	
	}

	/**
	 * Returns the local file path given to the constructor, not a web address.
	 */
	public String getUrl() {
		return mFilePath;
	}

	public LocatorReverseGeocodeResult reverseGeocode(Point location,
			double maxDistance) {
		// With both references null, the point is not projected and no output reference is
		// requested.
		return reverseGeocode(location, maxDistance, null, null);
	}

	public LocatorReverseGeocodeResult reverseGeocode(Point location,
			double maxDistance, SpatialReference inSR, SpatialReference outSR) {
		Point point = location;

		if (inSR != null && outSR != null)
		{
			// The point is projected only when both references are given and they differ.
			if (!inSR.equals(outSR))
			{
				point = (Point) GeometryEngine.project(location, inSR, outSR);
			}
		}
		
		// maxDistance goes to the native call as the search tolerance. The result is requested in
		// outSR, or with no reference when outSR is null.
		LocatorReverseGeocodeResult result = reverseGeocode(mNativePtr, point.getX(), point.getY(),
				maxDistance, outSR == null ? null : outSR.getText());
		
		// A null native result means no address was found, and it is reported as an exception
		// instead of being returned.
		if (result == null)
			throw new GeocodeException(REVERSE_ERROR);
		
		return result;
	}

	/**
	 * Both suggest overloads always throw.
	 */
	public List suggest(LocatorSuggestionParameters suggestParams) {
		throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
	}

	public Future suggest(LocatorSuggestionParameters suggestParams,
			CallbackListener callback) {
		throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
	}
}
