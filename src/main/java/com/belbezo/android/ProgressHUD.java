/*
 * Builds and shows a themed loading dialog with a spinner image and an optional message. The
 * static show method is the entry point: it inflates the layout, hides the message view when the
 * text is null or empty, applies the cancel settings and shows the dialog. The spinner animation
 * only starts once the window's focus changes.
 */
package com.belbezo.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** A loading dialog: the spinner animation with an optional message under it. */
public class ProgressHUD extends Dialog {
    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
        // The background of spinnerImageView must be an AnimationDrawable or this cast throws;
        // start is called on every focus change, both gain and loss.
        AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
        spinner.start();
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
        // The layout must be set before findViewById, or the lookup finds no message view.
        dialog.setContentView(R.layout.progress_hud);
        TextView text = (TextView) dialog.findViewById(R.id.message);
        if (message == null || message.length() == 0) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(message);
        }
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
