/*
 * Keeps a best estimate of the true current time from two sources: an NTP query run in a
 * background task, and GPS fixes passed to updateFromLocation. Each source stores its reported
 * time together with the elapsedRealtime at which it arrived, so the current time is that reading
 * plus the monotonic time passed since. The static getters use the shared instance from
 * NetworkTester and prefer the newer synced source, falling back to the device clock. They start a
 * fresh NTP request when none has succeeded or the last success is over eight hours old.
 */
package com.startapp.networkTest.timesync;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.iab.omid.library.startapp.TimestampFormatter;
import com.startapp.networkTest.NetworkTester;
import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.enums.TimeSources;
import com.startapp.networkTest.threads.ThreadManager;

import java.util.TimeZone;

public class NtpTimeSync {
    /**
     * Set only when a request fails, so startSyncIfStale waits 30 s after a failure. It stays 0
     * until the first failure.
     */
    private long		lastNtpAttempt;
	private NtpClient	ntpClient;
	private boolean		isSyncing		= false;

	private static final String	TAG					= NtpTimeSync.class.getSimpleName();

	// Volatile and written last, so a reader on another thread that sees a sync also sees its times.
	private volatile boolean ntpSynced = false, gpsSynced = false;

	/**
	 * Both stay -1 until the first NTP success, so before then any GPS fix counts as newer in the
	 * comparisons below.
	 */
	private long ntpSyncElapsed = -1, ntpTimeMillis = -1;

	private long gpsSyncElapsed = -1, gpsTimeMillis = -1;

	public NtpTimeSync() {
		ntpClient = new NtpClient();

		// Syncs at construction only when the config allows it. Otherwise each getter checks the
		// config again through startSyncIfStale.
		if (NetworkTester.getConfig().isTimeSyncEnabled()) {
			startSync();
		}
	}

	private void startSync() {
		// executeOnExecutor exists only from Honeycomb on, so older releases use plain execute.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			new SyncTask().execute();
		} else {
			new SyncTask().executeOnExecutor(ThreadManager.getInstance().getExecutor());
		}
	}

	/**
	 * Starts a request only if sync is enabled, no task is running, and more than 30 000 ms have
	 * passed since the last failed request.
	 */
	private void startSyncIfStale() {
		if (NetworkTester.getConfig().isTimeSyncEnabled() && !isSyncing) {
			if (SystemClock.elapsedRealtime() - lastNtpAttempt > 30000) {
				startSync();
			}
		}
	}

	final class SyncTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected final Object doInBackground(Object... params) {
			return fetchNtpTime();
		}

		@Override
		protected final void onPreExecute() {
			// isSyncing stays true from before the background work until after it finishes,
			// whether it succeeded or not.
			isSyncing = true;
		}

		@Override
		protected final void onPostExecute(Object result) {
			isSyncing = false;
		}

		private Void fetchNtpTime() {
			try {
				// A time is kept only when the request succeeds and the result lies inside the
				// plausible range below.
				if (ntpClient.requestTime("0.de.pool.ntp.org")) {
					long syncTimeNow = ntpClient.getNtpTime();
					// Reject implausible times
					if (syncTimeNow > 1458564533202l && syncTimeNow < 3468524400000l) {
						// Captures elapsedRealtime together with the NTP time, so that later reads
						// add the monotonic time passed since and are unaffected by changes to the
						// device clock.
						ntpSyncElapsed = SystemClock.elapsedRealtime();
						ntpTimeMillis = syncTimeNow;
						ntpSynced = true;
					}
				} else {
					lastNtpAttempt = SystemClock.elapsedRealtime();
				}
			} catch (Exception ex) {}
			return null;
		}
	}

	public static TimeInfo getTimeInfo() {
		NtpTimeSync ntpTimeSync = NetworkTester.getTimeSync();
		TimeInfo		current = new TimeInfo();

        current.IsSynced = (ntpTimeSync.ntpSynced || ntpTimeSync.gpsSynced);

        long timeMillis;
        // GPS is used only when it is synced and its fix arrived after the last NTP sync.
        if (ntpTimeSync.gpsSynced && ntpTimeSync.gpsSyncElapsed > ntpTimeSync.ntpSyncElapsed) {
            timeMillis = ntpTimeSync.gpsTimeMillis + (SystemClock.elapsedRealtime() - ntpTimeSync.gpsSyncElapsed);
            // Update local clock drift
            current.DeviceDriftMillis = System.currentTimeMillis() - timeMillis;
            current.MillisSinceLastSync = timeMillis - ntpTimeSync.gpsTimeMillis;
            current.TimeSource = TimeSources.GPS;
            // 1000·60·60·8 = 28 800 000 ms, so NTP is refreshed after eight hours even while GPS
            // supplies the time.
            if ((SystemClock.elapsedRealtime() - ntpTimeSync.ntpSyncElapsed) > 1000l * 60 * 60 * 8){
            	ntpTimeSync.startSyncIfStale();
            }
        } else if (ntpTimeSync.ntpSynced) {
        	if ((SystemClock.elapsedRealtime() - ntpTimeSync.ntpSyncElapsed) > 1000l * 60 * 60 * 8) {
        		ntpTimeSync.startSyncIfStale();
        	}
        	// For example, with ntpTimeMillis T synced at elapsed 5 000 and elapsed now 8 000, the
        	// time is T + 3 000 and MillisSinceLastSync is 3 000.
        	timeMillis = ntpTimeSync.ntpTimeMillis + (SystemClock.elapsedRealtime() - ntpTimeSync.ntpSyncElapsed);
            // Update local clock drift
            current.DeviceDriftMillis = System.currentTimeMillis() - timeMillis;
            current.MillisSinceLastSync = timeMillis - ntpTimeSync.ntpTimeMillis;
            current.TimeSource = TimeSources.NTP;
        } else {
            ntpTimeSync.startSyncIfStale();
            // With no sync, the device clock is used and the drift and time-since-sync fields are
            // not set here.
            timeMillis = System.currentTimeMillis();
            current.TimeSource = TimeSources.Device;
        }

        // Timestamps
        current.TimestampTableau = TimestampFormatter.toTableauTimestamp(timeMillis);
        current.TimestampDateTime = TimestampFormatter.toDateTime(timeMillis);

        // Current timezone offset in hours
        current.TimestampOffset = ((float)TimeZone.getDefault().getOffset(timeMillis)) / 1000.0f / 60.0f / 60.0f;
        current.TimestampMillis = timeMillis;

		// Date fields
        com.startapp.sdk.time.DateParts localDate = TimestampFormatter.toLocalDateParts(timeMillis);
		current.year			= localDate.year;
		current.month			= localDate.month;
		current.day				= localDate.day;
		current.hour			= localDate.hour;
		current.minute			= localDate.minute;
		current.second			= localDate.second;
		current.millisecond	= localDate.millisecond;

		return current;
	}

	/**
	 * Picks its source the same way as getTimeInfo and returns only the milliseconds.
	 */
	public static long getSyncedTimeMillis() {
		NtpTimeSync ntpTimeSync = NetworkTester.getTimeSync();

		// Is the GPS sync newer than the NTP sync?
        if (ntpTimeSync.gpsSynced && ntpTimeSync.gpsSyncElapsed > ntpTimeSync.ntpSyncElapsed) {
            if ((SystemClock.elapsedRealtime() - ntpTimeSync.ntpSyncElapsed) > 1000l * 60 * 60 * 8){
            	ntpTimeSync.startSyncIfStale();
            }
            return ntpTimeSync.gpsTimeMillis + (SystemClock.elapsedRealtime() - ntpTimeSync.gpsSyncElapsed);
        }

		// Is NTP-based time synced?
        if (ntpTimeSync.ntpSynced) {
            if ((SystemClock.elapsedRealtime() - ntpTimeSync.ntpSyncElapsed) > 1000l * 60 * 60 * 8){
                ntpTimeSync.startSyncIfStale();
            }
            return ntpTimeSync.ntpTimeMillis + (SystemClock.elapsedRealtime() - ntpTimeSync.ntpSyncElapsed);
        }

        // If we're not synced yet, get it started
		ntpTimeSync.startSyncIfStale();
		return System.currentTimeMillis();
	}

	/**
	 * Uses the fix's own timestamp as the GPS reading, stamped with the elapsedRealtime at which
	 * it was received.
	 */
	public final void updateFromLocation(Location location) {
		gpsTimeMillis = location.getTime();
		gpsSyncElapsed = SystemClock.elapsedRealtime();
		gpsSynced = true;
	}
}
