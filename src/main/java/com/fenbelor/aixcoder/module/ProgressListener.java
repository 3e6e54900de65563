/*
 * Receives the byte count, percent and total length reported for one URL.
 */
package com.fenbelor.aixcoder.module;

/**
 * 下载事件
 */
interface ProgressListener {
    void update(long bytesRead, int percent, long contentLength, String url);
}
