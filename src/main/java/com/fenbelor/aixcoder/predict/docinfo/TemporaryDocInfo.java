/*
 * Marker type for DocInfo instances built without an open editor.
 */
package com.fenbelor.aixcoder.predict.docinfo;

public interface TemporaryDocInfo extends DocInfo {
}
