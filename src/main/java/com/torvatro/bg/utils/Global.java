/*
 * Holds process-wide state shared by the main screen and the downloads: server address and list
 * URL, running downloads, flags, the main activity and media players. The download tasks stream a
 * URL into a private file through mMainActivity, so that field must be set before a task runs. The
 * video task then records the result in dbHelper, drops its DownloadItem from downloadList, clears
 * isAllDownloading once the list is empty and refreshes the main screen. The helpers classify
 * screens, convert dp and measure free storage.
 */
package com.torvatro.bg.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.torvatro.bg.MainActivity;
import com.torvatro.bg.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class Global {
    /** Name of the shared preferences that hold the settings and flags. */
    public static final String app = "com.torvatro.bg";

    /** The content server: the system property server_path points it elsewhere. */
    public static String server_path = System.getProperty("server_path", "http://127.0.0.1:8000/");
    /**
     * Computed once when the class loads, from server_path at that moment; changing server_path
     * later leaves this URL as it was.
     */
    public static String file_url = server_path + "list.plist";

    public static int isPage = 0;
    public static boolean isSwitching = false;
    public static boolean isAllDownloading = false;
    public static ArrayList<DownloadItem> downloadList = new ArrayList<>();
    public static MainActivity mMainActivity;
    public static MediaPlayer music;
    public static float videoTotalSize = 0;

    private static MediaPlayer effect;

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and xlarge layouts both count as tablet; the >= relies on the size constants being
        // ordered.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int convertDpToPixel(int dp, Context context) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The click sound, made once and replayed from its start on each start(). */
    public static MediaPlayer getEffect(Context context) {
        if (effect == null) {
            // The application context keeps the cached static player from holding an activity. If
            // create returns null, the next call tries again.
            effect = MediaPlayer.create(context.getApplicationContext(), R.raw.click);
        }
        return effect;
    }

    /** Free internal storage in megabytes (MB of 1024 × 1024 bytes), the unit of the list's Size values. */
    public static float getFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Example: 10,485,760 available bytes gives 10.0.
        return stat.getAvailableBytes() / (1024f * 1024f);
    }

    /** Fetches a file from the content server into the app's files under out_filename. */
    public static class DownloadSRTFromURL extends AsyncTask<String, Integer, Boolean> {
        public String out_filename;

        @Override
        protected Boolean doInBackground(String... f_url) {
            try {
                URLConnection connection = new URL(f_url[0]).openConnection();
                // The length is -1 when the server sends none; then no progress is published.
                int fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                OutputStream output = mMainActivity.openFileOutput(out_filename, Context.MODE_PRIVATE);
                byte[] data = new byte[8192];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    if (fileLength > 0) {
                        // total is a long, so total * 100 cannot overflow int on files above about
                        // 21 MB. Example: 4096 of 8192 bytes gives 50.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                }
                output.close();
                input.close();
                return true;
            } catch (IOException e) {
                Log.e("Global", "download failed: " + f_url[0], e);
                return false;
            }
        }
    }

    /** Fetches a video, moving its item's progress circle, and records the outcome in its row. */
    public static class DownloadVideoFromURL extends DownloadSRTFromURL {
        public VideoDB videoInfo;

        /**
         * Matches by name and returns null when no running item has it.
         */
        private DownloadItem findItem() {
            for (DownloadItem item : downloadList) {
                if (item.videoInfo.name.equals(videoInfo.name)) {
                    return item;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            DownloadItem item = findItem();
            if (item != null) {
                item.progress = progress[0];
                item.pb_circle.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Success sets download and clears fail; failure does the reverse. The other flags are
            // copied from the videoInfo this task holds.
            mMainActivity.dbHelper.updateData(videoInfo.name, videoInfo.paid, success, videoInfo.thumb, !success,
                    videoInfo.iap, videoInfo.etc);
            downloadList.remove(findItem());
            // isAllDownloading stays true while any video download remains in the list. Subtitle
            // tasks never enter this list.
            if (downloadList.isEmpty()) {
                isAllDownloading = false;
            }
            mMainActivity.refreshVideos();
        }
    }
}
