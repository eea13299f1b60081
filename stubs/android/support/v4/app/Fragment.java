/*
 * Stand-in for the support library's Fragment, which no registry here serves: Glide 3.7.0 names it
 * in its with(...) calls, so it must exist to compile; the app uses none.
 */
package android.support.v4.app;

/**
 * Empty, unlike the support Fragment, which has a lifecycle and views.
 */
public class Fragment {
}
