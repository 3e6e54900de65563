package com.fenbelor.aixcoder.lib;

/**
 * Called when an operation is cancelled, with a text reason.
 */
interface ICancelHandler {
    void onCancelled(String reason); // TODO pass traceId here
}
