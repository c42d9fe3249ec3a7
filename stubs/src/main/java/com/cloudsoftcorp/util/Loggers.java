/*
 * Stand-in for Cloudsoft's utilities, not Cloudsoft's code: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.util;

import java.util.logging.Logger;

public class Loggers {
    public static Logger getLogger(Class<?> type) {
        return Logger.getLogger(type.getName());
    }
}
