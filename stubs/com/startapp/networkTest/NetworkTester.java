/*
 * Replacement for the SDK's network tester, which no registry serves: it holds the config (time
 * sync on) and creates the one NtpTimeSync on first use.
 */
package com.startapp.networkTest;

import com.startapp.networkTest.timesync.NtpTimeSync;

public class NetworkTester {
    private static final Config config = new Config();
    private static NtpTimeSync timeSync;

    public static Config getConfig() {
        return config;
    }

    public static synchronized NtpTimeSync getTimeSync() {
        if (timeSync == null) {
            timeSync = new NtpTimeSync();
        }
        return timeSync;
    }

    public static class Config {
        private boolean timeSyncEnabled = true;

        public boolean isTimeSyncEnabled() {
            return timeSyncEnabled;
        }
    }
}
