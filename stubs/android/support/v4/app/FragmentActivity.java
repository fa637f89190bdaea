package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity, which no registry here serves: a plain
 * Activity. javac needs the type to choose among Glide.with's overloads.
 */
public class FragmentActivity extends Activity {
}
