/*
 * Copies happy.png into the app's files directory and loads it with Glide into a
 * DrawableViewBackgroundTarget wrapping a plain 160×90 view. The test then polls until the view
 * has a background and checks it is a GlideBitmapDrawable 160 wide.
 */
package fr.torvatro.comptinespourenfants.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.target.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawableViewBackgroundTargetTest {
    @Test
    @SuppressWarnings("unchecked")
    public void theReadmeExampleLeavesTheLoadedImageAsTheViewsBackground() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File imageFile = context.getFileStreamPath("happy.png");
        Files.copy(Paths.get("stubs/server/happy.png"), imageFile.toPath());
        View view = new View(context);
        // Fixed layout params give the view target its size without a layout pass, which Glide
        // needs before it loads.
        view.setLayoutParams(new ViewGroup.LayoutParams(160, 90));

        // The README's example: Glide 3 hands the target a GlideDrawable, which is a Drawable.
        Glide.with(context).load(imageFile).into((Target) new DrawableViewBackgroundTarget(view));

        // Polls at most 200 times, about 4 s of real time. Each pass sleeps so Glide's worker
        // threads can decode, then idles the main looper so the result reaches the view.
        for (int i = 0; i < 200 && view.getBackground() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(view.getBackground() instanceof GlideBitmapDrawable);
        assertEquals(160, view.getBackground().getIntrinsicWidth());
    }
}
