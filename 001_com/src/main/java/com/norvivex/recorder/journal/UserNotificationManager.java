package com.norvivex.recorder.journal;

/**
 * Opens popups for the user to notify about warnings and errors.
 */
public interface UserNotificationManager {
    /**
     * The standard manager shows these plain forms without deduplication or a burst limit.
     */
    void error(String shortDescription, String detailedDescription);

    void error(String shortDescription);

    void warning(String shortDescription, String detailedDescription);

    void warning(String shortDescription);

    /**
     * In the standard manager, forms that take a Throwable are deduplicated by text and limited
     * per burst, so a call may open nothing.
     */
    void warning(String shortDescription, String detailedDescription, Throwable exception);

    void warning(String shortDescription, Throwable exception);

    /**
     * Passes null as the detailed description.
     */
    void error(String shortDescription, Throwable exception);

    /**
     * Opens an error dialog for an unexpected error.
     *
     * <p>The calling thread does not wait for the user to answer the dialog.
     *
     * @param exception the unexpected error
     */
    void error(Throwable exception);

    /**
     * Opens an error dialog for an unexpected error.
     *
     * <p>The calling thread does not wait for the user to answer the dialog.
     *
     * @param shortDescription      A short description of the error
     * @param detailedDescription   A more detailed, additional description of what happened that
     *                              disturbed or stopped the execution
     * @param exception             The unexpected error
     */
    void error(String shortDescription, String detailedDescription, Throwable exception);

    /**
     * Opens an error dialog without waiting for that to have happened, and runs
     * <code>afterwards</code> as soon as the dialog is no longer needed. This is so the dialog does
     * not come up after execution continued, even if the thread starting the dialog is told to
     * continue immediately. Note that execution <i>will</i> continue, even if the error dialog
     * cannot be shown.
     *
     * @param exception        The unexpected error
     * @param appearsWithinMs  How long to wait for the dialog to appear at most
     * @param afterwards       The action to run afterwards
     */
    void errorThen(Throwable exception, long appearsWithinMs, Runnable afterwards);
}
