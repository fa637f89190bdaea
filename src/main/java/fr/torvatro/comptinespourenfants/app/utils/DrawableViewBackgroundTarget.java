/*
 * Adapts the generic view-background target to Drawable resources, passing each delivered drawable
 * straight to the inherited setBackground.
 */
package fr.torvatro.comptinespourenfants.app.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

public class DrawableViewBackgroundTarget extends ViewBackgroundTarget<Drawable> {

    public DrawableViewBackgroundTarget(View view) {
        super(view);
    }

    @Override
    protected void setResource(Drawable resource) {
        setBackground(resource);
    }
}
