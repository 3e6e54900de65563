// Stand-in for the IntelliJ Platform API: a last reordering of a completion lookup's items (this one keeps the order).
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class CompletionFinalSorter {
    public Iterable<? extends LookupElement> sort(Iterable<? extends LookupElement> initial, CompletionParameters parameters) {
        return initial;
    }
}
