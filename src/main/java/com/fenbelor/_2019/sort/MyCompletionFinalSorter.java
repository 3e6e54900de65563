/*
 * Wraps whatever final sorter the arranger had, so its ordering and relevance data survive while
 * LookupMySorter decides the last order.
 */
package com.fenbelor._2019.sort;

import com.fenbelor.LookupMySorter;
import com.intellij.codeInsight.completion.CompletionFinalSorter;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Final sorter installed into the lookup arranger: the arranger's previous final sorter runs
 * first (when there was one), then the plugin's LookupMySorter reorders the result.
 */
public class MyCompletionFinalSorter extends CompletionFinalSorter {

    private final LookupMySorter mySorter;
    private final CompletionFinalSorter previous;

    public MyCompletionFinalSorter(LookupMySorter mySorter, CompletionFinalSorter previous) {
        this.mySorter = mySorter;
        this.previous = previous;
    }

    @Override
    public Iterable<? extends LookupElement> sort(Iterable<? extends LookupElement> initial, CompletionParameters parameters) {
        // A null previous means the initial order goes straight to LookupMySorter.
        Iterable<? extends LookupElement> sorted = previous == null ? initial : previous.sort(initial, parameters);
        // Copied into a list because LookupMySorter takes a List, while the sorters pass
        // Iterables.
        List<LookupElement> items = new ArrayList<>();
        sorted.forEach(items::add);
        return mySorter.sort(items);
    }

    @Override
    public Map<LookupElement, List<Pair<String, Object>>> getRelevanceObjects(Iterable<? extends LookupElement> elements) {
        // Only the previous sorter supplies relevance details; LookupMySorter adds none, and with
        // no previous sorter the map is empty.
        return previous == null ? Collections.emptyMap() : previous.getRelevanceObjects(elements);
    }
}
