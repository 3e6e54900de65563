/*
 * Single-method callback that receives one value of type T.
 */
package com.fenbelor.aixcoder.core.thread.core;

public interface CallBack<T> {

    void callback(T t);
}
