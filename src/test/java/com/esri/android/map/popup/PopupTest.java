/*
 * Builds popups for the LandRecords parcels under Robolectric. The popup info takes its field
 * details from the served layer JSON, and the graphics take their attributes from the same data
 * file. ArcGISValueFormat turns raw values into text through the layer's types, domains and dates.
 * The popup's layout views are read row by row through texts to check labels, formatted values,
 * editing and validity. A PopupContainer is driven through adds, removals and a clear, with the
 * main looper idled after each step so its pager and listener calls settle, and the last test
 * shows that a popup with no info gives empty views.
 */
package com.esri.android.map.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupFieldFormat;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * Popups of the land-records parcels, their attributes formatted through the layer's domains,
 * types and dates, and a popup container paging them; then a popup with no popup info.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

	/**
	 * One activity that has been set up and one map view per test instance; every popup in a test
	 * shares this map.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final MapView map = new MapView(activity);

	@Test
	public void attributesFormattedThroughDomainsTypesAndDates() throws Exception {
		ArcGISPopupInfo info = parcelsPopupInfo();
		Popup popup = new Popup(map, info, parcel(0, null));
		ArcGISValueFormat format = new ArcGISValueFormat(popup);
		Map<String, PopupFieldInfo> fields = info.getFieldInfos();

		// the type id field gives the type's name, a field domain its name, a date its date
		assertEquals("Residential", format.formatValue(1, fields.get("LAND_USE")));
		assertEquals("Signed", format.formatValue("S", fields.get("STATUS")));
		assertEquals(DateFormat.getDateInstance().format(new Date(1394582400000L)),
				format.formatValue(1394582400000L, fields.get("REGISTERED")));
		// AREA_SQM was given PopupFieldFormat(0, true) in parcelsPopupInfo, and 4500.0 is expected
		// as 4,500.
		assertEquals("4,500", format.formatValue(4500.0, fields.get("AREA_SQM")));

		// the popup's views: the title's placeholders filled, one formatted row per field info
		View content = popup.getContentView();
		// The title template "{PARCEL_NO}: {LAND_USE}" has both placeholders filled, with LAND_USE
		// shown by its type name.
		assertEquals("KD/1001: Residential", ((TextView) popup.getLayout().getTitleView()).getText().toString());
		// Rows follow the insertion order of the field infos' LinkedHashMap, and each row gives
		// its alias label and then the formatted value.
		assertEquals(rows("File number", "KD/1001", "Land use", "Residential", "C of O status", "Signed",
				"Area (square metres)", "4,500", "Date of application",
				DateFormat.getDateInstance().format(new Date(1394582400000L))),
				texts((ViewGroup) popup.getLayout().getAttributesView()));
		assertTrue(content instanceof PopupContentView);

		// a commercial plot's status comes from its type's own domain
		Popup commercial = new Popup(map, info, parcel(1, "R"));
		// parcel(1, "R") sets STATUS to R on a commercial plot, type 2, whose own STATUS domain
		// maps R to Revoked.
		commercial.getContentView();
		assertTrue(texts((ViewGroup) commercial.getLayout().getAttributesView()).contains("Revoked"));
		assertEquals("Revoked", new ArcGISValueFormat(commercial).formatValue("R", fields.get("STATUS")));

		// a popup that is not editable shows no text boxes, though set to edit mode before its view is built
		Popup fixed = new Popup(map, info, parcel(0, null));
		// Edit mode is set on a popup that was never made editable, and its view is built
		// afterwards, yet the value in the fourth row is still not an EditText.
		fixed.setEditMode(true);
		fixed.getContentView();
		// Child 3 of the attributes view is the AREA_SQM row, and its child 1 is the value view.
		assertFalse(((ViewGroup) ((ViewGroup) fixed.getLayout().getAttributesView()).getChildAt(3)).getChildAt(1) instanceof EditText);

		// editing: a number typed into the area is kept as a number, a word makes the popup invalid
		popup.setEditable(true);
		// setEditable comes before setEditMode here, and the same row then holds a text view whose
		// typed text reaches getUpdatedAttributes.
		popup.setEditMode(true);
		TextView area = (TextView) ((ViewGroup) ((ViewGroup) popup.getLayout().getAttributesView()).getChildAt(3)).getChildAt(1);
		area.setText("4600");
		// Typed text comes back as a Double, so "4600" gives 4600.0.
		assertEquals(4600.0, popup.getUpdatedAttributes().get("AREA_SQM"));
		area.setText("large");
		// Text that is not a number is reported through isPopupValid rather than by an exception
		// from setText.
		assertFalse(popup.isPopupValid());
	}

	@Test
	public void containerAddsChangesRemovesAndClears() throws Exception {
		ArcGISPopupInfo info = parcelsPopupInfo();
		PopupContainer container = new PopupContainer(map);
		// The container's view becomes the activity's content, so its pager is in a window during
		// the checks.
		activity.setContentView(container.getPopupContainerView());
		final List<String> heard = new ArrayList<String>();
		container.addPopupContainerListeners(new PopupContainer.PopupContainerListener() {
			public void onPopupAdded(Popup popup) {
				heard.add("added");
			}

			public void onPopupRemoved(Popup popup) {
				heard.add("removed");
			}

			public void onAllPopupsRemoved() {
				heard.add("cleared");
			}

			public void onCurrentPopupChanged(int oldIndex, int newIndex) {
				// Records index changes as old->new so that the whole sequence of events can be
				// compared as one string at the end.
				heard.add(oldIndex + "->" + newIndex);
			}
		});
		Popup first = new Popup(map, info, parcel(0, null));
		// Four popups in all: first, then three more; first stays current after the later adds.
		container.addPopup(first);
		Popup[] popups = new Popup[3];
		for (int i = 0; i < 3; i++)
			container.addPopup(popups[i] = new Popup(map, info, parcel(i, null)));
		// Runs the container's posted work before the counts are read.
		idle();
		assertEquals(4, container.getPopupCount());
		assertSame(first, container.getCurrentPopup());

		// the first of four goes while it shows: the pages after it move up
		container.removePopup(first);
		idle();
		assertEquals(3, container.getPopupCount());
		assertSame(popups[0], container.getCurrentPopup());
		// The pager's child counts here, 2 at index 0 and 3 at index 1, match a pager that holds
		// only the current page and its neighbours.
		assertEquals(2, pager(container).getChildCount());

		container.setCurrentPopup(1, false);
		idle();
		assertEquals(1, container.getCurrentPopupIndex());
		assertSame(popups[1], container.getCurrentPopup());
		assertEquals(3, pager(container).getChildCount());

		// Removing the page before the current one leaves two popups and two pages, which must be
		// the views of the two that remain, in either order.
		container.removePopup(popups[0]);
		idle();
		assertEquals(2, container.getPopupCount());
		assertEquals(2, pager(container).getChildCount());
		for (int i = 0; i < 2; i++)
			assertTrue(pager(container).getChildAt(i) == popups[1].getContentView()
					|| pager(container).getChildAt(i) == popups[2].getContentView());

		container.clearPopups();
		idle();
		assertEquals(0, container.getPopupCount());
		assertEquals(0, pager(container).getChildCount());
		assertNull(container.getCurrentPopup());
		// The expected sequence shows that removals and the clear report no onCurrentPopupChanged
		// of their own; only setCurrentPopup does.
		assertEquals("[added, added, added, added, removed, 0->1, removed, cleared]", heard.toString());
	}

	@Test
	public void storedAttachmentsAreListedAndDeleted() throws Exception {
		// An empty definition with the feature service layer's info fetched into it; the
		// attachments view comes from the popup's layout.
		ArcGISPopupInfo info = new ArcGISPopupInfo(new PopupInfo());
		info.fetchLayerInfo(StandInServer.http() + "/gis/rest/services/LandRecords/FeatureServer/1", null);
		ArcGISAttachmentsView view = (ArcGISAttachmentsView) new Popup(map, info, parcel(0, null)).getLayout()
				.getAttachmentsView();
		// Attachments arrive in the background, so this polls up to 200 times at 50 ms, idling the
		// main looper each time, until the first row appears.
		for (int i = 0; i < 200 && view.getChildCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		ViewGroup row = (ViewGroup) view.getChildAt(0);
		assertEquals("site-visit.txt", ((TextView) row.getChildAt(0)).getText().toString());
		// Clicking child 1 of the row lists attachment id 1 as deleted and removes the row from
		// the view.
		row.getChildAt(1).performClick();
		assertEquals(Collections.singletonList(1L), view.getDeletedAttachmentIDs());
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void popupWithoutPopupInfoIsEmpty() throws Exception {
		// This constructor takes no popup info.
		Popup popup = new Popup(map, parcel(0, null));
		popup.getContentView();
		assertNull(popup.getPopupInfo());
		assertEquals("", ((TextView) popup.getLayout().getTitleView()).getText().toString());
		assertEquals(0, ((ViewGroup) popup.getLayout().getAttributesView()).getChildCount());
		assertTrue(popup.isPopupValid());
		assertTrue(popup.getUpdatedAttributes().isEmpty());
		// without field info a value is its own text, its placeholders filled from the feature
		assertEquals("KD/1001 of AMINA BELLO",
				new ArcGISValueFormat(popup).formatValue("{PARCEL_NO} of {OWNER_NAME}", null));
	}

	/** The parcels layer's popup: a title and five fields, over the layer JSON read from the server. */
	private static ArcGISPopupInfo parcelsPopupInfo() throws Exception {
		// Only field names are set at first; the labels come from the served layer's aliases, so
		// fetchLayerInfo must run before the loop at the end.
		PopupInfo definition = new PopupInfo();
		definition.setTitle("{PARCEL_NO}: {LAND_USE}");
		Map<String, PopupFieldInfo> fields = new LinkedHashMap<String, PopupFieldInfo>();
		for (String name : new String[] { "PARCEL_NO", "LAND_USE", "STATUS", "AREA_SQM", "REGISTERED" }) {
			PopupFieldInfo field = new PopupFieldInfo();
			field.setFieldName(name);
			fields.put(name, field);
		}
		// Zero decimal places with the second flag set, which the formatting test expects to turn
		// 4500.0 into 4,500.
		fields.get("AREA_SQM").setFormat(new PopupFieldFormat(0, true));
		definition.setFieldInfos(fields);
		ArcGISPopupInfo info = new ArcGISPopupInfo(definition);
		info.fetchLayerInfo(StandInServer.http() + "/gis/rest/services/LandRecords/MapServer/1", null);
		for (PopupFieldInfo field : fields.values())
			field.setLabel(info.getField(field.getFieldName()).getAlias());
		return info;
	}

	/** The parcel at this index in the layer's data, its status replaced when one is given. */
	@SuppressWarnings("unchecked")
	private static Graphic parcel(int index, String status) throws Exception {
		// The features array of the served JSON is indexed directly, and its attributes are read
		// into a plain map with the server's own mapper.
		JsonNode attributes = StandInServer.data("services/LandRecords/1.json").path("features").get(index).path("attributes");
		Map<String, Object> values = StandInServer.JSON.readValue(attributes, Map.class);
		// A given status overwrites the stored STATUS, so one feature can be shown with another
		// domain value.
		if (status != null)
			values.put("STATUS", status);
		// No geometry and no symbol, because these popups only read attributes.
		return new Graphic(null, null, values);
	}

	private static List<String> rows(String... texts) {
		List<String> list = new ArrayList<String>();
		for (String text : texts)
			list.add(text);
		return list;
	}

	/** The texts of the attribute view's rows, label then value. */
	private static List<String> texts(ViewGroup attributes) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < attributes.getChildCount(); i++) {
			// Every row is cast to a group of text views, so a row of any other kind fails the
			// cast.
			ViewGroup row = (ViewGroup) attributes.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
				texts.add(((TextView) row.getChildAt(j)).getText().toString());
		}
		return texts;
	}

	private static ViewGroup pager(PopupContainer container) {
		return container.getPopupContainerView().viewPager;
	}

	private static void idle() {
		// Runs whatever has been posted to the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
