/*
 * Bundles one completion request's editor context with the four stages that serve it: building
 * parameters, sending the request, parsing the reply into fill elements and turning those into
 * lookup elements. The cache methods default to doing nothing and returning null.
 */
package com.fenbelor.aixcoder.predict;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;

public interface IPredict {

    CurrentEditorImpl getCurrentEditorImpl();

    CompletionParameters getCompletionParameters();

    CompletionResultSet getCompletionResultSet();

    PrefixMatcher getPrefixMatcher();

    boolean isAvailable();

    IParameter getParameter();

    IRequest getRequest();

    /**
     * 对返回结果进行处理
     */
    IResponse getResponse();


    /**
     * 获取LookupElement结果
     */
    ILookupElement getLookupElement();

    default void setCache(String json){}


    default String getCache(String key){ return null;}
}
