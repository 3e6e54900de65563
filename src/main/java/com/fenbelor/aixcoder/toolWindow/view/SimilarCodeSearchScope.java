/*
 * Lists the three search scopes for similar code. toString shows text looked up by resource key,
 * while getScope gives the value all, github or enterprise.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.fenbelor.aixcoder.util.AixStringUtils;

public enum SimilarCodeSearchScope {

    ALL("similar_code.search_scope.all", "all"), //全部
    EXTERNAL("similar_code.search_scope.external", "github"), //外部
    INTERNAL("similar_code.search_scope.internal", "enterprise"); //内部

    private final String resourceKey;

    private final String scope;

    SimilarCodeSearchScope(String resourceKey, String scope) {
        this.resourceKey = resourceKey;
        this.scope = scope;
    }

    @Override
    public String toString() {
        return AixStringUtils.getGlobalString(resourceKey);
    }

    public String getScope() {
        return this.scope;
    }
}
