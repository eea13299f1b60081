/*
 * Replacement for the SDK's time-source names, which no registry serves.
 */
package com.startapp.networkTest.enums;

public enum TimeSources {
    Device, NTP, GPS
}
