/*
 * Replacement for the SDK's time record, which no registry serves: what NtpTimeSync.getTimeInfo()
 * fills in.
 */
package com.startapp.networkTest.data;

import com.startapp.networkTest.enums.TimeSources;

public class TimeInfo {
    public boolean IsSynced;
    public TimeSources TimeSource;
    public long DeviceDriftMillis;
    public long MillisSinceLastSync;
    public String TimestampTableau;
    public String TimestampDateTime;
    public float TimestampOffset;
    public long TimestampMillis;
    public int year, month, day, hour, minute, second, millisecond;
}
