/*
 * Reasons a remote prediction ended; RemotePredictionTracker writes exitCode.ordinal() into its
 * record, so inserting or reordering constants changes the numbers logged.
 */
package com.fenbelor.aixcoder.module.stat;

public enum RemotePredictionExitCode {
    NORMAL,
    EXCEPTION,
    NOT_IDEA,
    USING_CACHE,

    SERVICE_FAILURE,
    CURSOR_MOVED,
    INDICATOR_CANCELLED,
    OVERRODE,
    EMPTY_COMMENT,
    NOT_MULTILINE,
    CHOSE_LIVE_TEMPLATE,
    MULTILINE_HELP_SHOWN,
    LONG_FILL_OR_FORCE_SORTED,
    CANNOT_GET_PREFIX,
    PREFIX_NOT_MATCH,
    L_CONDITIONS_NOT_MET,
    ONGOING_XL_TASK,
    FIRST_PREDICTION_EMPTY,
    NO_ENTERPRISE_USER_INFO;

    RemotePredictionExitCode() {
    }
}
