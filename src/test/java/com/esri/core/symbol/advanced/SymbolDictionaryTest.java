/*
 * Checks searching the MIL2525C symbol dictionary by keywords, by filters and by both, and reading
 * a symbol's values, keywords and image. Each test opens the dictionary over a temporary folder
 * holding Mil2525C.dat, because the constructor looks for that file in the folder. A folder
 * without the file for the chosen type is refused with FileNotFoundException. Searches return
 * symbols in a fixed order, checked by name through names().
 */
package com.esri.core.symbol.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Searching the symbol dictionary by keywords and filters. */
@RunWith(RobolectricTestRunner.class)
public class SymbolDictionaryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SymbolDictionary dictionary;

	@Before
	public void openDictionary() throws Exception {
		// Only the file's presence is needed here; it is created empty.
		folder.newFile("Mil2525C.dat");
		dictionary = new SymbolDictionary(SymbolDictionary.DictionaryType.MIL2525C, folder.getRoot().getPath());
	}

	private static List<String> names(List symbols) {
		List<String> names = new ArrayList<String>();
		for (Object s : symbols)
			names.add(((SymbolProperties) s).getName());
		return names;
	}

	@Test
	public void findsSymbolsByKeywordAndFilter() {
		// Keyword matching ignores case, so "infantry" finds both Infantry symbols.
		assertEquals(Arrays.asList("Infantry F", "Infantry H"), names(dictionary.findSymbols(Arrays.asList("infantry"))));
		// A filter maps a filter name to the list of values it accepts.
		Map filters = Collections.singletonMap("Affiliation", Arrays.asList("Friend"));
		assertEquals(Arrays.asList("Infantry F", "Armour F"), names(dictionary.findSymbols(filters)));
		// Keywords and filters combine, so only symbols matching both come back; with no arguments
		// all five are returned.
		assertEquals(Arrays.asList("Armour F"), names(dictionary.findSymbols(Arrays.asList("Armour"), filters)));
		assertEquals(5, dictionary.findSymbols().size());

		// Filter names and their values keep their order.
		assertEquals(Arrays.asList("Category", "Affiliation"), new ArrayList(dictionary.getFilterNames()));
		assertEquals(Arrays.asList("Land Unit", "Air Track", "Installation"), dictionary.getFilters().get("Category"));
		assertTrue(dictionary.getKeywords().containsAll(Arrays.asList("Infantry", "Hostile", "Medical")));

		SymbolProperties hospital = (SymbolProperties) dictionary.findSymbols(Arrays.asList("hospital")).get(0);
		assertEquals("SNGPIXH---H----", hospital.getValues().get("SymbolID"));
		assertEquals(Arrays.asList("Hospital", "Installation", "Neutral", "Medical"), hospital.getKeywords());
		// getImage draws into the given bitmap and reports success; the hospital's middle pixel is
		// grey.
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		assertTrue(hospital.getImage(image));
		assertEquals(Color.GRAY, image.getPixel(4, 4));
	}

	@Test
	public void aQueryThatMatchesNothingGivesNull() {
		// A query with no match returns null rather than an empty list, whether keywords and
		// filters conflict or the keyword is unknown.
		assertNull(dictionary.findSymbols(Arrays.asList("Infantry"),
				Collections.singletonMap("Category", Arrays.asList("Air Track"))));
		assertNull(dictionary.findSymbols(Arrays.asList("submarine")));
	}

	@Test(expected = FileNotFoundException.class)
	public void aFolderWithoutTheDictionaryFileIsRefused() throws Exception {
		// Only Mil2525C.dat exists in the folder, so opening APP6B fails.
		new SymbolDictionary(SymbolDictionary.DictionaryType.APP6B, folder.getRoot().getPath());
	}
}
