/*
 * Ordered progress stages; RemotePredictionTracker.proceed only moves forward by ordinal.
 */
package com.fenbelor.aixcoder.module.stat;

public enum RemotePredictionState {
    INITIAL,
    BEGAN,
    SOME_RETURNED,
    ALL_RETURNED;

    private RemotePredictionState() {
    }
}
