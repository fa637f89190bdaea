package fr.torvatro.comptinespourenfants.app.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * A Glide target that shows what it loads as the view's background: subclasses turn the loaded
 * resource into a Drawable in setResource.
 */
public abstract class ViewBackgroundTarget<Z> extends ViewTarget<View, Z> {

    public ViewBackgroundTarget(View view) {
        super(view);
    }

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) {
        // glideAnimation is ignored, so the resource appears without a transition.
        setResource(resource);
    }

    protected abstract void setResource(Z resource);

    protected void setBackground(Drawable drawable) {
        // View.setBackground needs API level 16 or later.
        view.setBackground(drawable);
    }
}
