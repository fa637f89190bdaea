/*
 * Tests downloading from the main grid against the stub server. A download button's dialog fetches
 * that one video on the positive answer and downloads all videos on the negative one. Overriding
 * the AsyncTask executor parks the tasks in held, so the state can be checked mid-download.
 * runHeldDownloads then runs them and waits until Global.downloadList is empty. The checks cover
 * the fetched files, the download flags, the free-space check, skipping a video already
 * downloading, and copying the bundled video at start.
 */
package com.torvatro.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.torvatro.bg.utils.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

public class DownloadTest extends AppTest {
    /** Taps the cell's download button and answers the dialog with the given button. */
    static AlertDialog tapAndAnswer(View button, int answer) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(answer).performClick();
        // Idling runs whatever the answer posted to the main looper before the caller checks
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Downloads wait here until the test runs them. */
    final List<Runnable> held = new ArrayList<>();

    void runHeldDownloads() {
        // Each task runs on the test thread in order. Results reach the main looper, which waitFor
        // pumps until the list empties.
        for (Runnable download : held) {
            download.run();
        }
        waitFor(() -> Global.downloadList.isEmpty());
    }

    @Test
    public void yesFetchesSubtitleAndVideoOnceThenATapPlaysIt() {
        MainActivity activity = startMain();
        // The override comes after startMain, so the list was loaded without holding any task.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        View cell = activity.ll_main_tb.getChildAt(0);
        AlertDialog dialog = tapAndAnswer(cell.findViewById(R.id.btn_main_cell_1), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.pb_circle1).getVisibility());
        cell.findViewById(R.id.rl_main_img1).performClick();
        // Tapping the picture while its video downloads opens no new dialog: the latest one is
        // still the one answered.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, Global.downloadList.size());
        // Two held tasks, the subtitle and the video of one row, with one DownloadItem.
        assertEquals(2, held.size());

        runHeldDownloads();
        assertTrue(activity.getFileStreamPath("twinkle.srt").exists());
        assertTrue(activity.dbHelper.getData("Twinkle Twinkle").download);
        // This button filters the grid to downloaded videos, which now includes Twinkle Twinkle.
        activity.btn_main_some.performClick();
        assertEquals("Twinkle Twinkle|Happy Song|", names(activity));
        activity.ll_main_tb.getChildAt(0).findViewById(R.id.rl_main_img1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Twinkle Twinkle", started.getBundleExtra("databundle").getString("video"));
    }

    @Test
    public void downloadAllNeedsTheListsSizeFreeThenFetchesEveryFreeVideoOnce() {
        MainActivity activity = startMain();
        View cell = activity.ll_main_tb.getChildAt(0);
        // ShadowStatFs uses 4096-byte blocks, so 1 available block is 4096 bytes, far below the
        // 5.7 MB the list needs. Later, 10000 blocks give 40,960,000 bytes, about 39 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1, 1);
        tapAndAnswer(cell.findViewById(R.id.btn_main_cell_1), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Not enough free space. Downloading all videos needs 5.7 MB.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With too little space, nothing is queued.
        assertTrue(Global.downloadList.isEmpty());

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tapAndAnswer(cell.findViewById(R.id.btn_main_cell_2), AlertDialog.BUTTON_POSITIVE);
        tapAndAnswer(cell.findViewById(R.id.btn_main_cell_1), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Global.isAllDownloading);
        // Four tasks mean two per free video: the video already started from cell 2 is not fetched
        // again by download all.
        assertEquals(4, held.size());
        runHeldDownloads();
        // isAllDownloading drops once the last video task removes its item.
        assertFalse(Global.isAllDownloading);
        activity.btn_main_some.performClick();
        assertEquals("Twinkle Twinkle|Wheels on the Bus|Happy Song|", names(activity));
    }

    @Test
    public void downloadAllFromASecondVideoSkipsOneAlreadyDownloading() {
        View cell = startMain().ll_main_tb.getChildAt(0);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tapAndAnswer(cell.findViewById(R.id.btn_main_cell_1), AlertDialog.BUTTON_POSITIVE);
        // The reverse order gives the same four tasks.
        tapAndAnswer(cell.findViewById(R.id.btn_main_cell_2), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, held.size());
    }

    @Test
    public void theBundledVideoIsCopiedFromResourcesWithoutATap() throws Exception {
        MainActivity activity = startMain();
        assertTrue(activity.dbHelper.getData("Happy Song").download);
        // The copied file has the raw resource's full length, which available() reports here.
        assertEquals(activity.getResources().openRawResource(R.raw.happy_bul).available(),
                activity.getFileStreamPath("happy_bul.mp4").length());
        assertTrue(activity.getFileStreamPath("happy_bul.srt").exists());
    }
}
