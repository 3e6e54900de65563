/*
 * Remote prediction kinds; trackers log them as ordinal plus one: L 1, XL 2.
 */
package com.fenbelor.aixcoder.module.stat;

public enum RemoteType {
    L,
    XL;

    private RemoteType() {
    }
}
