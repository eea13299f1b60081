/*
 * Drives StartActivity under Robolectric to check its paired pagers, the full-screen view, the
 * apply button, the options menu and the rate prompt. Most tests start the activity with no
 * network through startOffline; tests that need the catalogue serve it with Catalogue.serve before
 * building the activity, then wait until ThemeJsonFactory.PACKAGE_NAME is set, which they treat as
 * the sign that loading finished. PACKAGE_NAME and Glide's singleton are static and outlive a
 * test, so setUp clears both. Apply and rate state is arranged and checked through the default
 * preferences. Time moves only through idle, which advances the main looper's clock.
 */
package com.dorritix.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupMenu;

import com.dorritix.theme.common.ThemeJsonFactory;
import com.dorritix.theme.illustration.landscape.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the activity reads, so values committed here before
     * startOffline are the ones it sees when it is created.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Left over from an earlier test, a set PACKAGE_NAME would make the waits below pass
        // before this test's own load had finished.
        ThemeJsonFactory.PACKAGE_NAME = null;
        Catalogue.resetGlide();
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that serve a catalogue assign server; offline tests leave it null.
        if (server != null) server.shutdown();
    }

    @Test
    public void smallPagerPingPongsAndTheFullPagerFollows() {
        StartActivity activity = startOffline();
        ViewPager small = (ViewPager) activity.findViewById(R.id.screen_pager);
        ViewPager full = (ViewPager) activity.findViewById(R.id.pager_full_view);
        idle(100);
        // Each step advances 2.5 s of looper time (the first check lands at 100 + 2500 = 2600 ms).
        // The expected pages climb 1 to 4 and then fall back to 3 and 2, so the small pager runs
        // back and forth over its five pages rather than wrapping, and the full pager must match
        // it after every step.
        for (int page : new int[] {1, 2, 3, 4, 3, 2}) {
            idle(2500);
            assertEquals(page, small.getCurrentItem());
            assertEquals(page, full.getCurrentItem());
        }
    }

    @Test
    public void fullViewOpensKeepsPagesTogetherAndReturns() {
        StartActivity activity = startOffline();
        ViewPager small = (ViewPager) activity.findViewById(R.id.screen_pager);
        ViewPager full = (ViewPager) activity.findViewById(R.id.pager_full_view);
        // Tapping the first small page opens the full view; 300 ms of looper time lets the posted
        // work run before visibilities are checked.
        small.getChildAt(0).performClick();
        idle(300);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.frame).getVisibility());
        // Equality, not a bit test: the decor view must carry the fullscreen flag and no other.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
        // No idle follows, so the small pager has to follow within the setCurrentItem call itself,
        // through the page listener.
        full.setCurrentItem(3);
        assertEquals(3, small.getCurrentItem());

        // Closing by tapping a full page brings back the frame and raises no dialog.
        full.getChildAt(0).performClick();
        idle(300);
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Reopen, then press Back twice: the first press only closes the full view and shows the
        // advertisement dialog without finishing; the second finishes the activity.
        small.getChildAt(0).performClick();
        idle(300);
        activity.onBackPressed();
        idle(300);
        assertEquals(View.GONE, full.getVisibility());
        assertEquals("Advertisement", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyOpensTheInstalledLauncherAndFinishes() throws Exception {
        server = Catalogue.serve(Catalogue.sample());
        // The sample catalogue names this package as its launcher (checked in
        // ThemeJsonFactoryTest), so apply finds it installed.
        install("com.example.launcher");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Apply needs the launcher's package and class from the catalogue, so the click must wait
        // until the load has set them.
        Catalogue.waitFor(() -> ThemeJsonFactory.PACKAGE_NAME != null);
        activity.findViewById(R.id.btn_theme_apply).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.launcher.ApplyThemeActivity", intent.getComponent().getClassName());
        // The launcher is told which theme to apply through the package extra, which is this app's
        // own id.
        assertEquals(BuildConfig.APPLICATION_ID, intent.getStringExtra("package"));
        // Apply records itself: ISNOTAPPLIED turns false and APPLIEDTIME gets a time, the two
        // values the rate prompt test arranges by hand.
        assertFalse(prefs.getBoolean("ISNOTAPPLIED", true));
        assertTrue(prefs.getLong("APPLIEDTIME", 0) > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyWithoutLauncherOffersItsStorePage() throws Exception {
        server = Catalogue.serve(Catalogue.sample());
        // No launcher is installed in this test, so apply offers the no-launcher dialog, and its
        // positive button opens the launcher's store page.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Catalogue.waitFor(() -> ThemeJsonFactory.PACKAGE_NAME != null);
        activity.findViewById(R.id.btn_theme_apply).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_dialog_nolauncher), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before the started intent is read.
        idle(0);
        assertEquals("market://details?id=com.example.launcher",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void applyWithoutCatalogueShowsErrorOrNoInternetAndRetryReloads() throws Exception {
        // Responses are handed out in order: the first request gets a 500 and the retry gets the
        // sample.
        server = Catalogue.serve(new MockResponse().setResponseCode(500), Catalogue.sample());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A failed load never sets PACKAGE_NAME, so the wait is on the request count instead.
        Catalogue.waitFor(() -> server.getRequestCount() == 1);
        activity.findViewById(R.id.btn_theme_apply).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_dialog_error), shadowOf(dialog).getTitle());
        // The positive button retries; the second request gets the sample, which sets
        // PACKAGE_NAME.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Catalogue.waitFor(() -> ThemeJsonFactory.PACKAGE_NAME != null);

        // Clearing PACKAGE_NAME makes the catalogue missing again; with no network the same button
        // now shows the no-internet title instead of the error title.
        ThemeJsonFactory.PACKAGE_NAME = null;
        goOffline();
        activity.findViewById(R.id.btn_theme_apply).performClick();
        assertEquals(app.getString(R.string.title_dialog_nointernet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The help icon opens a dialog whose message is the more-themes text.
        activity.findViewById(R.id.im_help).performClick();
        assertEquals(app.getString(R.string.cd_more_theme),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void optionsMenuRatesSharesAndDeletes() {
        StartActivity activity = startOffline();
        activity.findViewById(R.id.ib_action_more_option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        // The shared text is the formatted share message followed directly by this http store
        // link, with no separator.
        String store = "http://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;

        // The listener is called directly, so the popup never has to be shown.
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.menu_rate));
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID,
                shadowOf(activity).getNextStartedActivity().getDataString());

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.menu_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.intent_share_message, app.getString(R.string.theme_title)) + store,
                share.getStringExtra(Intent.EXTRA_TEXT));

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.menu_delete));
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, delete.getDataString());
    }

    @Test
    public void ratePromptShowsOnceAMinuteAfterAnApplyAndCountsRateTaps() {
        // Last apply 30 s ago is under the one-minute mark, so no prompt appears.
        prefs.edit().putBoolean("ISNOTAPPLIED", false)
                .putLong("APPLIEDTIME", System.currentTimeMillis() - 30000).commit();
        startOffline();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 61 s ago passes the minute, so this start shows the prompt.
        prefs.edit().putLong("APPLIEDTIME", System.currentTimeMillis() - 61000).commit();
        StartActivity activity = startOffline();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // Rate opens this app's store page and raises TOTAL_APPLIED from 0 to 1.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID,
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, prefs.getInt("TOTAL_APPLIED", 0));

        // The latest dialog is still the same object, so this start raised no new prompt after
        // rating.
        startOffline();
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());

        // APPLIEDTIME 0 is long past and ISNOTAPPLIED is false again, so the prompt shows; its
        // negative button leaves TOTAL_APPLIED at 1.
        prefs.edit().putBoolean("ISNOTAPPLIED", false).putLong("APPLIEDTIME", 0).commit();
        startOffline();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, prefs.getInt("TOTAL_APPLIED", 0));

        // With TOTAL_APPLIED at 5 no new prompt appears, even though ISNOTAPPLIED is false again.
        prefs.edit().putBoolean("ISNOTAPPLIED", false).putInt("TOTAL_APPLIED", 5).commit();
        startOffline();
        assertSame(later, ShadowAlertDialog.getLatestAlertDialog());
    }

    private StartActivity startOffline() {
        // Networks are removed before the activity is built, so it starts with no connection; the
        // single idle then runs its start-up posts.
        goOffline();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
    }

    /**
     * A bare package with only its name is enough for the shadow package manager to report it as
     * installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void idle(long millis) {
        // Advances the looper clock by millis and runs every task that falls due; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
