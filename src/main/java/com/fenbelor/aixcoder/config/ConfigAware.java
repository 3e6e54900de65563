/*
 * Callback that Config runs after its settings page is opened, applied or reset.
 */
package com.fenbelor.aixcoder.config;

public interface ConfigAware {

    void afterConfigApplied();
}
