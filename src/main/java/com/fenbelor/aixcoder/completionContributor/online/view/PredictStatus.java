/*
 * Two display states: show the inlay after a prediction, or not while typing.
 */
package com.fenbelor.aixcoder.completionContributor.online.view;

public enum PredictStatus {
    SHOW,//预测完了显示inlay
    NO_SHOW,//typing
}
