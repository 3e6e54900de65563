/*
 * Common module contract; implementers override the no-op init when they need setup.
 */
package com.fenbelor.aixcoder.module;

public interface Module {
    /**
     * 初始
     */
    default void init(){

    }

}
