/*
 * Outcomes of enterprise authentication, including specific server codes and a fallback for
 * unknown codes.
 */
package com.fenbelor.aixcoder.enterprise;

public enum EnterpriseAuthCode {
    OK,
    INVALID_RESPONSE,
    LOCAL_ERROR,
    S_1002,
    S_4001,
    S_4009,
    S_UNKNOWN,
    ;
}
