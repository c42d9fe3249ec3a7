/*
 * Stand-in for Monterey's test utilities, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.test;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

import java.util.concurrent.Callable;

/**
 * Assertions that poll until they hold or their time runs out.
 */
public class TestUtils {
    private static final long POLL_MS = 20;

    public static <T> void assertEventually(final Supplier<T> supplier, final Predicate<T> predicate, long timeoutMs) {
        assertSucceedsEventually(new Runnable() {
            @Override
            public void run() {
                T value = supplier.get();
                if (!predicate.apply(value)) {
                    throw new AssertionError("condition not met by " + value);
                }
            }
        }, timeoutMs);
    }

    public static void assertSucceedsEventually(final Runnable runnable, long timeoutMs) {
        assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() {
                runnable.run();
                return null;
            }
        }, timeoutMs);
    }

    public static void assertSucceedsEventually(Callable<?> callable, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                callable.call();
                return;
            } catch (Throwable t) {
                if (System.currentTimeMillis() > deadline) {
                    throw t instanceof AssertionError ? (AssertionError) t : new AssertionError(t);
                }
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
