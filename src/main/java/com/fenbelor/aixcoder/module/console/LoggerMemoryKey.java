/*
 * Lists the keys under which AixLogger keeps the latest message of each logger until pullMemory
 * takes it.
 */
package com.fenbelor.aixcoder.module.console;

public enum LoggerMemoryKey {
    REMOTE_PREDICTION_PARAMS,
    REMOTE_PREDICTION_RESULT,
    CONTINUOUS_REMOTE_PREDICTION_RESULT,
    REMOTE_PREDICTION_ERROR
}
