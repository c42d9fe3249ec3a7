/*
 * Stand-in for Cloudsoft's utilities, not Cloudsoft's code: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.util.exception;

public class ExceptionUtils {
    /** Throws the exception as it is if it is unchecked, else wrapped in a RuntimeException. */
    public static RuntimeException throwRuntime(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new RuntimeException(e);
    }
}
