/*
 * Splits a callback into success and failure hooks; callback forwards to onSuccess.
 */
package com.fenbelor.aixcoder.core.thread.core;

public interface ThreadCallback<T> extends CallBack<T> {
    @Override
    default void callback(T t) {
        onSuccess(t);
    }

    default void onSuccess(T t) {

    }

    default void onFailure(Throwable throwable) {

    }
}
