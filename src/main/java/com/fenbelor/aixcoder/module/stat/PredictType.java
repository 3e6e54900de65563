/*
 * Five prediction result categories, declared as constants with no behaviour.
 */
package com.fenbelor.aixcoder.module.stat;

public enum PredictType {
    NULL, RESULT, SUCCESS_LONG, SUCCESS_SHORT, POPUP

}
