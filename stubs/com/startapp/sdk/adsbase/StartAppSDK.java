/*
 * Plain stand-in for the StartApp ad SDK, an ad service that is not rebuilt here: there is no ad
 * network to start.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    /**
     * Empty here; StartApp initializes with appId.
     */
    public static void init(Context context, String appId, boolean returnAds) {
        // Nothing to reach: StartAppAd shows its placeholders without it.
    }
}
