package com.fenbelor.aixcoder.interce;

/**
 * Before defaults to returning true, and After to doing nothing.
 */
public interface Interceptor {

    default boolean Before(Object... object) {
        return true;
    }

    default void After(Object... object) {


    }
}
