// Stand-in for the IntelliJ Platform API: where a completion happened, for statistics.
package com.intellij.codeInsight.completion;

public class CompletionLocation {
    private final CompletionParameters myParameters;

    public CompletionLocation(CompletionParameters parameters) {
        myParameters = parameters;
    }

    @Override
    public String toString() {
        return "CompletionLocation(" + myParameters.getOffset() + ")";
    }
}
