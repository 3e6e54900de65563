/*
 * Holds one completion call's editor, IntelliJ completion parameters, result set and prefix
 * matcher. It hands out the local Python parameter, request, response and lookup-element parts,
 * and each getter builds a new instance.
 */
package com.fenbelor.aixcoder.predict.local.python;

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

public class PythonLocalPredict implements IPredict {

    final CurrentEditorImpl currentEditor;

    final CompletionParameters parameters;
    final PrefixMatcher prefixMatcher;
    final CompletionResultSet result;
    String requestString;

    public PythonLocalPredict(CurrentEditorImpl currentEditor, CompletionParameters parameters, CompletionResultSet result, PrefixMatcher prefixMatcher) {
        this.currentEditor = currentEditor;
        this.parameters = parameters;
        this.result = result;
        this.prefixMatcher = prefixMatcher;
    }

    @Override
    public void setCache(String json) {
        // Only one cached string is held, and each call replaces it.
        requestString = json;
    }

    @Override
    public String getCache(String json) {
        // The argument is ignored. This returns the last string set, or null before any setCache
        // call.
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
        // Availability is whatever CompletionContributorInterce.Before returns when both arguments
        // are null.
        return interceptor.Before(null,null);
    }

    @Override
    public IParameter getParameter() {
        // A new parameter object per call keeps the text it sent for a later Success or Conflict.
        // The same object must be passed to the request.
        return new PythonLocalParameter();
    }

    @Override
    public IRequest getRequest() {
        return new PythonLocalRequest();
    }

    @Override
    public IResponse getResponse() {
        return new PythonLocalResponse();
    }

    @Override
    public ILookupElement getLookupElement() {
        return new PythonLocalLookupElement();
    }
    
}
