package com.fenbelor.aixcoder.completionContributor.online.view;

/**
 * Kind of inline completion being shown.
 */
public enum InlayType {
    L, //单行或多行补全-更新
    XL,//函数体或者类-更新
    NL_2_CODE,//NL-更新
}
