/*
 * Signs in to the portal's sharing API through generateToken and drives the Catalog classes with
 * the resulting token. It covers a user's groups, a group's items paged through ResultCursor, and
 * a group's owner, admins, members and thumbnails. A hand-built ResultCursor, once with a type
 * Filter and once with a failing next-page URL, shows that a cursor hands out exactly the items it
 * could load. A Catalog with no token is refused.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.catalog.Catalog;
import com.esri.core.internal.catalog.CatalogException;
import com.esri.core.internal.catalog.Filter;
import com.esri.core.internal.catalog.Group;
import com.esri.core.internal.catalog.Item;
import com.esri.core.internal.catalog.ResultCursor;
import com.esri.core.internal.catalog.User;
import com.esri.core.internal.io.handler.EsriRequestBase;
import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;

import server.StandInServer;

/** The catalog (the older sharing API) and its paged result cursor. */
public class CatalogTest {

	/**
	 * Compared against the first four bytes of each thumbnail, so only the image's leading
	 * signature is checked.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	private static Catalog signIn(String user, String password) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", user);
		params.put("password", password);
		// The token is requested with client requestip, and the Catalog is then built from the
		// portal URL and the returned access token.
		params.put("client", "requestip");
		String token = EsriRequestBase.requestToken(PortalTest.url() + "/sharing/rest/generateToken", params)
				.getAccessToken();
		return new Catalog(PortalTest.url(), token);
	}

	private static Group group(User user, String id) {
		// Walks the user's raw group list and fails the test with an AssertionError when no group
		// has the id.
		for (Object group : user.getGroups())
			if (((Group) group).getId().equals(id))
				return (Group) group;
		throw new AssertionError(user.getUserName() + " is not in " + id);
	}

	@Test
	public void aGroupsItemsArePagedThroughTheCursor() throws Exception {
		User surveyor = signIn("surveyor", "plots-2016").getUser("surveyor");
		assertEquals("J. Audu", surveyor.getFullName());
		Group parcelMaps = group(surveyor, "parcel-maps");
		assertTrue(parcelMaps.isPublic());
		assertEquals(Arrays.asList("cadastre", "parcels"), parcelMaps.getTags());

		ResultCursor cursor = parcelMaps.getItems(null);
		// getCount is the total the server reports, while available is how many items are loaded:
		// one page of 10 before any reading.
		assertEquals(12, cursor.getCount());
		assertEquals(10, cursor.available());
		List<String> titles = new ArrayList<String>();
		while (cursor.hasMoreElements())
			titles.add(((Item) cursor.nextElement()).getTitle());
		assertEquals(12, titles.size());
		// Reading to the end loaded the second page, so all 12 are now held.
		assertEquals(12, cursor.available());
		assertEquals("Land parcels", titles.get(0));
		assertEquals("Cadastral sheet 11", titles.get(11));
		// seek(0) rewinds, so the next nextElement returns the first item again.
		cursor.seek(0);
		Item map = (Item) cursor.nextElement();
		assertEquals(Item.ItemType.WEB_MAP, map.getType());
		// The upload time is compared as milliseconds.
		assertEquals(1454284800000L, map.getUploaded().getTime());
		assertEquals(7.38, map.getExtent().getXMin(), 1e-9);
		assertArrayEquals(PNG, Arrays.copyOf(map.getThumbnail(), 4));

		// a fresh cursor loads what a range needs
		assertEquals(12, parcelMaps.getItems(Item.ItemType.WEB_MAP).getElements(0, 11).size());
		// A type that no item has yields an empty cursor.
		assertEquals(0, parcelMaps.getItems(Item.ItemType.FEATURE_COLLECTION).getCount());
	}

	/** The map service sorts first, so a web map filter drops it from the first page. */
	private static ResultCursor search(String pages, Filter filter) {
		// The same params map goes to the first-page parser and to the cursor, which requests
		// later pages from the pages URL.
		HashMap params = new HashMap();
		params.put("q", "group:parcel-maps");
		params.put("sortField", "type");
		// The empty braces create an anonymous subclass of ResultCursor; the first page is always
		// parsed from the search endpoint, whatever pages URL is passed.
		return new ResultCursor(null, pages, params,
				JsonRequestHandler.openParser(PortalTest.url() + "/sharing/search", params), Item.class, filter) {
		};
	}

	/**
	 * The timeout turns a cursor that keeps requesting pages without end into a failure instead of
	 * a hang.
	 */
	@Test(timeout = 60000)
	public void aFilteredOrBrokenCursorEndsAtTheItemsItHolds() throws Exception {
		String pages = PortalTest.url() + "/sharing/search";
		ResultCursor maps = search(pages, new Filter(Item.ItemType.WEB_MAP));
		int n = 0;
		for (; maps.hasMoreElements(); n++)
			assertEquals(Item.ItemType.WEB_MAP, ((Item) maps.nextElement()).getType());
		// The filter drops the map service from the first page, yet all 12 web maps come through,
		// so the short first page did not end the cursor.
		assertEquals(12, n);
		maps = search(pages, new Filter(Item.ItemType.WEB_MAP));
		assertEquals(10, maps.nextTenElements().size());
		// Ten items come back, then the remaining two.
		assertEquals(2, maps.nextTenElements().size());
		assertFalse(maps.hasMoreElements());
		assertEquals(12, search(pages, new Filter(Item.ItemType.WEB_MAP)).getElements(0, 12).size());
		// the second page fails
		assertEquals(10, search(pages + "/none", null).getElements(0, 12).size());
		maps = search(pages + "/none", null);
		for (n = 0; n < 10; n++)
			maps.nextElement();
		// hasMoreElements still answers true because the count says more items exist, but
		// nextElement must throw NoSuchElementException rather than return nothing.
		assertTrue(maps.hasMoreElements());
		try {
			maps.nextElement();
			fail("read past the items held");
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void aGroupsPeopleAndThumbnails() throws Exception {
		Group parcelMaps = group(signIn("surveyor", "plots-2016").getUser("surveyor"), "parcel-maps");
		assertEquals("M. Sani", parcelMaps.getOwner().getFullName());
		assertEquals("registrar", ((User) parcelMaps.getAdmins().get(0)).getUserName());
		assertEquals("surveyor", ((User) parcelMaps.getMembers().get(0)).getUserName());
		assertArrayEquals(PNG, Arrays.copyOf(parcelMaps.getThumbnail(), 4));
		User registrar = signIn("registrar", "deeds-2016").getUser("registrar");
		assertArrayEquals(PNG, Arrays.copyOf(registrar.getThumbnail(), 4));
		assertFalse(group(registrar, "survey-office").isPublic());
	}

	@Test
	public void usersAreRefusedWithoutAToken() throws Exception {
		try {
			// The URL with its trailing slash and the null token are passed as they are; the
			// failure must be a CatalogException whose message names the missing token.
			new Catalog(StandInServer.https() + "/gis/", null).getUser("surveyor");
			fail("read without a token");
		} catch (CatalogException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Token Required"));
		}
	}
}
