/*
 * Callback that downloadTask runs once a model download batch finishes.
 */
package com.fenbelor.aixcoder.module.download.models;

public interface DownloadCallback {
  void call();
}
