package com.fenbelor.aixcoder.lib;

/**
 * Callback for errors that should be reported to the user.
 */
interface ErrorListener {
    /**
     * Notify about an error to show to the user
     *
     * @param error an exception with error description
     */
    void onError(Exception error);
}
