// Stand-in for the IntelliJ Platform API: an item accepted by a result set's prefix matcher, with that matcher and sorter.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.lookup.LookupElement;

public class CompletionResult {
    private final LookupElement myLookupElement;
    private final PrefixMatcher myMatcher;
    private final CompletionSorterImpl mySorter;

    protected CompletionResult(LookupElement element, PrefixMatcher matcher, CompletionSorterImpl sorter) {
        myLookupElement = element;
        myMatcher = matcher;
        mySorter = sorter;
    }

    /** Null when the matcher does not accept the element. */
    public static CompletionResult wrap(LookupElement element, PrefixMatcher matcher, CompletionSorterImpl sorter) {
        return matcher.prefixMatches(element) ? new CompletionResult(element, matcher, sorter) : null;
    }

    public LookupElement getLookupElement() {
        return myLookupElement;
    }

    public PrefixMatcher getPrefixMatcher() {
        return myMatcher;
    }

    public CompletionSorterImpl getSorter() {
        return mySorter;
    }

    @Override
    public String toString() {
        return myLookupElement.toString();
    }
}
