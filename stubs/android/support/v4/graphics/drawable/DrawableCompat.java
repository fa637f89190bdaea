package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's DrawableCompat, which no registry here serves: hands on to
 * the platform's Drawable.setTint.
 */
public final class DrawableCompat {
    private DrawableCompat() {
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
