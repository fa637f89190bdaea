/*
 * Plays downloaded videos in PlayerActivity. downloaded seeds a row, copies its files into the
 * app's files directory, and registers 160×90, 1000 ms metadata for the video's file URI. play
 * launches the activity with the name nested in a "databundle" extra. subtitleAt seeks, advances
 * the main looper and reads the subtitle view. The tests check timed subtitles and the move to the
 * next downloaded video, then that both stop when their settings are off.
 */
package com.torvatro.bg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.torvatro.bg.utils.DBHelperFraction;
import com.torvatro.bg.utils.Global;
import com.torvatro.bg.utils.VideoDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

public class PlayerTest extends AppTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** A downloaded video: its row, its files from stubs/server, and the metadata the host reads. */
    static void downloaded(Context context, String name, String base) throws IOException {
        VideoDB video = new VideoDB();
        video.name = name;
        video.image = base + ".png";
        video.caption = base + ".srt";
        video.video = base + ".mp4";
        // download and thumb are both true, so the row counts as a downloaded video with its
        // thumbnail.
        video.download = video.thumb = true;
        DBHelperFraction dbHelper = new DBHelperFraction(context);
        dbHelper.insertData(video);
        dbHelper.close();
        // Files.copy without REPLACE_EXISTING throws if the target exists, so each base can be
        // seeded only once per test.
        for (String file : new String[]{video.image, video.caption, video.video}) {
            Files.copy(Paths.get("stubs/server", file), context.getFileStreamPath(file).toPath());
        }
        // The metadata is keyed by the same file URI the player opens, so the shadow retriever
        // answers with these values for it.
        DataSource source = DataSource.toDataSource(context, Uri.fromFile(context.getFileStreamPath(video.video)));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
    }

    PlayerActivity play(String name) {
        Bundle databundle = new Bundle();
        databundle.putString("video", name);
        Intent intent = new Intent(context, PlayerActivity.class).putExtra("databundle", databundle);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    String subtitleAt(PlayerActivity player, int position) {
        ((VideoView) player.findViewById(R.id.svMain)).seekTo(position);
        // 200 ms of main-looper time lets any subtitle update posted after the seek run before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return ((TextView) player.findViewById(R.id.offLine_subtitleText)).getText().toString();
    }

    String uri(String file) {
        return Uri.fromFile(context.getFileStreamPath(file)).toString();
    }

    @Test
    public void playsTheFileWithTimedSubtitlesThenTheNextDownloadedVideo() throws IOException {
        downloaded(context, "Twinkle Twinkle", "twinkle");
        downloaded(context, "Wheels on the Bus", "wheels");
        // Shuffle off makes the next-video order predictable.
        context.getSharedPreferences(Global.app, Context.MODE_PRIVATE).edit().putBoolean("s_shuffle", false).commit();
        PlayerActivity player = play("Twinkle Twinkle");
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.svMain));
        assertEquals(uri("twinkle.mp4"), video.getVideoURIString());
        // START shows that playback was started, not just that the URI was set.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        assertEquals("Twinkle, twinkle, little star,", subtitleAt(player, 200));
        assertEquals("how I wonder what you are.", subtitleAt(player, 700));
        // At 1500 ms, past the last cue read here and the 1000 ms duration, no subtitle shows.
        assertEquals("", subtitleAt(player, 1500));

        // Completion moves to the next downloaded video. After the last one it wraps back to the
        // first.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(uri("wheels.mp4"), video.getVideoURIString());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(uri("twinkle.mp4"), video.getVideoURIString());
    }

    @Test
    public void withSubtitlesAndAutoplayOffNoneShowAndNothingFollows() throws IOException {
        downloaded(context, "Twinkle Twinkle", "twinkle");
        downloaded(context, "Wheels on the Bus", "wheels");
        context.getSharedPreferences(Global.app, Context.MODE_PRIVATE).edit()
                .putBoolean("s_subtitles", false).putBoolean("s_autoplay", false).commit();
        PlayerActivity player = play("Twinkle Twinkle");
        // The caption file exists, yet no line shows when subtitles are off.
        assertEquals("", subtitleAt(player, 200));
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.svMain));
        video.getOnCompletionListener().onCompletion(null);
        // With autoplay off, completion leaves the same video set.
        assertEquals(uri("twinkle.mp4"), video.getVideoURIString());
    }
}
