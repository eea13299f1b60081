package com.dorritix.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorritix.theme.common.SplashView;
import com.dorritix.theme.illustration.landscape.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void startShowsSplashThenHeaderWithBlurredCover() throws Exception {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof SplashView);

        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertTrue(!(decor.getChildAt(decor.getChildCount() - 1) instanceof SplashView));
        assertTrue(activity.findViewById(R.id.statusbar).getLayoutParams().height > 0);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.screen_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("500", ((TextView) activity.findViewById(R.id.tv_theme_downloads)).getText().toString());
        assertEquals("4.8", ((TextView) activity.findViewById(R.id.tv_theme_ratings)).getText().toString());

        ImageView blur = (ImageView) activity.findViewById(R.id.im_blur_bg);
        for (int i = 0; i < 100 && blur.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(blur.getDrawable());
        save(decor, new File("target/start.png"));
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
