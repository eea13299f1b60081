/*
 * Stand-in for the support library's GridLayoutManager, which no registry here serves: the
 * framework's hidden copy, with its SpanSizeLookup.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends com.android.internal.widget.GridLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
