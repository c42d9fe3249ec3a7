/*
 * Stand-in for Cloudsoft's utilities, not Cloudsoft's code: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.util;

import org.apache.commons.lang3.RandomStringUtils;

public class StringUtils {
    public static String makeRandomId(int length) {
        return RandomStringUtils.insecure().nextAlphanumeric(length);
    }

    /** Pads the text to the length, on the left with the first pad, else on the right with the second. */
    public static String makePaddedString(String text, int length, String leftPad, String rightPad) {
        return leftPad.isEmpty()
                ? org.apache.commons.lang3.StringUtils.rightPad(text, length, rightPad)
                : org.apache.commons.lang3.StringUtils.leftPad(text, length, leftPad);
    }
}
