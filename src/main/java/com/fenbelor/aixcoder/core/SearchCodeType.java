/*
 * Search modes for code search, each carrying the id sent as the "st" form field.
 */
package com.fenbelor.aixcoder.core;

public enum SearchCodeType {

    /**
     * 相似代码搜索
     */
    SIMILAR_CODE("2"),

    /**
     * 注释搜索代码
     */
    COMMENT_AND_CODE("5");

    private final String id;

    SearchCodeType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
