/*
 * Bundles one JavaScript local prediction. It keeps the editor, completion parameters, result set
 * and prefix matcher given at construction. Each call hands out a fresh parameter, request,
 * response or lookup-element object of the JS local kind. A single string field acts as cache:
 * getCache ignores its argument and returns what setCache last stored, or null before any call.
 */
package com.fenbelor.aixcoder.predict.local.js;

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

public class JSLocalPredict implements IPredict {

    final CurrentEditorImpl currentEditor;
    final CompletionParameters parameters;
    final PrefixMatcher prefixMatcher;
    final CompletionResultSet result;
    String requestString;

    public JSLocalPredict(CurrentEditorImpl currentEditor, CompletionParameters parameters, CompletionResultSet result, PrefixMatcher prefixMatcher) {
        this.currentEditor = currentEditor;
        this.parameters = parameters;
        this.result = result;
        this.prefixMatcher = prefixMatcher;
    }

    @Override
    public void setCache(String json) {
        this.requestString = json;
    }

    @Override
    public String getCache(String json) {
        return this.requestString;
    }

    @Override
    public CurrentEditorImpl getCurrentEditorImpl() {
        return this.currentEditor;
    }

    @Override
    public CompletionParameters getCompletionParameters() {
        return this.parameters;
    }

    @Override
    public CompletionResultSet getCompletionResultSet() {
        return this.result;
    }

    @Override
    public PrefixMatcher getPrefixMatcher() {
        return this.prefixMatcher;
    }

    @Override
    public boolean isAvailable() {
        // Availability rests entirely on the interceptor's Before check, called here with null for
        // both arguments.
        Interceptor completionContributorInterce = new CompletionContributorInterce();
        return completionContributorInterce.Before(null, null);
    }

    @Override
    public IParameter getParameter() {
        // Each call returns a new instance, and state such as fileid lives only in the instance
        // whose parameters() ran. The same object must therefore reach request() for the retry and
        // for Success() or Conflict().
        return new JSLocalParameter();

    }

    @Override
    public IRequest getRequest() {
        return new JSLocalRequest();
        
    }

    @Override
    public IResponse getResponse() {
        return new JSLocalResponse();

    }

    @Override
    public ILookupElement getLookupElement() {
        return new JSLocalLookupElement();

    }
}
