// Stand-in for the IntelliJ Platform API: a last reordering of a completion lookup's items (this one keeps the order).
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class CompletionFinalSorter {
    public Iterable<? extends LookupElement> sort(Iterable<? extends LookupElement> initial, CompletionParameters parameters) {
        return initial;
    }

    public Map<LookupElement, List<Pair<String, Object>>> getRelevanceObjects(Iterable<? extends LookupElement> elements) {
        return Collections.emptyMap();
    }
}
