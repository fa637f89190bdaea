package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Stand-in for the cast framework's expanded controller, which no registry here serves: a
 * screen that shows the title of what the receiver is playing.
 */
public class ExpandedControllerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a title; Cast's screen has playback controls.
        TextView title = new TextView(this);
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        MediaInfo media = session == null ? null : session.getRemoteMediaClient().getMediaInfo();
        if (media != null) {
            title.setText(media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        }
        setContentView(title);
    }
}
