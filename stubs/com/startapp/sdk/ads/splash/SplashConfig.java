/*
 * Plain stand-in for the StartApp ad SDK's splash settings: the user-defined theme with its custom
 * screen is the only splash it shows.
 */
package com.startapp.sdk.ads.splash;

public class SplashConfig {
    public enum Theme { USER_DEFINED }

    private int customScreen;

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    /**
     * Theme ignored here; StartApp applies it.
     */
    public SplashConfig setTheme(Theme theme) {
        return this;
    }

    public SplashConfig setCustomScreen(int layoutId) {
        customScreen = layoutId;
        return this;
    }

    public int getCustomScreen() {
        return customScreen;
    }
}
