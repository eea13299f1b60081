/*
 * Stand-in for the support library's ViewCompat, which no registry here serves: the one call the
 * app makes, answered by the framework.
 */
package android.support.v4.view;

import android.view.View;

/**
 * Holds only isAttachedToWindow, unlike the support ViewCompat's many helpers.
 */
public class ViewCompat {
    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
