/*
 * Holds one completion call's editor, IDE completion parameters, result set and prefix matcher,
 * and supplies the local Java versions of the prediction steps. getParameter, getRequest,
 * getResponse and getLookupElement each return a new instance on every call. State stored in a
 * JavaLocalParameter therefore stays with whichever caller holds that instance. The cache is a
 * single string field.
 */
package com.fenbelor.aixcoder.predict.local.java;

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

public class JavaLocalPredict implements IPredict {

    final CurrentEditorImpl currentEditor;
    final CompletionParameters parameters;
    final CompletionResultSet result;
    final PrefixMatcher prefixMatcher;
    String requestString;

    public JavaLocalPredict(CurrentEditorImpl currentEditor, CompletionParameters parameters, CompletionResultSet result, PrefixMatcher prefixMatcher) {
        this.currentEditor = currentEditor;
        this.parameters = parameters;
        this.result = result;
        this.prefixMatcher = prefixMatcher;
    }

    @Override
    public void setCache(String json) {
        // Keeps only the latest string; each call replaces the previous one.
        this.requestString=json;
    }

    @Override
    public String getCache(String json) {
        // The argument is ignored; this returns whatever setCache stored last, or null.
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
        // Availability is decided entirely by a new CompletionContributorInterce whose Before is
        // called with two null arguments.
        return interceptor.Before(null, null);
    }

    @Override
    public IParameter getParameter() {
        return new JavaLocalParameter();
    }

    @Override
    public IRequest getRequest() {
        return new JavaLocalRequest();
    }

    @Override
    public IResponse getResponse() {
        return new JavaLocalResponse();
    }

    @Override
    public ILookupElement getLookupElement() {
        return new JavaLocalLookupElement();
    }


}
