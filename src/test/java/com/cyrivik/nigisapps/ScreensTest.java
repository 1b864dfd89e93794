/*
 * Drives the launcher activity under Robolectric: each test taps a launcher button, then works the
 * opened screen by clicks and typed file numbers and checks its views. Every lookup goes through
 * the launcher activity, so the opened screen's views must sit in its view hierarchy. After each
 * click the main looper is idled. Where a screen waits on the land records server, waitFor keeps
 * idling and sleeping until the answer shows, and fails after ten seconds.
 */
package com.cyrivik.nigisapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import landrecords.LandRecordsServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The four screens, each opened from the launcher and used as a person would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A fresh launcher for each test, set up in startLauncher.
     */
    private MainActivity launcher;

    @BeforeClass
    public static void startLandRecordsServer() throws Exception {
        // Started once for the whole class, before any test, because searches and file tracking
        // send their requests to it.
        LandRecordsServer.start();
    }

    @Before
    public void startLauncher() {
        launcher = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void areaOfficeOpensOneSectionAtATimeAndClosesOnSecondTap() {
        open(R.id.open_area_offices);
        // Opening a second section closes the first and turns its arrow back down, and a second
        // tap on the open section closes it.
        tap(R.id.title_3);
        assertEquals(View.VISIBLE, find(R.id.sub_menu_3).getVisibility());
        assertArrow(R.id.title_3, R.drawable.expand_up_icon);

        tap(R.id.title_12);
        assertEquals(View.VISIBLE, find(R.id.sub_menu_12).getVisibility());
        assertEquals(View.GONE, find(R.id.sub_menu_3).getVisibility());
        assertArrow(R.id.title_3, R.drawable.expand_down_icon);

        tap(R.id.title_12);
        assertEquals(View.GONE, find(R.id.sub_menu_12).getVisibility());
        assertArrow(R.id.title_12, R.drawable.expand_down_icon);

        // A section that another one closed opens again on its next tap.
        tap(R.id.title_3);
        assertEquals(View.VISIBLE, find(R.id.sub_menu_3).getVisibility());
        // title_1 is opened and then closed by title_2, so its arrow must point down again.
        tap(R.id.title_1);
        tap(R.id.title_2);
        assertArrow(R.id.title_1, R.drawable.expand_down_icon);
    }

    @Test
    public void processingStepOpensOneDetailAtATimeAndClosesOnSecondTap() {
        open(R.id.open_processing_procedures);
        // An open detail shows downsign, and a closed one shows rightsign.
        tap(R.id.s2pp);
        assertEquals(View.VISIBLE, find(R.id.ppdetail2).getVisibility());
        assertArrow(R.id.s2pp, R.drawable.downsign);

        tap(R.id.s8pp);
        assertEquals(View.VISIBLE, find(R.id.ppdetail8).getVisibility());
        assertEquals(View.GONE, find(R.id.ppdetail2).getVisibility());

        tap(R.id.s8pp);
        assertEquals(View.GONE, find(R.id.ppdetail8).getVisibility());
        assertArrow(R.id.s8pp, R.drawable.rightsign);
    }

    @Test
    public void searchShowsTheSignedFileOfANumberTypedInLowerCase() {
        open(R.id.open_search_signed_cof_o);
        // Typed in lowercase, yet it must find the record that "KD/1001" finds.
        submit("kd/1001");
        // The answer arrives from the server, so the test waits until the name is filled in.
        waitFor(() -> text(R.id.responsetext).length() > 0);
        assertEquals("AMINA BELLO", text(R.id.responsetext));
        // Each label and its value are separated by five spaces.
        assertEquals("DATE OF APPLICATION:     2014-03-12", text(R.id.txtDate));
        assertEquals("PURPOSE:     RESIDENTIAL", text(R.id.txtPurpose));
        assertEquals("LOCATION:     BARNAWA, KADUNA SOUTH", text(R.id.txtLocation));
        assertEquals("SIZE (Hect):     0.45", text(R.id.txtSize));
    }

    @Test
    public void searchTellsOfAnEmptyFieldNoNetworkAndAnUnknownOrUnsignedNumber() {
        open(R.id.open_search_signed_cof_o);
        // An empty field is reported at once, without waiting on the server.
        submit("");
        assertTrue(shows("Please make sure you type a File Number."));

        // Fills the results first, so the test can see that an unknown number clears them.
        submit("KD/1001");
        waitFor(() -> text(R.id.responsetext).length() > 0);
        submit("KD/3003");
        waitFor(() -> shows("Sorry, the File Number you supply is either incorrect or it's not signed."));
        waitFor(() -> text(R.id.responsetext).isEmpty());
        assertEquals("", text(R.id.txtDate));

        // With no active network the message is expected right after the tap, with no wait.
        noNetwork();
        submit("KD/1001");
        assertTrue(shows("Please Check your Internet Connection and try again."));
    }

    @Test
    public void trackFileFillsTheTableWithTheFileHistory() {
        open(R.id.open_track_file);
        submit("kd/1001");
        TableLayout table = (TableLayout) find(R.id.my_table);
        // Waits for the rows, then expects one header row and two history rows.
        waitFor(() -> table.getChildCount() > 0);
        assertEquals(3, table.getChildCount());
        assertRow(table, 0, "DATE RECEIVED", "LOCATION OF FILE", "OFFICER RESPONSIBLE");
        assertRow(table, 1, "2014-03-12 09:15:00", "REGISTRY", "M. SANI");
        assertRow(table, 2, "2014-04-02 11:40:00", "SURVEY DEPARTMENT", "J. AUDU");
        // The scroll view is expected to be GONE once the table is filled.
        assertEquals(View.GONE, find(R.id.scrollView).getVisibility());

        // A second search replaces the first one's rows.
        submit("KD/2002");
        // Waiting for exactly 4 children (the header and three rows) shows that the old rows were
        // replaced; if the new rows were appended, the count would be higher.
        waitFor(() -> table.getChildCount() == 4);
        assertRow(table, 1, "2015-07-21 10:05:00", "REGISTRY", "M. SANI");
    }

    @Test
    public void trackFileTellsOfAnEmptyFieldAndNoNetwork() {
        open(R.id.open_track_file);
        // Input made only of spaces must count as empty too.
        submit("  ");
        assertTrue(shows("Please make sure you type a File Number."));

        noNetwork();
        submit("KD/1001");
        assertTrue(shows("Please Check your Internet Connection and try again."));
        // The table must stay empty.
        assertEquals(0, ((TableLayout) find(R.id.my_table)).getChildCount());
    }

    private void open(int button) {
        tap(button);
    }

    private void tap(int id) {
        // performClick runs the click listener, and idling the main looper then runs anything that
        // listener posted.
        find(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(int id) {
        return launcher.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void submit(String fileNumber) {
        ((EditText) find(R.id.message)).setText(fileNumber);
        tap(R.id.submit_send);
    }

    private void noNetwork() {
        // Clears the active network on the launcher's connectivity service, so the screen finds no
        // connection.
        ConnectivityManager connectivity = (ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private void assertArrow(int title, int drawable) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, and its shadow tells which
        // resource it was made from.
        assertEquals(drawable, shadowOf(((TextView) find(title)).getCompoundDrawables()[2]).getCreatedFromResId());
    }

    private static void assertRow(TableLayout table, int index, String... cells) {
        // Each cell is a ViewGroup whose first child holds the text.
        TableRow row = (TableRow) table.getChildAt(index);
        for (int i = 0; i < cells.length; i++) {
            assertEquals(cells[i], ((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(0)).getText().toString());
        }
    }

    private boolean shows(String message) {
        // Idles first, so a dialog or message posted by the last click is in place.
        shadowOf(Looper.getMainLooper()).idle();
        return shows(launcher.getWindow().getDecorView(), message);
    }

    private static boolean shows(View view, String message) {
        // A match counts only if the view and all its ancestors are visible, as isShown checks.
        if (view instanceof TextView && message.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        // Searches the whole window depth first, so the message may sit in any nested layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), message)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the main looper run until the screen meets the condition that the server's answer brings. */
    private static void waitFor(BooleanSupplier condition) {
        // A ten-second budget measured on the wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeps between checks so the answer can arrive, then idles the looper so
                // whatever was posted for the screen runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
