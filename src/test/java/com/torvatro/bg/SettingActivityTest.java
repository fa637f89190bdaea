/*
 * Starts MainActivity and checks that background music is playing, then opens SettingActivity with
 * the intent the settings button started. Each switch is found by a tag equal to its preference
 * key. One click must flip both the switch and the stored value, and the s_bgmusic switch starts
 * and stops Global.music at once.
 */
package com.torvatro.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;

import com.torvatro.bg.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

public class SettingActivityTest extends AppTest {
    @Test
    public void eachToggleShowsAndStoresItsSettingAndTheMusicFollowsAtOnce() {
        MainActivity main = startMain();
        SharedPreferences preferences = main.getSharedPreferences(Global.app, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("s_shuffle", false).commit();
        // EMULATE makes the shadow player respond to calls made in an invalid state as a real
        // MediaPlayer would.
        shadowOf(Global.music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Three seconds of main-looper time let whatever the app posts to start the music run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Global.music.isPlaying());

        main.btn_setting.performClick();
        // The settings click plays the sound effect.
        assertTrue(Global.getEffect(main).isPlaying());
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        for (String key : new String[]{"s_bgmusic", "s_soundeffect", "s_subtitles", "s_searchfield", "s_shuffle", "s_autoplay"}) {
            Switch toggle = settings.getWindow().getDecorView().findViewWithTag(key);
            // Every switch starts checked except s_shuffle, which was stored as false above.
            boolean shown = !key.equals("s_shuffle");
            assertEquals(key, shown, toggle.isChecked());
            toggle.performClick();
            // The stored value now holds the flipped state, so the default true never decides the
            // result.
            assertEquals(key, !shown, preferences.getBoolean(key, true));
        }
        // The loop turned s_bgmusic off, which stopped the music; clicking it again restarts
        // playback.
        assertFalse(Global.music.isPlaying());
        settings.getWindow().getDecorView().findViewWithTag("s_bgmusic").performClick();
        assertTrue(Global.music.isPlaying());

        settings.findViewById(R.id.btn_setting_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
