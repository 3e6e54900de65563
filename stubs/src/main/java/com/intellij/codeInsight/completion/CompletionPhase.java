// Stand-in for the IntelliJ Platform API: the state of code completion, with the running completion if there is one.
package com.intellij.codeInsight.completion;

public class CompletionPhase {
    public static final CompletionPhase NoCompletion = new CompletionPhase(null);

    public final CompletionProgressIndicator indicator;

    public CompletionPhase(CompletionProgressIndicator indicator) {
        this.indicator = indicator;
    }
}
