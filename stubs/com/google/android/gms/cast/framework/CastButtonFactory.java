package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

/** Stand-in for the cast framework's CastButtonFactory: the route button toggles the session. */
public class CastButtonFactory {
    public static void setUpMediaRouteButton(final Context context, MediaRouteButton button) {
        // Real one shows a route chooser.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CastContext.getSharedInstance(context).getSessionManager().toggleSession();
            }
        });
    }
}
