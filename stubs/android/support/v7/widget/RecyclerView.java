/*
 * Stand-in for the support library's RecyclerView, which no registry here serves: the framework's
 * hidden copy does the work, and its Adapter, ViewHolder and LayoutManager are inherited as they are.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends com.android.internal.widget.RecyclerView {
    /**
     * Only this constructor here; the support library also has RecyclerView(Context).
     */
    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hands scroll events on with this class's RecyclerView type, as the support library does.
     */
    public abstract static class OnScrollListener extends com.android.internal.widget.RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(com.android.internal.widget.RecyclerView recyclerView, int dx, int dy) {
            onScrolled((RecyclerView) recyclerView, dx, dy);
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
