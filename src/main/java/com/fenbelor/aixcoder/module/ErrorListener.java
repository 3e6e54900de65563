/*
 * Callback that receives a failure exception together with the URL involved.
 */
package com.fenbelor.aixcoder.module;

interface ErrorListener {
    void onError(Exception e, String url);
}
