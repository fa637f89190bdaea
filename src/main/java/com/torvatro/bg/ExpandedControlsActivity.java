package com.torvatro.bg;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/** The cast screen opened once a queue is loaded on the receiver. */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
