/*
 * Stand-in for Cloudsoft's utilities, not Cloudsoft's code: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.util.proc;

public class CloudsoftThreadFactory {
    /**
     * Starts a thread that runs the task every period, at once or after the first period, until it
     * is interrupted.
     */
    public static Thread createThreadRunningPeriodically(String name, final Runnable task, final long periodMillis,
            boolean daemon, final boolean runAtOnce) {
        Thread thread = new Thread(() -> {
            try {
                if (!runAtOnce) {
                    Thread.sleep(periodMillis);
                }
                while (true) {
                    task.run();
                    Thread.sleep(periodMillis);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, name);
        thread.setDaemon(daemon);
        thread.start();
        return thread;
    }
}
