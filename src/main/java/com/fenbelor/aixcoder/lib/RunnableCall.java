/*
 * No-op hooks that SwingUtils.run calls on the UI thread, a pooled thread, then the UI thread.
 */
package com.fenbelor.aixcoder.lib;

public interface RunnableCall {

    default void preHandler(){
    }

    default void syncRun(){
    }

    default void postHandler(){
    }
}
