/*
 * Plain stand-in for the StartApp ad SDK, an ad service that is not rebuilt here: the splash shows
 * the config's custom screen over the activity for a few seconds, and an ad is a placeholder dialog.
 */
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.sdk.ads.splash.SplashConfig;

public class StartAppAd {
    private static final long SPLASH_MILLIS = 3000;

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final View splash = activity.getLayoutInflater().inflate(config.getCustomScreen(), decor, false);
        decor.addView(splash);
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                decor.removeView(splash);
            }
        }, SPLASH_MILLIS);
    }

    /**
     * Shows a placeholder dialog, unlike StartApp, which shows an interstitial ad.
     */
    public static void showAd(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Advertisement")
                .setMessage("Ad placeholder")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
