/*
 * Stand-in for Cloudsoft's utilities, not Cloudsoft's code: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.util;

public class TimeUtils {
    public static String makeTimeString(long millis) {
        return millis + "ms";
    }

    public static String makeTimeStringNano(long nanos) {
        return String.format("%.3fms", nanos / 1000000.0);
    }
}
