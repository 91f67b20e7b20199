/*
 * Each execute starts its own thread, which polls the condition and ends with one run call, so
 * both canRun and run execute off the caller's thread.
 */
package jp.valdelix.sdk.common;

/**
 * Waits on a thread of its own until a RunCondition may run, then runs it.
 */
public class ConditionalExecutor {

    /**
     * 100 checks, each failing one followed by a 100 ms sleep, make the roughly 10 s limit.
     */
    private static final long INTERVAL_MS = 100;
    private static final int MAX_CHECKS = 100;

    /**
     * Checks canRun() every 100 ms and calls run(true) once it allows; after about 10 s it calls
     * run(false). With a lock, each check and the run it allows happen together under that lock.
     */
    public static void execute(final Object lock, final RunCondition condition) {
        new Thread(() -> {
            for (int i = 0; i < MAX_CHECKS; i++) {
                if (tryRun(lock, condition)) {
                    return;
                }
                try {
                    Thread.sleep(INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Reached after the last failed check or after an interrupt, and not under the lock.
            condition.run(false);
        }).start();
    }

    private static boolean tryRun(Object lock, RunCondition condition) {
        if (lock == null) {
            return runIfAllowed(condition);
        }
        // Other code holding the same lock cannot change what canRun saw before run starts.
        synchronized (lock) {
            return runIfAllowed(condition);
        }
    }

    private static boolean runIfAllowed(RunCondition condition) {
        if (!condition.canRun()) {
            return false;
        }
        condition.run(true);
        return true;
    }
}
