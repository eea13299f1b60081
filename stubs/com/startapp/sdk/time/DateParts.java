/*
 * Replacement for the SDK's local date fields, which no registry serves; month runs from 1 to 12.
 */
package com.startapp.sdk.time;

public class DateParts {
    public int year, month, day, hour, minute, second, millisecond;
}
