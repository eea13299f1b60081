/*
 * Checks StartActivity's first screen and its themes grid against the sample catalogue, and
 * BlurTransform on its own. Catalogue.serve points the app at a local server before the activity
 * is built, and Catalogue.waitFor then idles the main looper until the asynchronous catalogue load
 * and image fetches land. Glide's singleton is cleared before each test so no image load from an
 * earlier test is left blocking, and the server is shut down afterwards when one was started.
 */
package com.dorritix.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorritix.theme.common.BlurTransform;
import com.dorritix.theme.common.SplashView;
import com.dorritix.theme.illustration.landscape.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        Catalogue.resetGlide();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.shutdown();
    }

    /** The README's start: the app against the sample catalogue, saved as target/start.png. */
    @Test
    public void startShowsSplashThenHeaderAndBlurredCover() throws Exception {
        server = Catalogue.serve(Catalogue.sample());
        final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Right after setup the splash is the decor view's last child, so it draws above the
        // content.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof SplashView);

        // Four seconds of looper time is enough for the splash to be removed and for the status
        // bar spacer to get a positive height.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof SplashView);
        assertTrue(activity.findViewById(R.id.statusbar).getLayoutParams().height > 0);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.screen_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Downloads and rating come from this app's own catalogue entry, so they appear only once
        // the load completes; 12000 and 4.7 match what ThemeJsonFactoryTest reads.
        Catalogue.waitFor(() -> "12000".equals(text(activity, R.id.tv_theme_downloads)));
        assertEquals("4.7", text(activity, R.id.tv_theme_ratings));

        final ImageView blur = (ImageView) activity.findViewById(R.id.im_blur_bg);
        Catalogue.waitFor(() -> blur.getDrawable() != null);
        // The picture is taken only after the blurred cover has its drawable, so it shows the
        // finished screen.
        save(decor, new File("target/start.png"));
    }

    /** Glide still owns the bitmap that it hands to the blur, and pools it again afterwards. */
    @Test
    public void blurLeavesItsSourceToGlide() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
        new BlurTransform(context).transform(Glide.get(context).getBitmapPool(), source, 8, 8);
        // An 8 by 8 source is enough; the check is only that the transform did not recycle it.
        assertFalse(source.isRecycled());
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void gridShowsSortedCardsThatOpenTheirStorePage() throws Exception {
        server = Catalogue.serve(Catalogue.sample());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv_themelist);
        // Five items: positions 1 to 3 hold the three sorted themes and 4 the blank entry that the
        // load pads with, so position 0 is not a theme.
        Catalogue.waitFor(() -> grid.getAdapter().getItemCount() == 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_header_recommend_themes).getVisibility());

        String[] names = {"Forest Walk", "Mountain Dawn", "City Lights"};
        for (int i = 0; i < names.length; i++) {
            final View card = grid.findViewHolderForAdapterPosition(i + 1).itemView;
            // Layouts alternate by theme index: 0 and 2 use adapter_theme2, 1 uses adapter_theme.
            assertEquals(i % 2 == 0 ? R.layout.adapter_theme2 : R.layout.adapter_theme, card.getSourceLayoutResId());
            assertEquals(names[i], ((TextView) card.findViewById(R.id.tv_theme_name)).getText().toString());
            // theme_parent is hidden on real themes and shown only on the blank entry.
            assertEquals(View.GONE, card.findViewById(R.id.theme_parent).getVisibility());
            Catalogue.waitFor(() -> ((ImageView) card.findViewById(R.id.im_card_theme)).getDrawable() != null);
        }
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("market://details?id=com.example.theme.forest",
                shadowOf(activity).getNextStartedActivity().getDataString());

        View empty = grid.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(View.VISIBLE, empty.findViewById(R.id.theme_parent).getVisibility());
        empty.performClick();
        // The blank card starts nothing when tapped.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recommendedTitleHidesWithoutThemes() {
        // With no network no catalogue arrives, the themes list stays empty and the header hides.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.lin_header_recommend_themes).getVisibility());
    }

    private static String text(StartActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(View view, File file) throws Exception {
        // Sized to the decor's laid-out width and height; ARGB_8888 keeps full colour for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
