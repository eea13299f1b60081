/*
 * Runs the theme's main screen. It shows a start-up splash, sizes a status-bar spacer view, blurs
 * the cover image into a background, and lists themes in a two-column grid whose header spans both
 * columns. Themes arrive asynchronously through a load delegate that refills the adapter, and
 * preference values then decide whether to ask for a rating. The adapter also handles back presses
 * and teardown. A scroll listener keeps a running vertical offset that getScrollY exposes.
 */
package com.dorritix.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.startapp.sdk.ads.splash.SplashConfig;
import com.startapp.sdk.adsbase.StartAppAd;
import com.dorritix.theme.common.BlurTransform;
import com.dorritix.theme.common.ThemeJsonFactory;
import com.dorritix.theme.common.Utils;

import java.util.List;

public class MainActivity extends Activity {
    private MainAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private ThemeJsonFactory.MyThemeApp themeapp;
    private ImageView imageBlur;
    /**
     * Sets the statusbar view's height to the system status bar height so that content below it
     * starts under the bar. On releases before KitKat the view is left unchanged.
     */
    public void updateStatusBarHeight() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = -1;
            // Looks up the platform's own status_bar_height dimension. getIdentifier returns 0
            // when that dimension is absent, which selects the fallback.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            } else {
                // Fallback status bar height in dp
                int heightDp = 25;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    heightDp = 24;
                }
                // Converts dp to pixels and rounds up. For example, 24 dp at density 2.75 gives
                // ceil(66.0) = 66 px, and 25 dp at density 1.5 gives ceil(37.5) = 38 px.
                statusBarHeight = (int) Math.ceil(heightDp * this.getResources().getDisplayMetrics().density);
            }
            if (statusBarHeight > 0) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
                View statusbar = this.findViewById(R.id.statusbar);
                statusbar.setLayoutParams(params);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Lets the adapter release what it holds before the activity is torn down.
        mAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the splash with the app's own layout before the content view is set.
        StartAppAd.showSplash(this, savedInstanceState,
        SplashConfig.getDefaultSplashConfig().setTheme(SplashConfig.Theme.USER_DEFINED).setCustomScreen(R.layout.splashview)
        );
        setContentView(R.layout.activity_main);
        updateStatusBarHeight();

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_themelist);
        findViewById(R.id.ib_action_more_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });
        imageBlur = (ImageView) findViewById(R.id.im_blur_bg);
        // The theme description read here feeds the blurred background, the adapter and, later,
        // the load delegate.
        themeapp = ThemeJsonFactory.readMyTheme(getApplicationContext());
        // Loads the cover as a bitmap and blurs it before it is placed behind the list.
        Glide.with(this)
                .load(themeapp.coverurl)
                .asBitmap()
                .transform(new BlurTransform(this))
                .into(imageBlur);

        GridLayoutManager lGrid = new GridLayoutManager(getApplicationContext(), 2);
        // The header spans both columns of the 2-column grid, all others take one. mAdapter is
        // set before the RecyclerView gets this layout manager, so it is not null when spans are
        // queried.
        lGrid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getItemViewType(position) == MainAdapter.TYPE_HEADER ? 2 : 1;
            }
        });
        mRecyclerView.setLayoutManager(lGrid);

        mAdapter = new MainAdapter(this, themeapp);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is positive when scrolling down, so scrollPos tracks the total vertical
                // offset since the list was created. getScrollY returns it.
                scrollPos += dy;
            }
        });
        mRecyclerView.setAdapter(mAdapter);


        load();
    }

    /**
     * Builds the overflow popup each time it opens. Each handled item returns true, and an unknown
     * id returns false so that the click is not consumed.
     */
    private void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_rate) {
                    Utils.openMarketPackage(MainActivity.this, getPackageName());
                    return true;
                }

                if (item.getItemId() == R.id.menu_share) {
                    Utils.shareTheme(MainActivity.this, getResources().getString(R.string.theme_title));
                    return true;
                }

                if (item.getItemId() == R.id.menu_delete) {
                    Utils.deleteTheme(MainActivity.this);
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void onBackPressed() {
        // The adapter gets the first chance to consume a back press. The activity handles back
        // normally only when the adapter returns false.
        if (mAdapter.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Starts the asynchronous theme load. The delegate both receives the resulting list and gives
     * the loader the theme description read in onCreate.
     */
    public void load()
    {
        ThemeJsonFactory.startloadThemes(getApplicationContext(), new ThemeJsonFactory.IOnThemeLoadDelegate() {
            @Override
            public void onThemesLoaded(List<ThemeJsonFactory.ThemeApp> themeApps) {
                // Items are replaced before the rating check, so the list is filled whether or not
                // the prompt appears.
                mAdapter.resetItems(themeApps);

                SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean isnotapplied = mpref.getBoolean("ISNOTAPPLIED", true);

                // The prompt needs three things: ISNOTAPPLIED stored as false (the default true
                // means no prompt), more than 60 000 ms since APPLIEDTIME, and TOTAL_APPLIED under
                // 5. For example, APPLIEDTIME 90 s ago with TOTAL_APPLIED 2 shows the prompt,
                // while 30 s ago does not.
                if (!isnotapplied)
                {
                    long appliedtime = mpref.getLong("APPLIEDTIME", 0);
                    int timesapplied = mpref.getInt("TOTAL_APPLIED", 0);
                    boolean showratings = System.currentTimeMillis() - appliedtime > 60000;

                    if (showratings && timesapplied < 5)
                    {
                        showRateAlert();
                    }
                }
            }

            @Override
            public ThemeJsonFactory.MyThemeApp getThemeApp() {
                return themeapp;
            }
        });
    }

    public int getScrollY() {
        return scrollPos;
    }

    /**
     * Added to by the scroll listener and starts at 0 for each new activity instance.
     */
    private int scrollPos = 0;

    private void showRateAlert() {
        final SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Sets ISNOTAPPLIED back to true and stamps APPLIEDTIME before showing the dialog. load
        // therefore won't prompt again until ISNOTAPPLIED is stored as false once more.
        mpref.edit()
                .putBoolean("ISNOTAPPLIED", true)
                .putLong("APPLIEDTIME", System.currentTimeMillis())
                .apply();

        final AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.title_dialog_rate, getString(R.string.theme_title)))
                .setMessage(getString(R.string.message_dialog_rate, getString(R.string.theme_title)))
                .setPositiveButton(R.string.btn_dialog_rate,  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openMarketPackage(MainActivity.this, getPackageName());

                        // TOTAL_APPLIED grows only when the positive button is tapped, and from 5
                        // on the check in load no longer passes. The later button closes the
                        // dialog without changing it.
                        int timesapplied = mpref.getInt("TOTAL_APPLIED", 0);
                        mpref.edit().putInt("TOTAL_APPLIED", ++timesapplied).apply();
                    }
                })
                .setNegativeButton(R.string.btn_dialog_later, null).create();

        // Posting show() to the UI thread lets this run from the load callback whatever thread
        // that callback uses.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });
    }
}
