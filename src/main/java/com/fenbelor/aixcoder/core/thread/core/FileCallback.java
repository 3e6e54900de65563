/*
 * Listener for file text changes whose methods do nothing by default; isProject accepts every
 * project and extension unless overridden.
 */
package com.fenbelor.aixcoder.core.thread.core;

public interface FileCallback {
    default void change(String projectId , String fileId , String text){}

    default void change(String projectId , String[] data){}

    default boolean isProject(String projectId, String ext){
        return true;
    }
}
