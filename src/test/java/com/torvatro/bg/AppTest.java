/*
 * Base for the Robolectric tests. When the class loads it starts a local HTTP server over
 * stubs/server and sets the server_path system property, which Global reads for its server
 * address. Before each test every media source gets a fixed duration. waitFor pumps the main
 * looper until a condition holds, and startMain uses it to wait until MainActivity's grid is
 * filled and its progress dialog is closed. names reads the grid back as text.
 */
package com.torvatro.bg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Serves stubs/server on this machine, points the app at it through the server_path setting, and
 * tells the host about media (Robolectric plays none by itself).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static HttpServer server;
    /**
     * A static initializer, so the server and the property exist before any test method of a
     * subclass runs.
     */
    static final String SERVER = startServer();

    private static String startServer() {
        try {
            // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The request path resolves under stubs/server in the working directory:
                // /list.plist reads stubs/server/list.plist.
                Path file = Paths.get("stubs/server", exchange.getRequestURI().getPath());
                byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
                // A missing or empty file answers 404 with length -1, meaning no body; any other
                // file answers 200 with its exact length.
                exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("server_path", url);
            return url;
        } catch (IOException e) {
            // An I/O failure surfaces as an unchecked exception from class loading.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void tellHostAboutMedia() {
        // Every media source reports 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the main looper, moving its clock, until the condition holds or ten seconds pass. */
    static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit of ten seconds. Each round advances the looper's clock 50 ms, running
        // the tasks that fall due, then sleeps 10 ms of real time so background threads can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The names in the grid, cell by cell. */
    static String names(MainActivity activity) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < activity.ll_main_tb.getChildCount(); i++) {
            View cell = activity.ll_main_tb.getChildAt(i);
            names.append(((TextView) cell.findViewById(R.id.tv_main_text1)).getText()).append("|");
            // The second name is added only when that slot is visible, so a cell gives "A|" or
            // "A|B|".
            if (cell.findViewById(R.id.rl_main_second).getVisibility() == View.VISIBLE) {
                names.append(((TextView) cell.findViewById(R.id.tv_main_text2)).getText()).append("|");
            }
        }
        return names.toString();
    }

    /** MainActivity, started, with its list shown and loaded. */
    static MainActivity startMain() {
        // setup drives the activity through create, start and resume before the wait.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.ll_main_tb.getChildCount() > 0 && !activity.mProgressHUD.isShowing());
        return activity;
    }
}
