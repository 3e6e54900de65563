/*
 * Holds the context of one Java completion request: the editor wrapper, IntelliJ completion
 * parameters, result set and prefix matcher. It also hands out the online Java pieces that carry
 * the request, namely the parameter builder, HTTP request, response parser and lookup element
 * factory. Each of those getters builds a new object on every call, so state kept in a
 * JavaOnlineParameter lasts only while the caller holds that instance. One cached string is kept
 * per predictor.
 */
package com.fenbelor.aixcoder.predict.onLine.java;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.interce.Interceptor;
import com.fenbelor.aixcoder.interce.impl.CompletionContributorInterce;
import com.fenbelor.aixcoder.predict.ILookupElement;
import com.fenbelor.aixcoder.predict.IParameter;
import com.fenbelor.aixcoder.predict.IPredict;
import com.fenbelor.aixcoder.predict.IRequest;
import com.fenbelor.aixcoder.predict.IResponse;

public class JavaOnlinePredict implements IPredict {
    final CurrentEditorImpl currentEditor;
    final CompletionParameters parameters;
    final CompletionResultSet result;
    final PrefixMatcher prefixMatcher;
    String requestString;

    public JavaOnlinePredict(CurrentEditorImpl currentEditor, CompletionParameters parameters, CompletionResultSet result, PrefixMatcher prefixMatcher) {
        this.currentEditor = currentEditor;
        this.parameters = parameters;
        this.result = result;
        this.prefixMatcher = prefixMatcher;
    }

    @Override
    public void setCache(String json) {
        // Only one string is kept; each call replaces the previous value.
        this.requestString =  json;
    }

    @Override
    public String getCache(String json) {
        // The argument is ignored: whatever setCache stored last is returned, or null if it was
        // never called.
        return requestString;
    }

    @Override
    public CurrentEditorImpl getCurrentEditorImpl() {
        return currentEditor;
    }

    @Override
    public CompletionParameters getCompletionParameters() {
        return parameters;
    }

    @Override
    public CompletionResultSet getCompletionResultSet() {
        return result;
    }

    @Override
    public PrefixMatcher getPrefixMatcher() {
        return prefixMatcher;
    }

    @Override
    public boolean isAvailable() {
        Interceptor interceptor = new CompletionContributorInterce();
        // Availability depends only on the interceptor's Before check, which is called with two
        // nulls.
        return interceptor.Before(null, null);
    }

    @Override
    public IParameter getParameter() {
        return new JavaOnlineParameter();
    }

    @Override
    public IRequest getRequest() {
        return new JavaOnlineRequest();
    }

    @Override
    public IResponse getResponse() {
        return new JavaOnlineResponse();
    }

    @Override
    public ILookupElement getLookupElement() {
        return new JavaOnlineLookupElement();
    }
}
