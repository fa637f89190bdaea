/*
 * Tests casting from the main grid. Each test clears the cast framework's shared instance and
 * QueueDataProvider's instance so nothing carries over between tests. It then seeds two downloaded
 * videos, gives the bundled video a duration, starts the main screen and connects through the
 * route button. cast taps a cell's picture and reads the receiver's queue back as titles. The
 * tests check the order of the queued titles, that the expanded controls open, and that a queue
 * kept after disconnecting gets the new video appended.
 */
package com.torvatro.bg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.torvatro.bg.utils.QueueDataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class CastTest extends AppTest {
    final Context context = RuntimeEnvironment.getApplication();
    MainActivity activity;
    View route;

    /**
     * setAccessible lets this null out private static fields too.
     */
    static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Each test is a new app process: no cast context and no kept queue yet. */
    @Before
    public void startWithTwoDownloadedVideos() throws Exception {
        clear(CastContext.class, "sharedInstance");
        clear(QueueDataProvider.class, "mInstance");
        PlayerTest.downloaded(context, "Twinkle Twinkle", "twinkle");
        PlayerTest.downloaded(context, "Wheels on the Bus", "wheels");
        DataSource happy = DataSource.toDataSource(context, Uri.fromFile(context.getFileStreamPath("happy_bul.mp4")));
        // Registers a 1000 ms duration for the bundled happy_bul.mp4 under its file URI in the
        // metadata retriever shadow.
        ShadowMediaMetadataRetriever.addMetadata(happy, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        activity = startMain();
        route = activity.findViewById(R.id.media_route_button);
        assertEquals(View.VISIBLE, route.getVisibility());
        // The click connects a session; disconnect clicks again only while a session remains.
        route.performClick();
    }

    @After
    public void disconnect() {
        if (CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession() != null) {
            route.performClick();
        }
    }

    /** Taps a cell's picture; gives the titles the receiver queued, the playing one marked with *. */
    String cast(int cell, int image) {
        activity.ll_main_tb.getChildAt(cell).findViewById(image).performClick();
        // The receiver status is read right after the tap, without pumping the looper.
        MediaStatus status = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession()
                .getRemoteMediaClient().getMediaStatus();
        StringBuilder titles = new StringBuilder();
        for (MediaQueueItem item : status.getQueueItems()) {
            // The playing item is found by comparing item ids with the current item id.
            titles.append(item.getItemId() == status.getCurrentItemId() ? "*" : "")
                    .append(item.getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE)).append("|");
        }
        return titles.toString();
    }

    @Test
    public void aDownloadedVideoLoadsFirstWithTheOtherDownloadedResultsThenTheControlsOpen() {
        // The search "Tw" leaves Twinkle Twinkle as the only result, so only it is queued. After
        // cancelling, the tapped Wheels on the Bus comes first, followed by the other downloaded
        // videos.
        activity.et_search.setText("Tw");
        assertEquals("*Twinkle Twinkle|", cast(0, R.id.rl_main_img1));
        activity.btn_search_cancel.performClick();
        assertEquals("*Wheels on the Bus|Twinkle Twinkle|Happy Song|", cast(0, R.id.rl_main_img2));

        // Loading a queue starts ExpandedControlsActivity. Built from that intent, the screen's
        // first content child shows the playing title.
        Intent controls = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandedControlsActivity.class.getName(), controls.getComponent().getClassName());
        ExpandedControlsActivity screen = Robolectric.buildActivity(ExpandedControlsActivity.class, controls).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals("Wheels on the Bus", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void afterTheSessionEndsTheKeptQueueGetsTheNewVideoAppended() {
        cast(0, R.id.rl_main_img1);
        // Two clicks disconnect and reconnect. The queue kept from before stays, and the new video
        // is appended to it as the current item.
        route.performClick();
        route.performClick();
        assertEquals("Twinkle Twinkle|Wheels on the Bus|Happy Song|*Wheels on the Bus|", cast(0, R.id.rl_main_img2));
    }
}
