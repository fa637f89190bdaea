/*
 * Builds the main catalogue screen of a video app. On start it downloads a plist list of videos,
 * merges it into the local database, fetches missing thumbnails and then draws a horizontal strip
 * of two-video cells. A cell either plays a downloaded video, locally or on a connected Cast
 * device, or starts subtitle and video downloads through the shared Global download list. Entries
 * in that list are rebound to fresh progress circles whenever the strip is rebuilt. Paid videos
 * stay locked behind an addition question and a subscription dialog until a purchase or restore
 * sets the month or year flag, which is mirrored in SharedPreferences. The tab buttons and the
 * search field only change is_download and the search text, and refreshVideos re-queries the
 * database from those two and rebuilds every cell.
 */
package com.torvatro.bg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;
import com.torvatro.bg.utils.CircleProgressBar;
import com.torvatro.bg.utils.DBHelperFraction;
import com.torvatro.bg.utils.DownloadItem;
import com.torvatro.bg.utils.Global;
import com.torvatro.bg.utils.QueueDataProvider;
import com.torvatro.bg.utils.QueueUtil;
import com.torvatro.bg.utils.Video;
import com.torvatro.bg.utils.VideoDB;
import com.belbezo.android.ProgressHUD;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as the cancel listener of the loading HUD shown in onCreate. Most state lives in fields
 * shared between the UI thread and the list download task, and in Global, where this instance
 * registers itself as Global.mMainActivity.
 */
public class MainActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {
    /**
     * Preferences file named by Global.app. The editor below is the single editor reused by every
     * write in this class, and each write is followed by commit.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor edit;

    Button btn_setting, btn_main_total, btn_main_some, btn_main_total_icon, btn_main_some_icon, btn_search_cancel;
    EditText et_search;
    ImageView iv_search;
    /**
     * Loading HUD for the list download. The task dismisses it on success or failure, onCancel
     * dismisses it when cancelled, and onDestroy dismisses it when the activity goes away.
     */
    ProgressHUD mProgressHUD;
    LinearLayout ll_main_tb;
    /**
     * Opened writable in onCreate and onResume and closed in onPause. Every query and update in
     * this class goes through it.
     */
    public DBHelperFraction dbHelper;
    /**
     * Rows currently shown. refreshVideos replaces it through updateVideo before each rebuild, so
     * a value assigned elsewhere lasts only until the next refresh.
     */
    ArrayList<VideoDB> videoList = new ArrayList<>();
    ProgressHUD loadView;
    /**
     * True on the downloaded tab and false on the full catalogue tab. It is passed as the second
     * searchData argument.
     */
    boolean is_download = false;
    /**
     * Copies of the s_* preferences read in onCreate. Only setting_shuffle is read again, in
     * onResume.
     */
    boolean setting_bgmusic, setting_soundeffect, setting_subtitles, setting_searchfield, setting_shuffle, setting_autoplay;
    /**
     * True once a list has ever been downloaded. It decides whether a failed list download shows
     * the error dialog or falls back to the stored rows.
     */
    boolean flag_downloadHistory;
    /**
     * Answer for isDestroyed on platforms before API 18. It is set only after super.onDestroy
     * returns.
     */
    private boolean destroyed;

    /**
     * Subscription flags cached from the subscripte_month and subscripte_year preferences. Either
     * one unlocks every paid video, both in the cell logic and in the download-all filter.
     */
    boolean subscrite_month = false;
    boolean subscrite_year = false;

    /**
     * Chooses between the phone and tablet layouts and cell widths. It is read once in onCreate.
     */
    boolean isTablet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        // Crashlytics is initialised before any other setup, so errors in the rest of onCreate are
        // reported.
        Fabric.with(this, new Crashlytics());

        isTablet = Global.isTablet(this);

        Map<String, String> articleParams = new HashMap<String, String>();
        if (isTablet) {
            setContentView(R.layout.activity_main_tablet);
            articleParams.put("Device", "Tablet");
        } else {
            setContentView(R.layout.activity_main);
            articleParams.put("Device", "Phone");
        }

        // This must be computed before the stub below. The Cast mini controller is inflated, and
        // initChromecast called, only when Play services report SUCCESS, and startVideoPlaying
        // reads the same flag before touching CastContext.
        isGPSAvailable = (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);

        final ViewStub stub = (ViewStub) findViewById(R.id.cast_mini_controller);
        if (isGPSAvailable) {
            stub.inflate();

            initChromecast();
        }

        // Preferences are read before setupUI because setupUI hides the search views according to
        // setting_searchfield.
        sharedPreferences = getSharedPreferences(Global.app, Context.MODE_PRIVATE);
        edit = sharedPreferences.edit();

        // The six s_* settings default to true when never stored. The download history and both
        // subscription flags default to false.
        flag_downloadHistory = sharedPreferences.getBoolean("downloaded", false);
        setting_bgmusic = sharedPreferences.getBoolean("s_bgmusic", true);
        setting_soundeffect = sharedPreferences.getBoolean("s_soundeffect", true);
        setting_subtitles = sharedPreferences.getBoolean("s_subtitles", true);
        setting_searchfield = sharedPreferences.getBoolean("s_searchfield", true);
        setting_shuffle = sharedPreferences.getBoolean("s_shuffle", true);
        setting_autoplay = sharedPreferences.getBoolean("s_autoplay", true);
        subscrite_year = sharedPreferences.getBoolean("subscripte_year", false);
        subscrite_month = sharedPreferences.getBoolean("subscripte_month", false);

        // getWritableDatabase is called for its side effect of creating or opening the database
        // file; the returned handle is not kept.
        dbHelper = new DBHelperFraction(this);
        dbHelper.getWritableDatabase();

        // Global state is reset for a new main screen: the page index goes back to 0 and the
        // download list starts empty. Download items from an earlier instance are therefore no
        // longer rebound to cells here.
        Global.isPage = 0;
        Global.downloadList = new ArrayList<>();
        Global.mMainActivity = this;
        // Any player left from an earlier instance is released before a new one is created for the
        // background track.
        if (Global.music != null) Global.music.release();
        Global.music = MediaPlayer.create(getApplicationContext(), R.raw.loop_background_music);

        if (setting_bgmusic) {
            Global.music.start();
        }
        // Restarting on completion makes the track loop. The listener is installed whether or not
        // music is enabled, so a later start from onResume keeps looping.
        Global.music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Global.music.start();
            }
        });


        // setupUI must run before the first refreshVideos, which reads et_search and ll_main_tb.
        setupUI();

        // The HUD stays up while DownloadFileFromURL fetches list.plist from Global.file_url into
        // internal storage. The task then parses the file, rebuilds the database and posts
        // refreshVideos to the main thread.
        mProgressHUD = ProgressHUD.show(this, getString(R.string.st_loading), true, false, this);
        DownloadFileFromURL listDownloader = new DownloadFileFromURL();
        listDownloader.out_filename = "list.plist";
        listDownloader.execute(Global.file_url);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Billing is set up last. The subscribe buttons refuse to act until onBillingInitialized
        // sets readyToPurchase.
        installSubscription();

    }

    /**
     * Set in onCreate from the Play services check. When it is false there is no Cast button setup
     * and no mini controller, and playback is local only.
     */
    private boolean isGPSAvailable;

    /**
     * Wires the Cast route button and tints its remote indicator. Any exception from the Cast
     * framework or the theme lookup hides the button instead of failing onCreate.
     */
    private void initChromecast() {
        MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
            // getSharedInstance initialises the Cast context here, so the later calls in
            // startVideoPlaying reuse the same instance.
            CastContext.getSharedInstance(this);

            final ContextThemeWrapper mediaRouterTheme = new ContextThemeWrapper(
                    this, R.style.Theme_MediaRouter);
            // The indicator drawable is read from the MediaRouter theme with mediaRouteButtonStyle
            // as the default style, then tinted and set back on the button. Recycling before use
            // is possible because getDrawable has already returned the drawable.
            TypedArray a = mediaRouterTheme.obtainStyledAttributes(
                    null, android.support.v7.mediarouter.R.styleable.MediaRouteButton,
                    R.attr.mediaRouteButtonStyle, 0);
            Drawable buttonDrawable = a.getDrawable(android.support.v7.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
            a.recycle();
            DrawableCompat.setTint(buttonDrawable, Color.parseColor("#FCFCFC"));
            mediaRouteButton.setRemoteIndicatorDrawable(buttonDrawable);
        } catch (Exception e) {
            Log.e("MainActivity", "", e);
            mediaRouteButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Global.isSwitching = false;

        // When a download-all run is flagged, this counts the rows still waiting, skipping rows
        // that are already downloaded or are paid without a subscription. Example: three rows, one
        // downloaded and one paid with no subscription, leave a count of 1, so the flag stays and
        // showProgress runs. A count of 0 clears the flag.
        if (Global.isAllDownloading) {
            int downloadingCount = 0;
            for (int i = 0; i < videoList.size(); i++) {
                VideoDB videoDB = videoList.get(i);
                if ((videoDB.paid && !subscrite_month && !subscrite_year) || videoDB.download) {
                    continue;
                }
                downloadingCount++;
            }
            if (downloadingCount == 0) {
                Global.isAllDownloading = false;
            } else {
                showProgress();
            }
        }
    }

    /**
     * Rebuilds the whole strip from the database. It re-queries through updateVideo with the
     * current search text and tab, keeps only rows whose thumbnail flag is set, and inflates one
     * cell for every two of them. UI handlers, billing callbacks and Runnables posted from the
     * list task all call it, so it returns early once the activity is finishing or destroyed.
     */
    public void refreshVideos() {
        if (MainActivity.this.isFinishing() || MainActivity.this.isDestroyed())
            return;

        updateVideo();

        // All cells are discarded here. Progress circles held in Global.downloadList entries
        // therefore point to detached views until the rebind loops below replace them.
        ll_main_tb.removeAllViews();
        // Rows without a thumbnail are left out. The cell loop rounds half a pair up: 5 thumbnails
        // give Math.round(2.5) = 3 cells, the last with its second slot hidden, while 4 thumbnails
        // give exactly 2.
        final ArrayList<VideoDB> thumbList = new ArrayList<>();
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).thumb) {
                thumbList.add(videoList.get(i));
            }
        }

        // each cell holds two videos side by side
        for (int i = 0; i < Math.round(thumbList.size() / 2.0d); i++) {

            // Phone and tablet cells differ in layout and base width: 180 dp on phones, and 350 dp
            // with a 7 dp right margin on tablets. The width is overwritten further down from the
            // strip height.
            final LinearLayout ll = isTablet ? (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cell_main_tablet, null) :
                    (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cell_main, null);
            LinearLayout.LayoutParams params = null;
            if (isTablet) {
                params = new LinearLayout.LayoutParams(Global.convertDpToPixel(350, this), ViewGroup.LayoutParams.MATCH_PARENT);
                params.rightMargin = Global.convertDpToPixel(7, this);
            } else {
                params = new LinearLayout.LayoutParams(Global.convertDpToPixel(180, this), ViewGroup.LayoutParams.MATCH_PARENT);
                params.rightMargin = Global.convertDpToPixel(0, this);
            }

            // Cell i shows thumbnails 2i and 2i+1. The first slot always exists because i stays
            // below the rounded half: for 5 thumbnails, i reaches 2 and index 4 is the last row.
            final VideoDB tempV1 = thumbList.get(i * 2);
            final RelativeLayout rl_bg1 = (RelativeLayout) ll.findViewById(R.id.rl_main_img1);
            // Glide loads the thumbnail from internal storage at 300 by 300 pixels and sets it as
            // the slot background when ready. The load is asynchronous, so the background can
            // appear after the cell is added.
            SimpleTarget target1 = new SimpleTarget<Bitmap>(300, 300) {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                    rl_bg1.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            };
            Glide.with(getApplicationContext()).load(getFileStreamPath(tempV1.image))
                    .asBitmap()
                    .into(target1);
            final Button tempb1 = (Button) ll.findViewById(R.id.btn_main_cell_1);
            // Slot behaviour depends on the row. Downloaded rows hide the button and play on tap.
            // Paid rows show a download icon when either subscription flag is set and a lock
            // otherwise, and free rows keep the layout's button. In every case except downloaded
            // rows, a tap on the image forwards to the button.
            if (tempV1.download) {
                tempb1.setVisibility(View.INVISIBLE);
                rl_bg1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startVideoPlaying(tempV1);
                    }
                });
            } else if (tempV1.paid) {
                if (subscrite_month || subscrite_year) {
                    tempb1.setVisibility(View.VISIBLE);
                    tempb1.setBackgroundResource(R.drawable.download);
                    rl_bg1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tempb1.performClick();
                        }
                    });
                } else {
                    tempb1.setVisibility(View.VISIBLE);
                    tempb1.setBackgroundResource(R.drawable.lock);
                    rl_bg1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tempb1.performClick();
                        }
                    });
                }
            } else {
                rl_bg1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tempb1.performClick();
                    }
                });
            }

            TextView tv_main_text1 = (TextView) ll.findViewById(R.id.tv_main_text1);
            tv_main_text1.setText(tempV1.name);

            final CircleProgressBar pb_circle1 = (CircleProgressBar) ll.findViewById(R.id.pb_circle1);

            // If a download for this name is already running, the button is hidden, the circle is
            // shown, and the Global entry is pointed at this new circle, because the previous cell
            // was removed at the top of this method. Names are the match key, so two rows sharing
            // a name would share one entry.
            for (int k = 0; k < Global.downloadList.size(); k++) {
                DownloadItem item = Global.downloadList.get(k);
                if (tempV1.name.equals(item.videoInfo.name)) {
                    tempb1.setVisibility(View.INVISIBLE);
                    pb_circle1.setVisibility(View.VISIBLE);
                    Global.downloadList.get(k).pb_circle = pb_circle1;
                    break;
                }
            }

            // Paid rows without a subscription go to the addition gate, which leads to the payment
            // dialog. Otherwise a row already in Global.downloadList is ignored, so a second tap
            // never starts a duplicate. Any other row gets a dialog offering cancel, this video,
            // or every video.
            tempb1.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (setting_soundeffect) {
                        Global.getEffect(MainActivity.this).start();
                    }
                    if (tempV1.paid && !subscrite_month && !subscrite_year) {
                        if (tempV1.paid) {
                            showCalcDailogBox(tempV1);
                        }
                    } else {
                        for (int k = 0; k < Global.downloadList.size(); k++) {
                            DownloadItem item = Global.downloadList.get(k);
                            if (item.videoInfo.name.equals(tempV1.name)) {
                                return;
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(getString(R.string.st_download_text))
                                .setTitle(getString(R.string.st_download_question));

                        Map<String, String> articleParams = new HashMap<String, String>();
                        articleParams.put("Answer", "Show");

                        builder.setNeutralButton(getString(R.string.st_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Map<String, String> articleParams = new HashMap<String, String>();
                                articleParams.put("Answer", getString(R.string.st_cancel));
                            }
                        });
                        // Queues this video. The entry is added with progress 1 before the tasks
                        // start. The subtitle and the video are then fetched from
                        // Global.server_path plus their file names as two separate tasks, and the
                        // button is swapped for an empty progress circle.
                        builder.setPositiveButton(getString(R.string.st_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                DownloadItem item = new DownloadItem();
                                item.pb_circle = pb_circle1;
                                item.progress = 1;
                                item.videoInfo = tempV1;
                                Global.downloadList.add(item);

                                Toast.makeText(MainActivity.this, getString(R.string.st_loading2) + " " + tempV1.name, Toast.LENGTH_LONG).show();

                                Global.DownloadSRTFromURL downSubtitle = new Global.DownloadSRTFromURL();
                                downSubtitle.out_filename = tempV1.caption;
                                downSubtitle.execute(Global.server_path + tempV1.caption);
                                Global.DownloadVideoFromURL downVideo = new Global.DownloadVideoFromURL();
                                downVideo.out_filename = tempV1.video;
                                downVideo.videoInfo = tempV1;
                                downVideo.execute(Global.server_path + tempV1.video);


                                pb_circle1.setVisibility(View.VISIBLE);
                                pb_circle1.setProgress(0);
                                tempb1.setVisibility(View.INVISIBLE);

                                Map<String, String> articleParams = new HashMap<String, String>();
                                articleParams.put("Video", tempV1.name);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.st_download_all), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Download-all first compares Global.getFreeSpace with
                                // Global.videoTotalSize, the sum of every Size in the last parsed
                                // list, whether or not some videos are already downloaded. When
                                // space is short, it shows that total in an error dialog and
                                // queues nothing.
                                float totalSize = Global.videoTotalSize;
                                if (Global.getFreeSpace() < totalSize) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setMessage(getString(R.string.st_download_error_1) + totalSize + getString(R.string.st_download_error_2));
                                    builder.setNegativeButton(getString(R.string.st_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                        }
                                    });
                                    builder.create().show();
                                    return;
                                }
                                // The flag is set before queuing so that onStart can later recount
                                // the rows still missing and clear it when none remain.
                                Global.isAllDownloading = true;

                                videos:
                                for (int k = 0; k < thumbList.size(); k++) {
                                    VideoDB videoDB = thumbList.get(k);
                                    if (videoDB.download || (videoDB.paid && !subscrite_month && !subscrite_year)) {
                                        continue;
                                    }

                                    final CircleProgressBar pb_circle1 = (CircleProgressBar) ll.findViewById(R.id.pb_circle1);
                                    final Button tempb1 = (Button) ll.findViewById(R.id.btn_main_cell_1);

                                    for (int m = 0; m < Global.downloadList.size(); m++) {
                                        DownloadItem item = Global.downloadList.get(m);
                                        if (videoDB.name.equals(item.videoInfo.name)) {
                                            tempb1.setVisibility(View.INVISIBLE);
                                            pb_circle1.setVisibility(View.VISIBLE);
                                            Global.downloadList.get(m).pb_circle = pb_circle1;
                                            continue videos;
                                        }
                                    }

                                    // Each remaining row is queued as in the single-video path,
                                    // with its subtitle and video tasks started one after the
                                    // other.
                                    DownloadItem item = new DownloadItem();
                                    item.pb_circle = pb_circle1;
                                    item.progress = 1;
                                    item.videoInfo = videoDB;
                                    Global.downloadList.add(item);

                                    Global.DownloadSRTFromURL downSubtitle = new Global.DownloadSRTFromURL();
                                    downSubtitle.out_filename = videoDB.caption;
                                    downSubtitle.execute(Global.server_path + videoDB.caption);
                                    Global.DownloadVideoFromURL downVideo = new Global.DownloadVideoFromURL();
                                    downVideo.out_filename = videoDB.video;
                                    downVideo.videoInfo = videoDB;
                                    downVideo.execute(Global.server_path + videoDB.video);
                                    pb_circle1.setVisibility(View.VISIBLE);
                                    pb_circle1.setProgress(0);
                                    tempb1.setVisibility(View.INVISIBLE);
                                    Map<String, String> articleParams1 = new HashMap<String, String>();
                                    articleParams1.put("Video", videoDB.name);
                                }
                                // The strip is rebuilt after queuing. The rebind loops in
                                // refreshVideos then attach every queued entry, matched by name,
                                // to the progress circle of its own cell.
                                refreshVideos();
                                if (Global.isAllDownloading) {
                                    showProgress();
                                }
                            }
                        });
                        builder.create().show();
                    }
                }
            });

            // The second slot exists only when index 2i+1 is inside the list. Its views, icons and
            // handlers follow the same rules as the first slot, using the slot-2 views.
            int j = i * 2 + 1;
            if (j < thumbList.size()) {
                final VideoDB tempV2 = thumbList.get(j);
                final RelativeLayout rl_bg2 = (RelativeLayout) ll.findViewById(R.id.rl_main_img2);
                SimpleTarget target2 = new SimpleTarget<Bitmap>(300, 300) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                        rl_bg2.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                };
                Glide.with(getApplicationContext()).load(getFileStreamPath(tempV2.image))
                        .asBitmap()
                        .into(target2);
                final Button tempb2 = (Button) ll.findViewById(R.id.btn_main_cell_2);
                if (tempV2.download) {
                    tempb2.setVisibility(View.INVISIBLE);
                    rl_bg2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startVideoPlaying(tempV2);
                        }
                    });
                } else if (tempV2.paid) {
                    if (subscrite_month || subscrite_year) {
                        tempb2.setVisibility(View.VISIBLE);
                        tempb2.setBackgroundResource(R.drawable.download);
                        rl_bg2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tempb2.performClick();
                            }
                        });
                    } else {
                        tempb2.setVisibility(View.VISIBLE);
                        tempb2.setBackgroundResource(R.drawable.lock);
                        rl_bg2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tempb2.performClick();
                            }
                        });
                    }
                } else {
                    rl_bg2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tempb2.performClick();
                        }
                    });
                }
                TextView tv_main_text2 = (TextView) ll.findViewById(R.id.tv_main_text2);
                tv_main_text2.setText(tempV2.name);

                final CircleProgressBar pb_circle2 = (CircleProgressBar) ll.findViewById(R.id.pb_circle2);

                for (int k = 0; k < Global.downloadList.size(); k++) {
                    DownloadItem item = Global.downloadList.get(k);
                    if (tempV2.name.equals(item.videoInfo.name)) {
                        tempb2.setVisibility(View.INVISIBLE);
                        pb_circle2.setVisibility(View.VISIBLE);
                        Global.downloadList.get(k).pb_circle = pb_circle2;
                        break;
                    }
                }

                tempb2.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (setting_soundeffect) {
                            Global.getEffect(MainActivity.this).start();
                        }
                        if (tempV2.paid && !subscrite_month && !subscrite_year) {
                            if (tempV2.paid) {
                                showCalcDailogBox(tempV2);
                            }
                        } else {
                            for (int k = 0; k < Global.downloadList.size(); k++) {
                                DownloadItem item = Global.downloadList.get(k);
                                if (item.videoInfo.name.equals(tempV2.name)) {
                                    return;
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(getString(R.string.st_download_text))
                                    .setTitle(getString(R.string.st_download_question));

                            builder.setNeutralButton(getString(R.string.st_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            builder.setPositiveButton(getString(R.string.st_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    DownloadItem item = new DownloadItem();
                                    item.pb_circle = pb_circle2;
                                    item.progress = 1;
                                    item.videoInfo = tempV2;
                                    Global.downloadList.add(item);

                                    Toast.makeText(MainActivity.this, getString(R.string.st_loading2) + " " + tempV2.name, Toast.LENGTH_LONG).show();

                                    Global.DownloadSRTFromURL downSubtitle = new Global.DownloadSRTFromURL();
                                    downSubtitle.out_filename = tempV2.caption;
                                    downSubtitle.execute(Global.server_path + tempV2.caption);
                                    Global.DownloadVideoFromURL downVideo = new Global.DownloadVideoFromURL();
                                    downVideo.out_filename = tempV2.video;
                                    downVideo.videoInfo = tempV2;
                                    downVideo.execute(Global.server_path + tempV2.video);


                                    pb_circle2.setVisibility(View.VISIBLE);
                                    pb_circle2.setProgress(0);
                                    tempb2.setVisibility(View.INVISIBLE);
                                }
                            });
                            // Same download-all flow as in the first slot, including the
                            // free-space check, the skip rules and the rebuild afterwards.
                            builder.setNegativeButton(getString(R.string.st_download_all), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    float totalSize = Global.videoTotalSize;

                                    if (Global.getFreeSpace() < totalSize) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setMessage(getString(R.string.st_download_error_1) + totalSize + getString(R.string.st_download_error_2));
                                        builder.setNegativeButton(getString(R.string.st_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }
                                        });
                                        builder.create().show();
                                        return;
                                    }

                                    Global.isAllDownloading = true;

                                    videos:
                                    for (int k = 0; k < thumbList.size(); k++) {
                                        VideoDB videoDB = thumbList.get(k);
                                        if (videoDB.download || (videoDB.paid && !subscrite_month && !subscrite_year)) {
                                            continue;
                                        }


                                        final CircleProgressBar pb_circle1 = (CircleProgressBar) ll.findViewById(R.id.pb_circle1);
                                        final Button tempb1 = (Button) ll.findViewById(R.id.btn_main_cell_1);

                                        for (int m = 0; m < Global.downloadList.size(); m++) {
                                            DownloadItem item = Global.downloadList.get(m);
                                            if (videoDB.name.equals(item.videoInfo.name)) {
                                                tempb1.setVisibility(View.INVISIBLE);
                                                pb_circle1.setVisibility(View.VISIBLE);
                                                Global.downloadList.get(m).pb_circle = pb_circle1;
                                                continue videos;
                                            }
                                        }


                                        DownloadItem item = new DownloadItem();
                                        item.pb_circle = pb_circle1;
                                        item.progress = 1;
                                        item.videoInfo = videoDB;
                                        Global.downloadList.add(item);

                                        Global.DownloadSRTFromURL downSubtitle = new Global.DownloadSRTFromURL();
                                        downSubtitle.out_filename = videoDB.caption;
                                        downSubtitle.execute(Global.server_path + videoDB.caption);
                                        Global.DownloadVideoFromURL downVideo = new Global.DownloadVideoFromURL();
                                        downVideo.out_filename = videoDB.video;
                                        downVideo.videoInfo = videoDB;
                                        downVideo.execute(Global.server_path + videoDB.video);
                                        pb_circle1.setVisibility(View.VISIBLE);
                                        pb_circle1.setProgress(0);
                                        tempb1.setVisibility(View.INVISIBLE);

                                        Map<String, String> articleParams1 = new HashMap<String, String>();
                                        articleParams1.put("Video", videoDB.name);
                                    }
                                    refreshVideos();

                                    if (Global.isAllDownloading) {
                                        showProgress();
                                    }
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
            } else {
                // With an odd number of thumbnails the last cell's second half is made invisible
                // rather than gone, so the cell keeps its full width.
                RelativeLayout rl_main_second = (RelativeLayout) ll.findViewById(R.id.rl_main_second);
                rl_main_second.setVisibility(View.INVISIBLE);
            }

            // Cell width is derived from the strip's measured height and replaces the dp width set
            // above. Example: a height of 460 px gives 460 * 1.7734375 / 2.3 ≈ 354.7, truncated to
            // 354. Before the strip has been measured the height is 0, which gives a width of 0.
            int tb_h = ll_main_tb.getMeasuredHeight();
            params.width = (int) (tb_h * 1.7734375 / 2.3);
            ll_main_tb.addView(ll, params);
        }
    }

    /**
     * Plays a downloaded video, on the connected Cast device when there is one and locally
     * otherwise. For Cast it queues the tapped video followed by every downloaded row matching the
     * current search text, then opens the expanded controller. For local playback it hands the
     * name to PlayerActivity.
     */
    private void startVideoPlaying(VideoDB tempV) {

        CastSession castSession = null;

        // CastContext is touched only when Play services were available in onCreate. Otherwise
        // castSession stays null and the local branch below runs.
        if (isGPSAvailable) {
            castSession = CastContext.getSharedInstance(MainActivity.this).getSessionManager().getCurrentCastSession();
        }

        if (castSession != null && castSession.isConnected()) {

            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            // Without a remote client the method returns and nothing is played, either remotely or
            // locally.
            if (remoteMediaClient == null) {
                return;
            }

            QueueDataProvider provider = QueueDataProvider.getInstance(MainActivity.this);
            // These listeners only log. The queue itself is built from the search results below.
            provider.setOnQueueDataChangedListener(new QueueDataProvider.OnQueueDataChangedListener() {
                @Override
                public void onQueueDataChanged() {
                    Log.d(LOG_TAG, "onQueueDataChanged");
                }
            });

            // Always searches downloaded rows (second argument true) with the current search text,
            // whichever tab is active. buildMediaInfoFromVideoDb reads each entry's duration from
            // its local file.
            List<VideoDB> results = dbHelper.searchData(et_search.getText().toString(), true);

            remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                @Override
                public void onStatusUpdated() {
                    Log.d(LOG_TAG, "onStatusUpdated");
                }

                @Override
                public void onMetadataUpdated() {
                    Log.d(LOG_TAG, "onMetadataUpdated");
                }

                @Override
                public void onQueueStatusUpdated() {
                    Log.d(LOG_TAG, "onQueueStatusUpdated");
                }

                @Override
                public void onPreloadStatusUpdated() {
                    Log.d(LOG_TAG, "onPreloadStatusUpdated");
                }

                @Override
                public void onSendingRemoteMediaRequest() {
                    Log.d(LOG_TAG, "onSendingRemoteMediaRequest");
                }

                @Override
                public void onAdBreakStatusUpdated() {
                    Log.d(LOG_TAG, "onAdBreakStatusUpdated");
                }
            });

            List<MediaQueueItem> mediaQueueItems = new ArrayList<>();

            MediaInfo info = buildMediaInfoFromVideoDb(tempV);

            // The tapped video comes first, with autoplay and a 5 second preload time. The loop
            // then appends the other results, skipping any whose video file name equals the tapped
            // one. Example: results A, B and C with B tapped give the queue B, A, C.
            MediaQueueItem item = new MediaQueueItem.Builder(info)
                    .setAutoplay(true)
                    .setPreloadTime(5.0d)
                    .build();
            mediaQueueItems.add(item);

            for (VideoDB db : results) {
                if (tempV.video.equals(db.video)) continue;
                Log.d(LOG_TAG, "add to queue");
                MediaQueueItem item2 = new MediaQueueItem.Builder(buildMediaInfoFromVideoDb(db))
                        .setAutoplay(true)
                        .build();

                mediaQueueItems.add(item2);
            }


            // When the queue provider reports a detached queue that has items, those items are
            // rebuilt with the tapped video appended, and playback starts at the index equal to
            // the provider's old item count. Otherwise the new list replaces the queue and starts
            // at index 0. Repeat is off in both cases.
            if (provider.isQueueDetached() &&
                    provider.getCount() > 0) {

                remoteMediaClient.queueLoad(
                        QueueUtil.rebuildQueueAndAppend(provider.getItems(), mediaQueueItems.get(0)),
                        provider.getCount(), MediaStatus.REPEAT_MODE_REPEAT_OFF, null);

                Log.d(LOG_TAG, String.format("queueLoad isQueueDetached - %d", provider.getCount()));
            } else {
                remoteMediaClient.queueLoad(
                        mediaQueueItems.toArray(new MediaQueueItem[0]), 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, null);

                Log.d(LOG_TAG, String.format("queueLoad - %d", mediaQueueItems.size()));
            }

            // The expanded controls screen opens right after the load request, without waiting for
            // the device to report a status.
            Intent intent = new Intent(this, ExpandedControlsActivity.class);
            startActivity(intent);
            return;
        }

        if (setting_soundeffect) {
            Global.getEffect(this).start();
        }
        // Local playback passes only the video name, inside a nested bundle under databundle with
        // the key video, so the name is the only value PlayerActivity receives from here.
        Bundle databundle = new Bundle();
        databundle.putString("video", tempV.name);

        Bundle extras = new Bundle();
        extras.putBundle("databundle", databundle);

        Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
        intent.putExtras(extras);
        MainActivity.this.startActivity(intent);
    }

    /**
     * Tag for the Cast queue log lines in startVideoPlaying and its listeners.
     */
    private static final String LOG_TAG = "startVideoPlaying";

    /**
     * Describes one video for the Cast receiver. The stream URL and the image point at
     * Global.server_path, while the duration comes from the local copy in internal storage. That
     * file must therefore exist and carry duration metadata; a missing duration value makes
     * Long.parseLong throw.
     */
    private MediaInfo buildMediaInfoFromVideoDb(final VideoDB tempV) {
        File file = this.getFileStreamPath(tempV.video);
        if (file == null) return null;

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(this, Uri.fromFile(file));
        long mDuration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, tempV.name);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, tempV.name);

        Uri imgUrl = Uri.parse(Global.server_path + tempV.image);
        movieMetadata.addImage(new WebImage(imgUrl));

        String myurl = Global.server_path + tempV.video;
        return new MediaInfo.Builder(myurl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(movieMetadata)
                .setStreamDuration(mDuration)
                .build();
    }


    /**
     * Re-runs the search for the current text on the active tab, with is_download selecting
     * downloaded rows only. refreshVideos calls this first, so the tab flag and the search field
     * decide what is drawn, not an earlier videoList assignment.
     */
    public void updateVideo() {
        if (is_download) {
            videoList = dbHelper.searchData(et_search.getText().toString(), true);
        } else {
            videoList = dbHelper.searchData(et_search.getText().toString(), false);
        }
    }

    /**
     * Looks up the views and installs every handler for the tab buttons and the search field. Each
     * handler plays the click effect when enabled, updates the tab state and calls refreshVideos.
     */
    public void setupUI() {
        btn_setting = (Button) findViewById(R.id.btn_main_setting);
        ll_main_tb = (LinearLayout) findViewById(R.id.ll_main_tb);
        btn_main_total = (Button) findViewById(R.id.btn_main_total);
        btn_main_some = (Button) findViewById(R.id.btn_main_some);
        btn_main_total_icon = (Button) findViewById(R.id.btn_main_total_icon);
        btn_main_some_icon = (Button) findViewById(R.id.btn_main_some_icon);
        btn_search_cancel = (Button) findViewById(R.id.btn_search_cancel);
        et_search = (EditText) findViewById(R.id.et_search);
        iv_search = (ImageView) findViewById(R.id.iv_search_back);

        // With the search setting off, the field, its background and the cancel button are hidden.
        // The field keeps its text, which still feeds every search.
        if (!setting_searchfield) {
            et_search.setVisibility(View.INVISIBLE);
        }
        if (!setting_searchfield) {
            iv_search.setVisibility(View.INVISIBLE);
        }
        if (!setting_searchfield) {
            btn_search_cancel.setVisibility(View.INVISIBLE);
        }
        // Phone layouts have cover views over the tab buttons that forward taps to them. Tablet
        // layouts get no such handlers.
        if (!isTablet) {
            View bt_cover_total = findViewById(R.id.bt_cover_total);
            View bt_cover_some = findViewById(R.id.bt_cover_some);
            bt_cover_total.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btn_main_total.performClick();
                }
            });
            bt_cover_some.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btn_main_some.performClick();
                }
            });
        }

        btn_setting.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setting_soundeffect) {
                    Global.getEffect(MainActivity.this).start();
                }

                System.out.println(">>>>>>>>>>>>>>>>>> : ahahah");
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        // The catalogue tab button and its icon behave the same: the icons are swapped and
        // is_download is cleared. The getAllVideos result is replaced right away by the search in
        // updateVideo, so is_download must be set before refreshVideos runs.
        btn_main_total.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setting_soundeffect) {
                    Global.getEffect(MainActivity.this).start();
                }
                btn_main_total_icon.setBackgroundResource(R.drawable.btn_totalsong_selected);
                btn_main_some_icon.setBackgroundResource(R.drawable.btn_mysong);
                videoList = dbHelper.getAllVideos(false);
                is_download = false;
                refreshVideos();
            }
        });
        btn_main_total_icon.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setting_soundeffect) {
                    Global.getEffect(MainActivity.this).start();
                }
                btn_main_total_icon.setBackgroundResource(R.drawable.btn_totalsong_selected);
                btn_main_some_icon.setBackgroundResource(R.drawable.btn_mysong);
                videoList = dbHelper.getAllVideos(false);
                is_download = false;
                refreshVideos();
            }
        });
        // Downloaded tab: the same flow with is_download set to true, so the searches that follow
        // return downloaded rows only.
        btn_main_some.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setting_soundeffect) {
                    Global.getEffect(MainActivity.this).start();
                }
                btn_main_total_icon.setBackgroundResource(R.drawable.btn_totalsong);
                btn_main_some_icon.setBackgroundResource(R.drawable.btn_mysong_selected);
                videoList = dbHelper.getAllVideos(true);
                is_download = true;
                refreshVideos();
            }
        });
        btn_main_some_icon.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setting_soundeffect) {
                    Global.getEffect(MainActivity.this).start();
                }
                btn_main_total_icon.setBackgroundResource(R.drawable.btn_totalsong);
                btn_main_some_icon.setBackgroundResource(R.drawable.btn_mysong_selected);
                videoList = dbHelper.getAllVideos(true);
                is_download = true;
                refreshVideos();
            }
        });
        // Clearing the text fires the TextWatcher below, which already searches with the empty
        // string and refreshes. The explicit refresh here then runs once more with the same
        // result.
        btn_search_cancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (setting_soundeffect) {
                    Global.getEffect(MainActivity.this).start();
                }
                et_search.setText("");
                videoList = dbHelper.getAllVideos(false);
                refreshVideos();
                btn_search_cancel.setVisibility(View.INVISIBLE);
            }
        });

        // Shows the cancel button once there is text, and on Done re-runs the search. Returning
        // false leaves the event unconsumed, so the default Done handling, such as closing the
        // keyboard, still happens.
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (et_search.getText().toString().length() > 0) {
                    btn_search_cancel.setVisibility(View.VISIBLE);
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (setting_soundeffect) {
                        Global.getEffect(MainActivity.this).start();
                    }
                    if (is_download) {
                        videoList = dbHelper.searchData(et_search.getText().toString(), true);
                    } else {
                        videoList = dbHelper.searchData(et_search.getText().toString(), false);
                    }
                    refreshVideos();
                }
                return false;
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Scanning from the end means a removal only shifts characters that were already
                // checked. Example: "ab\nc" has length 4; at i = 3 the newline at index 2 is
                // removed and the scan continues at index 1 with "abc".
                int len = editable.length();

                // strip line breaks typed into the search field
                for (int i = len; i > 0; i--) {
                    if (editable.subSequence(i - 1, i).toString().equals("\n")) {
                        editable.replace(i - 1, i, "");
                    }
                }

                String text = editable.toString();
                if (text.length() > 0) {
                    btn_search_cancel.setVisibility(View.VISIBLE);
                }
                // Every text change plays the click effect when enabled, searches on the active
                // tab and rebuilds the whole strip.
                if (setting_soundeffect) {
                    Global.getEffect(MainActivity.this).start();
                }
                if (is_download) {
                    videoList = dbHelper.searchData(text, true);
                } else {
                    videoList = dbHelper.searchData(text, false);
                }
                refreshVideos();
            }
        });

    }

    /**
     * Runs after onCreate and again on return from the settings, player or billing screens. It
     * reopens the database when downloads are running, re-reads the shuffle setting, rebuilds the
     * strip and restarts the music.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Global.downloadList.size() > 0) {
            // onPause closes dbHelper, and it is reopened here only while Global.downloadList
            // holds entries.
            dbHelper.getWritableDatabase();
        }
        // Only the shuffle setting is re-read. The other settings keep the values read in
        // onCreate.
        setting_shuffle = sharedPreferences.getBoolean("s_shuffle", true);

        Global.isPage = 0;
        refreshVideos();
        if (setting_bgmusic) {
            Global.music.start();
        }

        // App events are activated here and deactivated in onPause, once per visible period.
        // Automated usage reporting is enabled on every resume with the given conversion id
        // string.
        AppEventsLogger.activateApp(this);

        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(this, "YOUR_CONVERSION_ID");
    }

    @Override
    protected void onPause() {
        // The database is closed and the music paused before super.onPause. The music is paused
        // only if background music was enabled in onCreate.
        dbHelper.close();
        if (setting_bgmusic) {
            Global.music.pause();
        }
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mProgressHUD.dismiss();
    }

    /**
     * Gate before the payment dialog. It asks for the sum of two random numbers, each from 1 to 7,
     * so the answer lies between 2 and 14. Example: 3 + 5 needs exactly "8", and because the
     * comparison is a string match, "08" or " 8" is rejected. A right answer closes this dialog
     * and opens showPayDailogBox; a wrong one shows an error alert whose OK also closes the gate
     * dialog.
     */
    private void showCalcDailogBox(final VideoDB video) {

        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dg_calc);
        // Touches outside the dialog do not close it. Only the cancel image, a correct answer or
        // the OK of the error alert do.
        dialog.setCanceledOnTouchOutside(false);
        Random random = new Random();
        final int first = random.nextInt(7) + 1;
        final int second = random.nextInt(7) + 1;
        String random_calc = getString(R.string.st_age_question) + " " + first + " + " + second + " ?";
        final EditText et_answer = (EditText) dialog.findViewById(R.id.et_answer);
        TextView tv_random_calc = (TextView) dialog.findViewById(R.id.tv_random_calc);
        tv_random_calc.setText(random_calc);
        ImageView iv_ok = (ImageView) dialog.findViewById(R.id.iv_ok);
        ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
        iv_ok.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String answer = et_answer.getText().toString();
                        if (answer != null && answer.equals(first + second + "")) {
                            dialog.dismiss();
                            showPayDailogBox(video);
                            Map<String, String> articleParams = new HashMap<String, String>();
                            articleParams.put("Answer", "OK");
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(getString(R.string.st_age_error))
                                    .setTitle(getString(R.string.st_ups));
                            Map<String, String> articleParams = new HashMap<String, String>();
                            articleParams.put("Answer", "Wrong");
                            builder.setNegativeButton(getString(R.string.st_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    dialog.dismiss();

                                    Map<String, String> articleParams = new HashMap<String, String>();
                                    articleParams.put("Answer", getString(R.string.st_cancel));
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
        iv_cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Last payment dialog shown, assigned each time showPayDailogBox runs.
     */
    Dialog mPayDialog;

    /**
     * Offers the monthly and yearly subscriptions and a restore button. A purchase goes through
     * the BillingProcessor, whose result reaches onProductPurchased after onActivityResult hands
     * it over.
     */
    private void showPayDailogBox(final VideoDB video) {

        final Dialog dialog = new Dialog(MainActivity.this);
        mPayDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dg_payment);
        dialog.setCanceledOnTouchOutside(false);
        ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
        TextView tv_pay_some = (TextView) dialog.findViewById(R.id.tv_pay_some);
        TextView tv_pay_all = (TextView) dialog.findViewById(R.id.tv_pay_all);
        Button btn_restore = (Button) dialog.findViewById(R.id.btn_restore);
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tv_pay_some.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Purchases are refused with a toast until onBillingInitialized has set
                // readyToPurchase, and the dialog then stays open.
                if (!readyToPurchase) {
                    showToast("Billing not initialized.");
                    return;
                }

                bp.subscribe(MainActivity.this, SUBSCRIPTION_MONTH_ID);

                Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("Period", "Month");
                dialog.dismiss();
            }
        });
        tv_pay_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!readyToPurchase) {
                    showToast("Billing not initialized.");
                    return;
                }

                bp.subscribe(MainActivity.this, SUBSCRIPTION_YEAR_ID);

                Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("Period", "Year");
                dialog.dismiss();
            }
        });
        btn_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restore reloads the owned purchases. The yearly IDs, current or older, are
                // checked before the monthly ones, so with both owned only the year flag is set.
                // If none is active, both flags and preferences are cleared. The strip is rebuilt
                // only after a successful load, and the dialog closes in every case.
                if (bp.loadOwnedPurchasesFromGoogle()) {
                    if (bp.isSubscribed(SUBSCRIPTION_YEAR_ID)
                            || bp.isSubscribed(SUBSCRIPTION_YEAR_ID_OLD)) {
                        subscrite_year = true;
                        edit.putBoolean("subscripte_year", true);
                        edit.commit();
                        showToast("Yearly Subscription Restored!");
                    } else if (bp.isSubscribed(SUBSCRIPTION_MONTH_ID)
                            || bp.isSubscribed(SUBSCRIPTION_MONTH_ID_OLD)) {
                        subscrite_month = true;
                        edit.putBoolean("subscripte_month", true);
                        edit.commit();
                        showToast("Monthly Subscription Restored!");
                    } else {
                        subscrite_year = false;
                        subscrite_month = false;
                        edit.putBoolean("subscripte_year", false);
                        edit.putBoolean("subscripte_month", false);
                        edit.commit();
                        showToast("No Subscription Results!");
                    }
                    refreshVideos();
                } else {
                    showToast("Restore Failed");
                }
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Fetches one thumbnail. It is not an AsyncTask: DownloadFileFromURL calls doInBackground
     * directly from its own background thread, one row after another. After a successful fetch it
     * marks the row's thumbnail flag in the database, and one caption name also triggers copying
     * bundled media.
     */
    class DownloadThumbFromURL {
        String out_filename;
        boolean isSuccess = true;
        VideoDB videoInfo = null;
        int percentage = 0;

        String doInBackground(String... f_url) {
            // Without a row there is nothing to mark, so it returns at once.
            if (videoInfo == null) return "";

            try {
                // When new File(out_filename).exists() is true the network fetch is skipped, and
                // only the database update below runs.
                File file = new File(out_filename);
                if (!file.exists()) {
                    URL url = new URL(f_url[0]);

                    URLConnection connection = url.openConnection();
                    connection.connect();
                    int fileLength = connection.getContentLength();

                    // input stream to read file - with 8k buffer
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    // Output stream to write file
                    FileOutputStream output = openFileOutput(out_filename, Context.MODE_PRIVATE);
                    byte data[] = new byte[1024];

                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // writing data to file
                        percentage = (int) (total * 100 / fileLength);
                        output.write(data, 0, count);
                    }
                    output.flush();

                    output.close();
                    input.close();
                }

                isSuccess = false;
                // The row is rewritten with its current paid, download, fail, iap and etc values
                // and with the thumbnail flag set to true.
                dbHelper.updateData(videoInfo.name, videoInfo.paid, videoInfo.download, true, videoInfo.fail, videoInfo.iap, videoInfo.etc);

                // happy_bul video and subtitle are copied from the bundled raw resources
                if (videoInfo.caption.equals("happy_bul.srt")) {
                    InputStream is = getResources().openRawResource(R.raw.happy_bul);
                    OutputStream os = openFileOutput("happy_bul.mp4", Context.MODE_PRIVATE);
                    byte[] buffer = new byte[1024];
                    int len;
                    try {
                        while ((len = is.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }
                    } finally {
                        is.close();
                        os.close();
                    }
                    InputStream is1 = getResources().openRawResource(R.raw.happy_bul_srt);
                    OutputStream os1 = openFileOutput("happy_bul.srt", Context.MODE_PRIVATE);
                    byte[] buffer1 = new byte[1024];
                    int len1;
                    try {
                        while ((len1 = is1.read(buffer1)) > 0) {
                            os1.write(buffer1, 0, len1);
                        }
                    } finally {
                        is1.close();
                        os1.close();
                    }

                    // After both copies the row is marked downloaded, with its thumbnail flag set
                    // and its fail flag cleared.
                    dbHelper.updateData(videoInfo.name, videoInfo.paid, true, true, false, videoInfo.iap, videoInfo.etc);
                }
            } catch (Exception e) {
                // Failures are only logged. The row keeps its old thumbnail flag, so the next list
                // download picks it up again in its thumbnail loop.
                Log.e("Error: >>>>>>>>>>>>>>>>>>>>>>", "GGGGGGGGGG" + e.getMessage());
                DownloadThumbFromURL downloadThumbFromURL = new DownloadThumbFromURL();
                downloadThumbFromURL.out_filename = videoInfo.image;
                downloadThumbFromURL.videoInfo = videoInfo;
            }
            return null;
        }
    }


    /**
     * Reads a plist of video entries from internal storage with a pull parser. Each dict starts a
     * new Video, and a key's text selects which field the following string's text fills. Size
     * values are summed into Global.videoTotalSize, which is reset to 0 at the start of each
     * parse.
     */
    public class ProductsPlistParsing {

        Context context;

        public ProductsPlistParsing(Context context) {
            this.context = context;
        }

        public List<Video> getProductsPlistValues(final String filename) throws XmlPullParserException, FileNotFoundException {

            FileInputStream is = openFileInput(filename);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, "UTF-8");

            List<Video> list = new ArrayList<>();
            Global.videoTotalSize = 0;

            try {
                int eventType = xpp.getEventType();
                Video video = null;
                String keystr = null;
                // These flags track whether the next text belongs to a key or a string. Both are
                // cleared after each use, so whitespace text between tags is ignored. Example: a
                // Name key followed by a string Intro sets keystr to Name, then video.name to
                // Intro.
                boolean keyflag = false;
                boolean stringflag = false;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("dict")) {
                            keyflag = false;
                            stringflag = false;
                            video = new Video();

                        } else if (xpp.getName().equals("key")) {
                            keyflag = true;
                            stringflag = false;
                        } else if (xpp.getName().equals("string")) {
                            keyflag = false;
                            stringflag = true;
                        }

                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (xpp.getName().equals("dict")) {
                            list.add(video);
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        String tmpstr = xpp.getText();

                        if (keyflag) {
                            keystr = tmpstr;
                            keyflag = false;
                            stringflag = false;
                        } else if (stringflag) {
                            // Keys other than the six listed leave the Video unchanged. keystr is
                            // reset afterwards, so a second string with no new key before it
                            // matches no case.
                            switch (keystr) {
                                case "Name":
                                    video.name = tmpstr;
                                    break;
                                case "Image":
                                    video.image = tmpstr;
                                    break;
                                case "Caption":
                                    video.caption = tmpstr;
                                    break;
                                case "Video":
                                    video.video = tmpstr;
                                    break;
                                case "Paid":
                                    video.paid = tmpstr;
                                    break;
                                case "Size":
                                    // A non-numeric Size throws NumberFormatException, which the
                                    // catch blocks here do not handle, so it reaches the caller.
                                    video.size = Float.valueOf(tmpstr);
                                    // Every Size entry adds to the list's total, which the
                                    // download-all free-space check reads.
                                    Global.videoTotalSize += video.size;
                                    break;
                            }
                            keystr = "";
                            keyflag = false;
                            stringflag = false;
                        }
                    }
                    eventType = xpp.next();
                }


            } catch (XmlPullParserException e) {
                // A parse error ends the loop, but the entries completed before it are still
                // returned.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The input stream is closed in every case, including after a parse or read
                    // error.
                    is.close();
                } catch (IOException ignored) {
                }
            }
            return list;
        }
    }

    /**
     * Background task behind the loading HUD. It downloads list.plist, records that a list exists,
     * parses the file and merges it into the database, fetches missing thumbnails, and finally
     * posts refreshVideos to the main thread. On failure it either retries once or falls back to
     * the stored rows or an error dialog.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        public String out_filename;
        public boolean isSuccess = true;
        public int percentage = 0;
        /**
         * Marks the single synchronous retry, so a second failure goes to the fallback branch
         * instead of retrying again.
         */
        public boolean isRetry = false;

        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file
                FileOutputStream output = openFileOutput(out_filename, Context.MODE_PRIVATE);
                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // writing data to file
                    publishProgress("" + (int) (total * 100 / fileLength));
                    percentage = (int) (total * 100 / fileLength);
                    output.write(data, 0, count);
                }
                output.flush();

                output.close();
                input.close();

                isSuccess = false;
                // The downloaded preference is written only after the file is complete. The
                // flag_downloadHistory value read in onCreate still reflects the state at launch,
                // and that value drives this run's error handling.
                edit.putBoolean("downloaded", true);
                edit.commit();

                ProductsPlistParsing parser = new ProductsPlistParsing(MainActivity.this);
                List<Video> list = null;
                try {
                    list = parser.getProductsPlistValues("list.plist");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }

                // Merge step: for each listed name an existing database row is reused as is,
                // keeping its download and thumbnail flags. Otherwise a new row is built from the
                // list entry, with paid true when the Paid string ends in "1", so "1" and "01" are
                // paid and "0" is not.
                List<VideoDB> tmplist = new ArrayList<VideoDB>();
                for (int i = 0; i < list.size(); i++) {
                    Video video = list.get(i);
                    VideoDB videoDB = dbHelper.getData(video.name);
                    if (videoDB == null) {
                        videoDB = new VideoDB();
                        videoDB.caption = video.caption;
                        videoDB.image = video.image;
                        videoDB.name = video.name;
                        videoDB.video = video.video;

                        if (video.paid.endsWith("1")) {
                            videoDB.paid = true;
                        } else {
                            videoDB.paid = false;
                        }

                        tmplist.add(videoDB);
                    } else {
                        tmplist.add(videoDB);
                    }
                }
                // The table is replaced only when the list yielded at least one row. Rows whose
                // names are missing from a non-empty list are dropped, and an empty list leaves
                // the table untouched.
                if (tmplist.size() > 0) {
                    dbHelper.emptyTable();
                    for (int i = 0; i < tmplist.size(); i++) {
                        dbHelper.insertData(tmplist.get(i));
                    }
                }

                // Thumbnails are fetched one by one on this background thread, for every row whose
                // flag is still false, before the strip is first drawn.
                videoList = dbHelper.getAllVideos(false);
                for (int i = 0; i < videoList.size(); i++) {
                    if (!videoList.get(i).thumb) {
                        DownloadThumbFromURL downloadThumbFromURL = new DownloadThumbFromURL();
                        downloadThumbFromURL.videoInfo = videoList.get(i);
                        downloadThumbFromURL.out_filename = downloadThumbFromURL.videoInfo.image;
                        downloadThumbFromURL.doInBackground(Global.server_path + downloadThumbFromURL.videoInfo.image);
                        publishProgress("downloaded+" + i);
                    }
                }
                mProgressHUD.dismiss();
                // refreshVideos runs once now and again 500 ms later on the main looper. It sizes
                // cells from the strip's measured height, so the second run rebuilds with whatever
                // height the layout has reached by then.
                if (!isFinishing()) {
                    runOnUiThread(Timer_Tick);
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(Timer_Tick, 500);
                }
            } catch (Exception e) {
                // If the activity is finishing, nothing else happens here, not even dismissing the
                // HUD; onDestroy dismisses it.
                if (isFinishing()) return null;
                // Once any bytes of the list have arrived, the whole download is retried once,
                // synchronously on this same thread. It starts again from the first byte.
                if (percentage > 0 && !isRetry) {
                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
                    downloadFileFromURL.isRetry = true;
                    downloadFileFromURL.out_filename = "list.plist";
                    downloadFileFromURL.doInBackground(Global.file_url);
                } else {
                    // list was never downloaded before
                    if (!flag_downloadHistory) {
                        if (!isFinishing()) {
                            runOnUiThread(Timer_Error);
                        }
                        mProgressHUD.dismiss();
                    } else {
                        // an earlier list is available
                        if (!isFinishing()) {
                            // The strip is drawn from the rows stored by that earlier list.
                            runOnUiThread(Timer_Tick);
                        }
                        mProgressHUD.dismiss();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Posted to the main thread by the list task. refreshVideos itself checks whether the activity
     * is finishing or destroyed.
     */
    public Runnable Timer_Tick = new Runnable() {
        public void run() {
            refreshVideos();
        }
    };

    /**
     * Shown only when the list download failed and no list was ever stored. The OK button just
     * closes the dialog.
     */
    public Runnable Timer_Error = new Runnable() {
        public void run() {

            if (isFinishing()) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Couldn't connect server.")
                    .setTitle("Error!");
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            builder.create().show();
        }
    };


    /**
     * Called from onStart and from both download-all paths whenever Global.isAllDownloading is
     * set.
     */
    public void showProgress() {

    }

    /**
     * Created in installSubscription and released in onDestroy, or before a new instance replaces
     * it. All purchase and restore calls go through it.
     */
    private BillingProcessor bp;
    /**
     * Set only by onBillingInitialized. It guards both subscribe buttons.
     */
    private boolean readyToPurchase = false;

    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

    /**
     * The current IDs are the ones offered for purchase and handled in onProductPurchased. The
     * _OLD IDs are only checked when restoring and when purchase history is restored.
     */
    private static final String SUBSCRIPTION_YEAR_ID = "yearly";
    private static final String SUBSCRIPTION_MONTH_ID = "monthly";
    private static final String SUBSCRIPTION_YEAR_ID_OLD = "yearly1";
    private static final String SUBSCRIPTION_MONTH_ID_OLD = "monthly1";

    private void installSubscription() {

        if (bp != null)
            bp.release();

        // An unavailable billing service only produces a toast; the processor is still created.
        if(!BillingProcessor.isIabServiceAvailable(this)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }

        bp = new BillingProcessor(this, LICENSE_KEY, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                showToast("ProductPurchased: " + productId);

                // Only the current yearly and monthly IDs set a flag here. Any other product ID
                // just shows the toast.
                if (productId.equals(SUBSCRIPTION_YEAR_ID)) {
                    subscrite_year = true;
                    edit.putBoolean("subscripte_year", true);
                    edit.commit();
                    refreshVideos();
                    Map<String, String> articleParams2 = new HashMap<String, String>();
                    articleParams2.put("Period", "Year");

                } else if (productId.equals(SUBSCRIPTION_MONTH_ID)) {
                    subscrite_month = true;
                    edit.putBoolean("subscripte_month", true);
                    edit.commit();
                    refreshVideos();
                    Map<String, String> articleParams2 = new HashMap<String, String>();
                    articleParams2.put("Period", "Month");
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // When none of the four IDs is active, both flags and preferences are cleared,
                // with an expiry toast only if a flag was set before. Every paid row in videoList
                // is then marked not downloaded and its local video file deleted. Only the rows in
                // videoList at that moment, which follow the active tab and search text, are
                // processed. The refresh below runs in both branches.
                if (bp.isSubscribed(SUBSCRIPTION_YEAR_ID)
                        || bp.isSubscribed(SUBSCRIPTION_MONTH_ID)
                        || bp.isSubscribed(SUBSCRIPTION_YEAR_ID_OLD)
                        || bp.isSubscribed(SUBSCRIPTION_MONTH_ID_OLD)) {

                } else {
                    if (subscrite_month || subscrite_year) {
                        showToast("Subscription Expired");
                    }
                    subscrite_year = false;
                    subscrite_month = false;
                    edit.putBoolean("subscripte_year", false);
                    edit.putBoolean("subscripte_month", false);
                    edit.commit();

                    // paid videos are removed once the subscription is gone
                    for (int i = 0; i < videoList.size(); i++) {
                        VideoDB videoDB = videoList.get(i);

                        if (videoDB.paid) {
                            dbHelper.updateData(videoDB.name,
                                    videoDB.paid, false, videoDB.thumb, videoDB.fail, videoDB.iap, videoDB.etc);

                            Context context = getBaseContext();
                            File file = context.getFileStreamPath(videoDB.video);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }

                refreshVideos();
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                showToast("onBillingError: " + Integer.toString(errorCode));
            }

            @Override
            public void onBillingInitialized() {
                readyToPurchase = true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first chance at every result. Only results it does not
        // handle reach the default implementation.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        // The HUD and the billing processor are released before super.onDestroy. The destroyed
        // flag is set last for isDestroyed on older platforms.
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
        }
        if (bp != null)
            bp.release();
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        // From API 18 the platform value is returned. Below that level, the flag set at the end of
        // onDestroy answers instead, so refreshVideos can use one check on every platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return super.isDestroyed();
        }
        return destroyed;
    }
}
