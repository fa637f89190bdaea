package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Stand-in for the support library's MediaRouteButton, which no registry here serves: a button
 * showing the remote indicator. CastButtonFactory gives it its click, which connects or
 * disconnects the stand-in cast receiver.
 */
public class MediaRouteButton extends ImageButton {
    /**
     * Unlike the library's MediaRouteButton, which extends View, this is an ImageButton.
     */
    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoteIndicatorDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
