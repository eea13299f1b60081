/*
 * Fills a list whose first row is a header showing one theme's screenshots and whose other rows
 * show themes from a list set through resetItems. The header's small pager and the activity's
 * full-screen pager both show the same screenshot list and follow each other's page through
 * PageSync listeners. Tapping a screenshot animates the full pager between a shrunk, raised state
 * and full size, hiding or restoring the rest of the screen. A handler loop pages the small pager
 * automatically until full view is first opened, and onDestroy must be called to cancel its
 * pending run.
 */
package com.dorritix.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.startapp.sdk.adsbase.StartAppAd;
import com.dorritix.theme.common.PagerTransformer;
import com.dorritix.theme.common.ThemeJsonFactory;
import com.dorritix.theme.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ThemeList in MainActivity
 */
public class MainAdapter extends RecyclerView.Adapter<MainAdapter.Holder> {

    /**
     * Position 0 is always the header; after it, odd positions use TYPE_THEME (layout
     * adapter_theme2) and even positions use TYPE_THEME_2 (layout adapter_theme).
     */
    private static final int TYPE_THEME = 2;
    private static  final int TYPE_THEME_2 = 3;
    public static final int TYPE_HEADER = 1;

    /**
     * Holds the adapter's own copy of the themes, shifted by one against adapter positions because
     * of the header: position 3 shows mItems.get(2).
     */
    private final List<ThemeJsonFactory.ThemeApp> mItems = new ArrayList<>();


    private LayoutInflater mInflater;

    private ViewPager mPager;
    /**
     * Looked up in the activity layout rather than in a row, so it lives outside the list and is
     * shared by every bind of the header.
     */
    private ViewPager mPagerFull;
    final private ThemeJsonFactory.MyThemeApp _myTheme;
    private ScreenPagerAdapter pagerAdapter;
    private LinearLayout.LayoutParams parentLp;
    private FrameLayout.LayoutParams pagerlp;
    /**
     * The full pager animates between this scale and 1. transitionY is replaced in the constructor
     * by 75 dp in pixels.
     */
    private float scaleFactor = 0.44f ;
    private int transitionY = 100;
    /**
     * Set when a full-view or small-view animation starts and cleared in its end listener, so a
     * second tap during the 200 ms run is ignored.
     */
    private boolean animating = false;
    /**
     * Counts returns to small view; an ad is shown on the 2nd, 4th, 6th and later even counts.
     */
    int adCounter = 0;
    // Auto-scroll direction of the screen pager; 0 stops the auto-scroll
    private int scrollDirection = 0;
    private Handler mHandler = new Handler();
    /**
     * Ping-pongs the small screen pager between its first and last page every 2500 ms. With 4
     * pages it goes 0,1,2,3,2,1,0,1 and so on. Since page + scrollDirection stays within
     * 0..count-1, the modulo never wraps.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            // onFullView sets scrollDirection to 0, so this stops the loop without reposting. Only
            // bindHeader starts it again, and it does not reset scrollDirection.
            if (scrollDirection == 0) return;

            int count = mPager.getAdapter().getCount();
            if (count == 0) return;

            int page = mPager.getCurrentItem();

            // The last-page check runs first, so a single page gives scrollDirection -1 and
            // (0 - 1) % 1 == 0 keeps it on page 0.
            if (page >=  (count - 1) ) {
                scrollDirection = -1;
            } else if (page == 0 ){
                scrollDirection = 1;
            }
            mPager.setCurrentItem( (page + scrollDirection) % count, true);
            mHandler.postDelayed(this, 2500);
        }
    };

    private final MainActivity activity;

    /**
     * Sizes are computed once from the display. With a 1920 px tall screen, pagerHeight is 960,
     * the header frame is 1019 px tall (960 * 1.062) and the small pager is 585 px wide (960 *
     * 0.61016949). scrollDirection starts at 1 so the first run of the auto-scroll moves forward.
     */
    MainAdapter(MainActivity activity, ThemeJsonFactory.MyThemeApp _theme){
        _myTheme = _theme;
        this.activity  =activity;
        mInflater = activity.getLayoutInflater();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int pagerWidth = metrics.widthPixels;
        int pagerHeight = (int) (metrics.heightPixels * 0.50f);
        // On a 2.0 density screen this gives 150 px.
        transitionY = (int) (75 * metrics.density);
        mPagerFull = (ViewPager) activity.findViewById(R.id.pager_full_view);
        parentLp = new LinearLayout.LayoutParams(pagerWidth, (int)(pagerHeight *1.062f));
        parentLp.gravity= Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        pagerlp = new FrameLayout.LayoutParams((int) (pagerHeight * 0.61016949f), pagerHeight);
        pagerlp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        scrollDirection = 1;
    }

    /**
     * Runs on every header bind, so both pager fields and listeners are replaced each time. Each
     * pager gets its own ScreenPagerAdapter over the same screenshot list, so their page counts
     * match; only the page layout differs.
     */
    private void bindHeader(Holder vh){
        mPager = (ViewPager) vh.itemView.findViewById(R.id.screen_pager);
        pagerAdapter = new ScreenPagerAdapter(this, _myTheme.screens, R.layout.layout_fullview);
        ((TextView) vh.itemView.findViewById(R.id.tv_theme_downloads)).setText(""+_myTheme.download);
        ((TextView) vh.itemView.findViewById(R.id.tv_theme_ratings)).setText(""+_myTheme.rating);
        vh.itemView.findViewById(R.id.im_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showTip(activity);
            }
        });

        vh.itemView.findViewById(R.id.btn_theme_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.applyTheme(activity);
            }
        });
        // Each pager gets a listener that moves the other one, so swiping either pager keeps both
        // on matching pages. The last bind's listeners go first, so rebinds do not pile them up.
        mPager.clearOnPageChangeListeners();
        mPagerFull.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new PageSync(mPagerFull));
        mPagerFull.addOnPageChangeListener(new PageSync(mPager));
        mPager.setPageTransformer(true, new PagerTransformer());
        // A limit equal to the page count keeps every screenshot page alive once created.
        mPager.setOffscreenPageLimit(pagerAdapter.getCount());
        mPagerFull.setOffscreenPageLimit(pagerAdapter.getCount());

        mPagerFull.setAdapter(pagerAdapter);
        mPager.setAdapter(new ScreenPagerAdapter(this, _myTheme.screens, R.layout.layout_screen));
        // The heading above the theme rows is hidden while the theme list is empty.
        vh.itemView.findViewById(R.id.lin_header_recommend_themes).setVisibility(mItems.size() == 0 ? View.GONE : View.VISIBLE);

        // Removing the pending run first keeps repeated binds from starting a second auto-scroll
        // loop.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 2500);
    }

    /**
     * Stops the auto-scroll, so that its pending run does not outlive the activity.
     */
    void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Returns true when the back press was used to leave full view. It still returns true if an
     * animation is running, even though onSmallView then does nothing.
     */
    public boolean onBackPressed() {
        if (mPagerFull.getVisibility() == View.VISIBLE) {
            onSmallView();
            return true;
        }
        return false;
    }

    private void onSmallView() {
        if (animating) return;
        if (activity == null) return;

        // Clears the system UI flags set in onFullView.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // The end offset also moves up by the activity's getScrollY value: with transitionY 150
        // and a scroll of 40, the pager ends at -190.
        int scroll = -activity.getScrollY();
        ObjectAnimator mPagerAnimatorX = ObjectAnimator.ofFloat(mPagerFull, View.SCALE_X, 1f, scaleFactor );
        ObjectAnimator mPagerAnimatorY = ObjectAnimator.ofFloat(mPagerFull, View.SCALE_Y, 1f, scaleFactor );
        ObjectAnimator mPagerAnimatorTransY = ObjectAnimator.ofFloat(mPagerFull, View.TRANSLATION_Y, 0f ,-transitionY+scroll);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(mPagerAnimatorX,mPagerAnimatorY,mPagerAnimatorTransY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Hiding waits for the end of the animation so the shrink stays visible;
                        // until then the full pager still counts as visible for onBackPressed and
                        // page taps.
                        mPagerFull.setVisibility(View.GONE);
                        animating = false;
                    }
        });
        animating = true;
        animatorSet.start();
        // Restores the views that onFullView made invisible.
        activity.findViewById(R.id.frame).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        adCounter++;
        if (adCounter % 2 == 0) {
            StartAppAd.showAd(activity);
        }
    }

    /**
     * Runs the reverse of onSmallView's animation, from the shrunk, raised state to full size.
     */
    private void onFullView()
    {
        if (animating ) return;

        // Stops the auto-scroll; onSmallView does not restart it.
        scrollDirection = 0;

        if (mRunnable != null) { mHandler.removeCallbacks(mRunnable);}

        final View v = activity.getWindow().getDecorView();
        int scroll = -activity.getScrollY();

        // Hides the status bar while full view is shown.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Made visible before the animation starts so the growth from the small scale is seen.
        mPagerFull.setVisibility(View.VISIBLE);
        ObjectAnimator mPagerAnimatorX = ObjectAnimator.ofFloat(mPagerFull, View.SCALE_X, scaleFactor, 1f);
        ObjectAnimator mPagerAnimatorY = ObjectAnimator.ofFloat(mPagerFull, View.SCALE_Y, scaleFactor, 1f);
        ObjectAnimator mPagerAnimatorTransY = ObjectAnimator.ofFloat(mPagerFull, View.TRANSLATION_Y, -transitionY+scroll, 0f);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(mPagerAnimatorX,mPagerAnimatorY,mPagerAnimatorTransY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animating = false;
            }
        });
        animating = true;
        animatorSet.start();

        // INVISIBLE rather than GONE keeps the space of the hidden views, so the layout does not
        // shift while full view covers it.
        activity.findViewById(R.id.main_content).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.frame).setVisibility(View.INVISIBLE);
    }

    /**
     * Copies the given items into the adapter's own list. notifyDataSetChanged also rebinds the
     * header, which refreshes the recommendation heading's visibility and restarts the handler
     * loop.
     */
    void resetItems(List<ThemeJsonFactory.ThemeApp> items){
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        if (position % 2 == 0) return TYPE_THEME_2;
        else return TYPE_THEME;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty theme list still shows one row.
        return mItems.size() + 1;
    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header's frame and pager get the sizes computed in the constructor when the row is
        // created, not on each bind.
        if (viewType == TYPE_HEADER){
            Holder vh =  new Holder(mInflater.inflate(R.layout.adapter_header_item, parent, false));
            vh.itemView.findViewById(R.id.frame).setLayoutParams(parentLp);
            vh.itemView.findViewById(R.id.screen_pager).setLayoutParams(pagerlp);
            return vh;
        }
        return new ItemHolder(mInflater.inflate(viewType == TYPE_THEME ? R.layout.adapter_theme2 : R.layout.adapter_theme,  parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        if (holder instanceof ItemHolder) {
            // Shifts by one to skip the header row.
            final ThemeJsonFactory.ThemeApp mItem = mItems.get(position - 1);
            ((ItemHolder) holder).onBindView(this, mItem);
        } else {
            bindHeader(holder);
        }
    }


    protected void onItemClick(ThemeJsonFactory.ThemeApp item) {
        // A click on a row with no item or an empty app name does nothing; otherwise the theme's
        // package is opened through Utils.openMarketPackage.
        if (item == null  || item.appname.isEmpty()) return;

        Utils.openMarketPackage(activity, item.packagename);
    }


    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the title, thumbnail and theme_parent views looked up once per row, so binds do not
     * search the row again.
     */
    public static class ItemHolder extends Holder {
        protected final TextView tvTitle;
        protected final ImageView imageThumb;

        protected final View root;
        public ItemHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView)itemView.findViewById(R.id.tv_theme_name);
            imageThumb = (ImageView) itemView.findViewById(R.id.im_card_theme);
            root = itemView.findViewById(R.id.theme_parent);
        }

        public void onBindView(final MainAdapter adapter, final ThemeJsonFactory.ThemeApp  item) {

            // A recycled row keeps its old listener, so the empty case sets a do-nothing listener
            // before returning; it shows theme_parent instead of filling the title and thumbnail.
            if (item == null || item.appname.isEmpty()) {
                root.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                return;
            }
            root.setVisibility(View.GONE);
            tvTitle.setText(item.appname);

            // Glide.with(activity) ties the load to the activity's lifecycle.
            Glide.with(adapter.activity)
                    .load(item.coverurl)
                    .into(imageThumb);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.onItemClick(item);
                }
            });
        }
    }

    /**
     * One instance serves each pager; layoutId chooses the page layout, full-view or small. The
     * screenshot list is held by reference, not copied.
     */
    private static class ScreenPagerAdapter extends PagerAdapter {
        private final LayoutInflater mInflater;
        private List<String> _items;
        private int layoutId;
        private MainAdapter adapter;

        ScreenPagerAdapter(MainAdapter adapter, List<String> items, int layoutId){
            this.adapter = adapter;
            this.layoutId = layoutId;
            mInflater = adapter.mInflater;
            _items = items;
        }

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item = mInflater.inflate(layoutId, container, false);
            ImageView imageView = (ImageView) item.findViewById(R.id.image);
            final Context context = imageView.getContext();
            // Each screenshot string is handed to Glide as the image source for the page.
            Glide.with(context).load(_items.get(position)).into(imageView);
            // The page must be added to the container here; returning the view itself as the key
            // is what lets isViewFromObject compare by identity and destroyItem remove it.
            container.addView(item);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same listener serves both pagers, so the full pager's visibility decides
                    // the direction: a tap on a small page opens full view and a tap while full
                    // view shows closes it.
                    if (adapter.mPagerFull.getVisibility() == View.VISIBLE) {
                        adapter.onSmallView();
                    } else {
                        adapter.onFullView();
                    }
                }
            });

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Moves the other pager, given at construction, whenever this pager selects a page, so a swipe
     * on either pager or an auto-scroll step carries over to the other.
     */
    private static class PageSync implements ViewPager.OnPageChangeListener {
        private ViewPager otherPager;

        PageSync(ViewPager otherPager) {
            this.otherPager = otherPager;
        }

        @Override
        public void onPageSelected(int position) {
            otherPager.removeOnPageChangeListener(this);
            // The jump is not smooth. Positions 0 to 4 pass through unchanged; position 6 would
            // become 1.
            otherPager.setCurrentItem(position % 5);
            otherPager.addOnPageChangeListener(this);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

}
