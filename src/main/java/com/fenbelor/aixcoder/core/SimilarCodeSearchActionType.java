/*
 * Origins of a similar-code search, stored on each SearchCodeRequest.
 */
package com.fenbelor.aixcoder.core;

public enum SimilarCodeSearchActionType {

    /**
     * 选中代码搜索
     */
    SELECTION,

    /**
     * 直接代码搜索
     */
    REFERENCE,

    /**
     * 来自搜索条，也是直接代码搜索
     */
    SEARCHBAR
}
