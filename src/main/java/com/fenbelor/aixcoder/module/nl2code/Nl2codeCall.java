/*
 * Callback with one hook, afterShow, which takes nothing and returns nothing.
 */
package com.fenbelor.aixcoder.module.nl2code;

public interface Nl2codeCall {
    void afterShow();
}
