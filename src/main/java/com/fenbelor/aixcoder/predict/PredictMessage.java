/*
 * Holds the inputs of one prediction in private fields: the editor wrapper, completion parameters,
 * result set, prefix matcher, a Language value and a local flag.
 */
package com.fenbelor.aixcoder.predict;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;

public class PredictMessage {

    private CurrentEditorImpl currentEditor;

    private CompletionParameters completionParameters;

    private CompletionResultSet completionResultSet;

    private PrefixMatcher prefixMatcher;

    private Language language;

    private boolean local;
}
