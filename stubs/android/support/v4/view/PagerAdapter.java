/*
 * Stand-in for the support library's PagerAdapter, which no registry here serves: the framework's
 * hidden copy, which the ViewPager stand-in takes.
 */
package android.support.v4.view;

public abstract class PagerAdapter extends com.android.internal.widget.PagerAdapter {
}
