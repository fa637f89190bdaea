/*
 * Drives MainActivity under Robolectric through its start-up list load, the tablet layout, the
 * offline fallback, a retried list that fails to parse, tab switching, search and the search-field
 * setting. The tests share the static Global.file_url, so each test that points it elsewhere puts
 * it back in a finally block; otherwise later tests could not reach the test server. Expected
 * lists are written as the string the names helper gives: every title followed by "|".
 */
package com.torvatro.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.belbezo.android.ProgressHUD;

import com.torvatro.bg.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivityTest extends AppTest {
    @Test
    public void startShowsTheHudThenEveryVideoTwoACellWithItsThumbnail() {
        // Building the activity directly, rather than through startMain, lets the test catch the
        // progress dialog right after setup, before the list has loaded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD);
        assertEquals("Loading…", ((TextView) hud.findViewById(R.id.message)).getText().toString());
        // Loading is asynchronous, so the test waits until rows exist and the progress dialog has
        // closed.
        waitFor(() -> activity.ll_main_tb.getChildCount() > 0 && !hud.isShowing());

        assertEquals("Twinkle Twinkle|Wheels on the Bus|Old MacDonald|Happy Song|", names(activity));
        // Child 1 is the second row and rl_main_img2 is its second cell, so with two videos a row
        // this is the fourth video, Happy Song. Its background becomes a BitmapDrawable only after
        // its thumbnail loads.
        waitFor(() -> activity.ll_main_tb.getChildAt(1).findViewById(R.id.rl_main_img2).getBackground() instanceof BitmapDrawable);
    }

    @Test
    @Config(qualifiers = "large")
    public void aTabletGetsTheTabletLayouts() {
        MainActivity activity = startMain();
        // With the "large" qualifier, bt_cover_total is absent from the layout, yet the same four
        // videos are listed.
        assertEquals(null, activity.findViewById(R.id.bt_cover_total));
        assertEquals("Twinkle Twinkle|Wheels on the Bus|Old MacDonald|Happy Song|", names(activity));
    }

    @Test
    public void offlineFirstStartSaysSoAndLaterStartsShowTheStoredList() {
        String server = Global.file_url;
        try {
            // Nothing is expected to listen on port 1 of the loopback address, so the list
            // download fails.
            Global.file_url = "http://127.0.0.1:1/list.plist";
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !first.mProgressHUD.isShowing());
            assertEquals("Couldn't connect server.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

            // One start against the real server stores the list. Finishing it before the next
            // start leaves the offline start to read only that stored copy.
            Global.file_url = server;
            startMain().finish();
            Global.file_url = "http://127.0.0.1:1/list.plist";
            MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Four stored videos at two a row make two rows.
            waitFor(() -> offline.ll_main_tb.getChildCount() == 2);
            assertEquals("Twinkle Twinkle|Wheels on the Bus|Old MacDonald|Happy Song|", names(offline));
        } finally {
            Global.file_url = server;
        }
    }

    @Test
    public void aListThatFailsToParseIsFetchedOnceMoreThenTheErrorShows() throws Exception {
        // Rewrites "1.2" in the served list as "1,2", which makes the app fail to parse it.
        byte[] list = new String(Files.readAllBytes(Paths.get("stubs/server/list.plist")), "UTF-8")
                .replace("1.2", "1,2").getBytes("UTF-8");
        AtomicInteger requests = new AtomicInteger();
        // Counts every request made to this path on the test server.
        server.createContext("/comma.plist", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        String url = Global.file_url;
        try {
            Global.file_url = SERVER + "comma.plist";
            Robolectric.buildActivity(MainActivity.class).setup();
            // The alert shows once the retry has also failed. At two requests an attempt, 4 means
            // the first attempt plus exactly one retry.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // The list is asked for twice an attempt: once for its length, once for its bytes.
            assertEquals(4, requests.get());
        } finally {
            Global.file_url = url;
        }
    }

    @Test
    public void tabsSwitchBetweenAllAndDownloadedVideos() {
        MainActivity activity = startMain();
        // On the downloaded tab, only Happy Song is left.
        activity.findViewById(R.id.bt_cover_some).performClick();
        assertEquals("Happy Song|", names(activity));
        // The icon buttons switch tabs just as the cover buttons do.
        activity.findViewById(R.id.btn_main_total_icon).performClick();
        assertEquals("Twinkle Twinkle|Wheels on the Bus|Old MacDonald|Happy Song|", names(activity));
        activity.findViewById(R.id.btn_main_some_icon).performClick();
        assertEquals("Happy Song|", names(activity));
    }

    @Test
    public void searchNarrowsWithinTheTabAndCancelClearsIt() {
        MainActivity activity = startMain();
        // Twinkle Twinkle holds no "o", so it is the only title dropped.
        activity.et_search.setText("o");
        assertEquals("Wheels on the Bus|Old MacDonald|Happy Song|", names(activity));
        // Switching tabs keeps the query, so the filter now applies within the downloaded videos
        // only.
        activity.btn_main_some.performClick();
        assertEquals("Happy Song|", names(activity));
        activity.btn_search_cancel.performClick();
        assertEquals("", activity.et_search.getText().toString());
        assertEquals(View.INVISIBLE, activity.btn_search_cancel.getVisibility());
    }

    @Test
    public void searchFieldSettingOffHidesIt() {
        // commit writes synchronously, so the activity reads false when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(Global.app, Context.MODE_PRIVATE)
                .edit().putBoolean("s_searchfield", false).commit();
        MainActivity activity = startMain();
        assertEquals(View.INVISIBLE, activity.et_search.getVisibility());
    }
}
