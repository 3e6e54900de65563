package com.fenbelor;

import com.intellij.codeInsight.lookup.LookupElement;

import java.util.List;

/**
 * Reorders the lookup items after the IDE's own final sorting.
 */
public interface LookupMySorter {

    /**
     * The returned list is what the lookup shows, in that order.
     */
    List<LookupElement> sort(List<LookupElement> items);
}
