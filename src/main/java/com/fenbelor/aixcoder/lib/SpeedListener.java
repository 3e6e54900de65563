/*
 * Base for callbacks that receive a time and byte totals, and it holds testSpeed.
 */
package com.fenbelor.aixcoder.lib;

abstract class SpeedListener {
    double testSpeed = 0;

    abstract void update(long time, long totalBytes, long bytes);
}
