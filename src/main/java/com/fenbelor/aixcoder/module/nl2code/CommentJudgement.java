/*
 * Outcome codes for a comment lookup: PASSED, or a failure reason.
 */
package com.fenbelor.aixcoder.module.nl2code;

public enum CommentJudgement {
    PASSED, NO_EVENT_BUS, NO_ENDPOINT, PROJECT_NULL, PROJECT_DISPOSED, PSI_FILE_NULL,
    PSI_CLASS_NULL, IS_INTERFACE, OUT_OF_TEXT_RANGE, ELEMENT_NULL
}
