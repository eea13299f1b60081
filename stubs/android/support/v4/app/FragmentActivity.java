/*
 * Stand-in for the support library's FragmentActivity, which no registry here serves: Glide 3.7.0
 * names it in its with(...) calls, so it must exist to compile; the app uses none.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the support FragmentActivity, which hosts fragments.
 */
public class FragmentActivity extends Activity {
}
