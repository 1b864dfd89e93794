package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.RuntimeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>SymbolDictionary</code> class is a handler mechanism of symbol
 * dictionaries, including APP-6 and Mil-2525C. It provides you a means to
 * search a dictionary and finds symbols based on a set of keywords or filters.
 * The path to the folder containing the dictionary can be also provided.
 * 
 */
public class SymbolDictionary {
	/**
	 * This is a fixed path. Unlike MessageProcessor's default, it does not depend on the storage
	 * state.
	 */
	private static final String DEFAULT_FOLDER = "/sdcard/ArcGIS/SymbolDictionary/";

	/**
	 * For internal use.
	 */
	private ArrayList cachedFilters = null;

	/**
	 * For internal use.
	 */
	private LinkedHashMap filterNames = null;

	/**
	 * A value of 0 means no native dictionary. This is a copy of impl's handle, and impl releases
	 * it when finalized.
	 */
	private long nativeHandle = 0;

	private SymbolDictionaryImpl impl;

	private DictionaryType dictionaryType;

	static {
		RuntimeHelper.initialize();
	}

	/**
	 * Creates a SymbolDictionary from the type specified. It searches for a
	 * dictionary in "/sdcard/ArcGIS/SymbolDictionary/" folder. The initialized
	 * SymbolDictionary will contain all symbols of the specified dictionary
	 * type.
	 * 
	 * @param type
	 *            dictionary type
	 * @throws FileNotFoundException
	 *             exception if the symbol dictionary is not found in the
	 *             specified path.
	 */
	public SymbolDictionary(DictionaryType type) throws FileNotFoundException {
		this(type, DEFAULT_FOLDER);
	}

	/**
	 * Creates a SymbolDictionary from the type and the path specified. The
	 * initialized SymbolDictionary will contain all symbols of the specified
	 * dictionary type.
	 * 
	 * 
	 * @param symbolDictionaryType
	 *            dictionary type
	 * @param path
	 *            path to the folder containing the selected dictionary
	 * 
	 * @throws FileNotFoundException
	 *             exception if the symbol dictionary is not found in the
	 *             specified path.
	 */
	public SymbolDictionary(DictionaryType symbolDictionaryType, String path)
			throws FileNotFoundException {

		// A null or blank path is rejected before any file or native access.
		if (path == null || path.trim().equals("")) {
			throw new FileNotFoundException(
					"A complete path to the dictionary file must be provided.");
		}

		dictionaryType = symbolDictionaryType;

		// The file name comes from the type's display name, e.g. MIL2525C looks for "Mil2525C.dat"
		// inside path.
		File dictionaryPath = new File(path, dictionaryType.toString() + ".dat");
		if (!dictionaryPath.exists()) {
			throw new FileNotFoundException(
					"The dictionary could not be found at the location provided: "
							+ path);
		}

		// The native dictionary is created only after the file is known to exist. A constructor
		// that throws leaves no handle to release.
		impl = new SymbolDictionaryImpl(symbolDictionaryType, path);
		nativeHandle = impl.nativeHandle;
	}

	/**
	 * Only the key set is used. LinkedHashMap keeps the native order, and the values stay null.
	 */
	private void loadFilterNames() {
		if (nativeHandle != 0) {
			filterNames = new LinkedHashMap();
			String[] names = nativeGetFilterNames(nativeHandle);
			if (names != null) {
				for (String key : names) {
					filterNames.put(key, null);
				}
			}
		}
	}

	private static native String[] nativeGetFilterNames(long handle);

	private static native String[] nativeGetFilterValues(long handle,
			String filterName);

	private static native String[] nativeGetKeywords(long handle);

	private static native String nativeGetSymbolKeywords(String dictionaryType,
			String symbolName);

	private static native String[] nativeGetSymbolNames(long handle,
			String[] keywords, String[] filterNames, String[] filterValues);

	private static native String[][] nativeGetSymbolValues(
			String dictionaryType, String symbolName);

	/**
	 * Finds all symbols in the dictionary.
	 * 
	 * @return List of {@link SymbolProperties} or null if no symbol is found
	 */
	public List findSymbols() {
		// With both arguments null, the query carries empty keyword and filter arrays. No match
		// returns null, not an empty list.
		return findSymbols(null, null);
	}

	/**
	 * Finds symbols that match input keywords.
	 * 
	 * @param keywords
	 *            list of keyword strings.
	 * 
	 * @return List of {@link SymbolProperties} object, or <code>null</code> if
	 *         no symbols matche.
	 */
	public List findSymbols(List keywords) {
		return findSymbols(keywords, null);
	}

	/**
	 * Finds symbols that match a combination of keywords and filters.
	 * 
	 * @param keywords
	 *            list <String> of keyword strings.
	 * 
	 * @param filters
	 *            map of filter names to lists of values to match for each
	 *            filter.
	 * 
	 * @return List of {@link SymbolProperties} object, or <code>null</code> if
	 *         no symbols matched
	 * 
	 */
	public List findSymbols(List keywords, Map filters) {
		return impl.findSymbols(keywords, filters);
	}

	/**
	 * Finds symbols that match a combination of keywords and filters.
	 * 
	 * @param filters
	 *            map of filter names to lists of values to match for each
	 *            filter.
	 * 
	 * @return List of {@link SymbolProperties} object, or <code>null</code> if
	 *         no symbols matched
	 */
	public List findSymbols(Map filters) {
		return findSymbols(null, filters);
	}

	/**
	 * @deprecated
	 * @return set of strings
	 */
	@Deprecated
	public Set getFilterNames() {
		// Returns null when there is no native handle. The names are loaded once, and the returned
		// set is the live key set of the cache.
		Set names = null;
		if (nativeHandle != 0) {
			if (filterNames == null) {
				loadFilterNames();
			}
			names = filterNames.keySet();
		}

		return names;
	}

	/**
	 * Gets the filters map found in metadata of the dictionary.
	 * 
	 * @return Map of filter names to the lists of values for each filter.
	 */

	public Map getFilters() {
		// Returns impl's own map, so any change by the caller alters the data later seen by every
		// caller.
		return impl.getFilters();
	}

	/**
	 * Gets the keywords found in metadata of the dictionary.
	 * 
	 * @return List of Strings containing keywords for the dictionary.
	 */

	public List getKeywords() {
		return impl.getKeywords();
	}

	/**
	 * Gets a Bitmap including properties of the specified symbol. This method
	 * may take some time to compute, callers are advised to use it always in a
	 * background thread.
	 * 
	 * @param symbolName
	 *            A String symbol name to get the image for.
	 * @param bitmap
	 *            A Bitmap to store the symbol pixel data.
	 * @return Will return true if a symbol image could be retrieved. False
	 *         otherwise.
	 */
	public boolean getSymbolImage(String symbolName, Bitmap bitmap) {
		boolean result = false;
		// A null symbolName returns false without logging. Only native failures are logged.
		if (impl != null && symbolName != null) {
			result = impl.getSymbolImage(symbolName, bitmap);
			if (!result) {
				Log.w("SymbolDictionary", String.format(
						"The image for the symbol %1$s could not be retrieved.",
						symbolName));
			}
		}
		return result;
	}

	/**
	 * Represents a symbol dictionary type.
	 * 
	 *
	 */
	public enum DictionaryType {

		/**
		 * Military symbols represented in the Mil-2525C guide.
		 */

		MIL2525C("Mil2525C"),

		/**
		 * Military symbols represented in the APP6B guide.
		 */

		APP6B("App6B");

		String displayName;

		DictionaryType(String displayName) {
			this.displayName = displayName;
		}

		@Override
		public String toString() {
			// The display name selects the ".dat" file and is passed to every native call, so changing
			// it changes which dictionary is used.
			return displayName;
		}

	}
}
