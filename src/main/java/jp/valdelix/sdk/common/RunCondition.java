/*
 * ConditionalExecutor calls both methods on its own thread, and calls run once per execute.
 */
package jp.valdelix.sdk.common;

/**
 * Work that ConditionalExecutor starts once canRun() allows it.
 */
public interface RunCondition {

    boolean canRun();

    /**
     * @param conditionMet true when canRun() allowed it, false when the wait timed out
     */
    void run(boolean conditionMet);
}
