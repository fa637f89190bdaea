/*
 * Plays a stored video through AspectVideoView and overlays subtitle text that a handler polls
 * every 100 ms against the playback position. play sets the shared current video and cue list. The
 * completion listener hands control to playNext, which reads the downloaded rows from
 * DBHelperFraction and calls play again. The polling loop runs only between onResume and onPause.
 * The three settings are read once in onCreate, so a change made while this activity lives is not
 * seen until it is created again.
 */
package com.torvatro.bg;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.torvatro.bg.utils.DBHelperFraction;
import com.torvatro.bg.utils.Global;
import com.torvatro.bg.utils.VideoDB;
import com.torvatro.bg.views.AspectVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays a downloaded video, named by "video" in the "databundle" extra, with its .srt subtitles
 * when s_subtitles is on. When it ends and s_autoplay is on, the next downloaded video follows,
 * a random one when s_shuffle is on.
 */
public class PlayerActivity extends AppCompatActivity {
    private static final String TAG = "PlayerActivity";

    /** One subtitle: its text, shown from start to end, in milliseconds. */
    static class Cue {
        /**
         * Times are milliseconds; a cue covers start inclusive to end exclusive, as subtitleTick
         * tests it.
         */
        final int start;
        final int end;
        String text = "";

        Cue(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private AspectVideoView svMain;
    private TextView subtitleText;
    private DBHelperFraction dbHelper;
    private boolean setting_subtitles, setting_shuffle, setting_autoplay;
    private VideoDB current;
    private List<Cue> cues = new ArrayList<>();
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows the first cue in file order that covers the current position, or empty text when none
     * does, so of two overlapping cues the earlier one wins. It then reposts itself, and keeps
     * running until onPause removes it.
     */
    private final Runnable subtitleTick = new Runnable() {
        @Override
        public void run() {
            int position = svMain.getCurrentPosition();
            String text = "";
            for (Cue cue : cues) {
                if (cue.start <= position && position < cue.end) {
                    text = cue.text;
                    break;
                }
            }
            subtitleText.setText(text);
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        svMain = (AspectVideoView) findViewById(R.id.svMain);
        subtitleText = (TextView) findViewById(R.id.offLine_subtitleText);

        SharedPreferences sharedPreferences = getSharedPreferences(Global.app, Context.MODE_PRIVATE);
        setting_subtitles = sharedPreferences.getBoolean("s_subtitles", true);
        setting_shuffle = sharedPreferences.getBoolean("s_shuffle", true);
        setting_autoplay = sharedPreferences.getBoolean("s_autoplay", true);

        dbHelper = new DBHelperFraction(this);
        svMain.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (setting_autoplay) {
                    playNext();
                }
            }
        });
        // The video name comes from the "databundle" extra; play expects getData to find a row for
        // that name.
        play(dbHelper.getData(getIntent().getBundleExtra("databundle").getString("video")));
    }

    private void play(VideoDB video) {
        current = video;
        // With subtitles off, an empty list makes subtitleTick show nothing. The text is cleared
        // at once so the previous video's cue does not stay on screen until the next tick.
        cues = setting_subtitles ? readSubtitles(video.caption) : new ArrayList<Cue>();
        subtitleText.setText("");
        // video.video names a file in the app's private files directory.
        svMain.setVideoURI(Uri.fromFile(getFileStreamPath(video.video)));
        svMain.start();
    }

    private void playNext() {
        // Rows come back in _id order, that is, list order.
        List<VideoDB> videos = dbHelper.getAllVideos(true);
        if (videos.isEmpty()) return;
        int next = 0;
        if (setting_shuffle) {
            // Shuffle may pick the video that just ended.
            next = random.nextInt(videos.size());
        } else {
            // The loop does not break, so with duplicate names the last match decides. When
            // current is not among the downloaded rows, next stays 0 and the first video plays.
            // Example with 3 videos and current at index 2: (2 + 1) % 3 = 0, so playback wraps to
            // the first.
            for (int i = 0; i < videos.size(); i++) {
                if (videos.get(i).name.equals(current.name)) {
                    next = (i + 1) % videos.size();
                }
            }
        }
        play(videos.get(next));
    }

    /** Reads an .srt file: blocks of a number, a "00:00:01,000 --> 00:00:02,500" line and text. */
    private List<Cue> readSubtitles(String fileName) {
        List<Cue> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(fileName), "UTF-8"))) {
            Cue cue = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // A timing line opens a new cue. A blank line closes it, and other lines join the
                // open cue's text with newlines. The block numbers land while no cue is open, so
                // they are ignored.
                if (line.contains("-->")) {
                    String[] times = line.split("-->");
                    cue = new Cue(toMillis(times[0]), toMillis(times[1]));
                    result.add(cue);
                } else if (line.trim().isEmpty()) {
                    cue = null;
                } else if (cue != null) {
                    cue.text = cue.text.isEmpty() ? line : cue.text + "\n" + line;
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file gives back the cues read so far, possibly none, so the
            // video plays without subtitles.
            Log.e(TAG, "no subtitles: " + fileName, e);
        }
        return result;
    }

    private static int toMillis(String time) {
        // Splitting on ':', ',' or '.' gives hours, minutes, seconds and milliseconds, and trim
        // drops the spaces around the arrow. Example: "00:01:02,500" gives
        // ((0*60+1)*60+2)*1000+500 = 62500.
        String[] parts = time.trim().split("[:,.]");
        return ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60
                + Integer.parseInt(parts[2])) * 1000 + Integer.parseInt(parts[3]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts polling as soon as the activity is visible again.
        handler.post(subtitleTick);
    }

    @Override
    protected void onPause() {
        // Stops the loop so the runnable does not keep touching views while the activity is
        // paused.
        handler.removeCallbacks(subtitleTick);
        super.onPause();
    }
}
