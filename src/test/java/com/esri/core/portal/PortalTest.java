/*
 * Exercises Portal and the sharing task classes under RobolectricTestRunner against the portal
 * served by StandInServer. It covers version and sharing URL lookup, portal and user info, paged
 * item and group searches, and items with their data, comments, related items and thumbnails,
 * along with raw JSON requests and the mobile text file. Access rules are checked by comparing
 * what a signed-in user and an anonymous portal can see, and by the error codes for a missing or
 * stale token. url is also called by the other tests in this package.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.tasks.ags.GroupItemsTask;
import com.esri.core.internal.tasks.ags.GroupUsersResult;
import com.esri.core.internal.tasks.ags.GroupUsersTask;
import com.esri.core.internal.tasks.ags.PortalFetchThumbnail;
import com.esri.core.internal.tasks.ags.PortalItemCommentsTask;
import com.esri.core.internal.tasks.ags.PortalItemDataTask;
import com.esri.core.internal.tasks.ags.PortalItemTask;
import com.esri.core.internal.tasks.ags.PortalRelatedItemsTask;
import com.esri.core.internal.tasks.ags.PortalTaskInput;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** A portal as its callers use it, in the Android host, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

	/**
	 * The portal root on HTTPS; callers append /sharing paths to it.
	 */
	static String url() {
		return StandInServer.https() + "/gis";
	}

	/**
	 * Credentials holding only a user name and password.
	 */
	static UserCredentials user(String name, String password) {
		UserCredentials credentials = new UserCredentials();
		credentials.setUserAccount(name, password);
		return credentials;
	}

	@Test
	public void versionSelfUserSearchAndAnItemWithItsData() throws Exception {
		// The trailing slash is accepted: the sharing URL checked below has no doubled slash.
		Portal portal = new Portal(url() + "/", user("surveyor", "plots-2016"));
		assertEquals("3.10", portal.fetchVersion());
		assertEquals(url() + "/sharing/rest", portal.findSharingUrl());
		assertFalse(portal.isPreVersion162());
		PortalInfo info = portal.fetchPortalInfo();
		assertEquals("Land Records Portal", info.getPortalName());
		assertTrue(info.isActive());
		PortalUser user = portal.fetchUser();
		assertEquals("J. Audu", user.getFullName());
		assertEquals("org_publisher", user.getRole());
		// After these calls the credentials carry the portal's generateToken URL.
		assertEquals(url() + "/sharing/rest/generateToken", portal.getCredentials().getTokenServiceUrl());

		PortalQueryParams query = new PortalQueryParams("type:\"Web Map\" AND tags:cadastre");
		query.setSortField("title", false);
		PortalQueryResultSet<PortalItem> page = portal.findItems(query);
		assertEquals(12, page.getTotalResults());
		assertEquals(10, page.getResults().size());
		assertEquals("Cadastral sheet 1", page.getResults().get(0).getTitle());
		// Titles sort as text, so sheet 10 comes right after sheet 1.
		assertEquals("Cadastral sheet 10", page.getResults().get(1).getTitle());
		// Start indexes count from 1: the first page held items 1 to 10, so the next page starts
		// at 11.
		assertEquals(11, page.getNextQueryParams().getStartIndex());
		PortalQueryResultSet<PortalItem> last = portal.findItems(page.getNextQueryParams());
		assertEquals(Arrays.asList("Cadastral sheet 9", "Land parcels"), titles(last.getResults()));
		// The last page carries no next query parameters.
		assertNull(last.getNextQueryParams());
		// the plot register is shared with a private group of the surveyor's
		assertEquals(Arrays.asList("Plot register"), titles(portal.findItems(new PortalQueryParams("owner:surveyor")).getResults()));
		// An anonymous search sees none of the surveyor's items, since the only one is shared with
		// a private group.
		assertEquals(0, new Portal(url(), null).findItems(new PortalQueryParams("owner:surveyor")).getTotalResults());

		PortalItem item = new PortalItemTask(new PortalTaskInput(portal), portal.findSharingUrl(), "parcels-map",
				portal.getCredentials()).getPortalItem();
		assertEquals("Land parcels", item.getTitle());
		assertEquals("Web Map", item.getType());
		assertEquals(PortalAccess.PUBLIC, item.getAccess());
		assertEquals(Arrays.asList("cadastre", "parcels"), item.getTags());
		// The item keeps the very portal it came from, and the web map keeps the same item as its
		// info.
		assertSame(portal, item.getPortal());
		WebMap webMap = WebMap.newInstance(item);
		assertSame(item, webMap.getInfo());
		assertEquals("Cadastral base", webMap.getBaseMap().getTitle());
		assertEquals(StandInServer.https() + "/gis/rest/services/LandRecords/MapServer",
				webMap.getOperationalLayers().get(0).getUrl());

		InputStream data = new PortalItemDataTask(new PortalTaskInput(portal), portal.findSharingUrl(), "plot-register",
				portal.getCredentials()).getDataStream();
		// The plot register's data is CSV; only its header is checked.
		assertTrue(new String(read(data), "UTF-8").startsWith("plot,owner,area_sqm"));
	}

	@Test
	public void groupsSubResourcesFoldersRawRequestsAndTheMobileTextFile() throws Exception {
		Portal portal = new Portal(url(), user("registrar", "deeds-2016"));
		String sharing = portal.findSharingUrl();
		PortalTaskInput input = new PortalTaskInput(portal);
		UserCredentials credentials = portal.getCredentials();

		PortalQueryResultSet<PortalGroup> groups = portal.findGroups(new PortalQueryParams("tags:survey"));
		assertEquals(1, groups.getTotalResults());
		assertEquals("Survey office", groups.getResults().get(0).getTitle());
		assertEquals(PortalAccess.PRIVATE, groups.getResults().get(0).getAccess());
		// The Survey office group is private, so an anonymous search finds nothing.
		assertEquals(0, new Portal(url(), null).findGroups(new PortalQueryParams("tags:survey")).getTotalResults());
		GroupUsersResult members = new GroupUsersTask(input, sharing, "survey-office", credentials).fetchGroupUsers();
		assertEquals(Arrays.asList("surveyor"), members.getAdmins());
		assertEquals(Arrays.asList("registrar"), members.getUsers());
		List items = new GroupItemsTask(input, sharing + "/content/groups/parcel-maps", credentials).fetchGroupItems();
		// GroupItemsTask returns a single page: 10 of the group's 12 items.
		assertEquals(10, items.size());
		assertEquals("Land parcels", ((PortalItem) items.get(0)).getTitle());

		List comments = new PortalItemCommentsTask(input, sharing, "parcels-map", credentials).getComments();
		assertEquals(2, comments.size());
		assertEquals("surveyor", ((PortalItemComment) comments.get(0)).getOwner());
		List related = new PortalRelatedItemsTask(input, sharing, "parcels-map", credentials).getRelatedItems();
		assertEquals("Parcels service", ((PortalItem) related.get(0)).getTitle());
		// The thumbnail path is the item's info folder plus the file name the item reports.
		byte[] thumbnail = new PortalFetchThumbnail(sharing + "/content/items/parcels-map/info/"
				+ ((PortalItem) items.get(0)).getThumbnailFileName(), credentials).execute();
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(thumbnail, 4));

		JsonParser content = portal.sendRequest(sharing + "/content/users/registrar");
		List<String> folders = new ArrayList<String>();
		// Reads tokens up to the closing brace, collecting titles from the folders array and
		// skipping the children of any other value so nested fields are never examined.
		while (content.nextToken() != JsonToken.END_OBJECT)
			if ("folders".equals(content.getCurrentName()) && content.nextToken() == JsonToken.START_ARRAY)
				while (content.nextToken() != JsonToken.END_ARRAY)
					folders.add(PortalFolder.fromJson(content).getTitle());
			else
				content.skipChildren();
		assertEquals(Arrays.asList("Deeds", "Cadastral sheets"), folders);
		// The POST answer is read as a JSON tree and its fullName field is compared.
		assertEquals("M. Sani", JsonUtil.readNode(portal.postRequest(sharing + "/community/users/registrar"))
				.path("fullName").getTextValue());

		// The mobile text file begins with the portal's name.
		assertTrue(new String(read(portal.fetchTxtFileContents()), "UTF-8").startsWith("Land Records Portal"));
	}

	@Test
	public void anHttpsOnlyPortalSwitchesItsUrls() throws Exception {
		Portal portal = new Portal(StandInServer.http() + "/gis", null);
		assertEquals(StandInServer.http() + "/gis", portal.getUrl());
		// Reading the portal info flags it as HTTPS-only and also switches the portal's own URL to
		// https, as the next line checks.
		assertTrue(portal.fetchPortalInfo().httpsOnly);
		assertEquals(StandInServer.http().replace("http:", "https:") + "/gis", portal.getUrl());
		// The sharing URL follows the switched URL.
		assertEquals(portal.getUrl() + "/sharing/rest", portal.findSharingUrl());
	}

	@Test
	public void aPrivateItemIsRefusedWithoutAToken() throws Exception {
		Portal anonymous = new Portal(url(), null);
		// No token gives -10001; a token that is presented but expired gives -10002 instead.
		assertRefused(-10001, anonymous, null);
		UserCredentials stale = new UserCredentials();
		// Expiry 0 with TOKEN authentication makes a token that is sent but not accepted.
		stale.setUserToken("stale", 0);
		stale.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
		assertRefused(-10002, anonymous, stale);
		try {
			// The data task refuses the same item with the no-token code.
			new PortalItemDataTask(new PortalTaskInput(anonymous), anonymous.findSharingUrl(), "plot-register", null)
					.getDataStream();
			fail("data read without a token");
		} catch (EsriSecurityException e) {
			assertEquals(-10001, e.getCode());
		}
		// a member of the group it is shared with sees it
		Portal registrar = new Portal(url(), user("registrar", "deeds-2016"));
		assertEquals("surveyor", new PortalItemTask(new PortalTaskInput(registrar), registrar.findSharingUrl(),
				"plot-register", registrar.getCredentials()).getPortalItem().getOwner());
	}

	/**
	 * Only the given code passes; an IOException becomes an AssertionError because this helper
	 * declares no checked exceptions.
	 */
	private static void assertRefused(int code, Portal portal, UserCredentials credentials) {
		try {
			new PortalItemTask(new PortalTaskInput(portal), portal.findSharingUrl(), "plot-register", credentials)
					.getPortalItem();
			fail("read without a valid token");
		} catch (EsriSecurityException e) {
			assertEquals(code, e.getCode());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Titles in result order, for comparing with a fixed list.
	 */
	static List<String> titles(List<PortalItem> items) {
		List<String> titles = new ArrayList<String>();
		for (PortalItem item : items)
			titles.add(item.getTitle());
		return titles;
	}

	/**
	 * Copies the stream in 8 KB chunks until read returns no more bytes, then closes it and
	 * returns everything as one array.
	 */
	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
