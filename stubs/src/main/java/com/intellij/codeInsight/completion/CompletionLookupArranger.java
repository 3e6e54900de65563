// Stand-in for the IntelliJ Platform API: the arranger of a completion lookup: items are ordered by the sorter of the
// result set that added them (groups in order of arrival), frozen items first, then through the final sorter if one is set.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompletionLookupArranger extends LookupArranger {
    private final Key<CompletionSorterImpl> mySorterKey = Key.create("SORTER_KEY");
    private CompletionFinalSorter myFinalSorter;
    private final CompletionParameters myParameters;
    private final List<LookupElement> myFrozenItems = new ArrayList<>();

    public CompletionLookupArranger(CompletionParameters parameters) {
        myParameters = parameters;
    }

    public void addElement(LookupElement item, PrefixMatcher matcher, CompletionSorterImpl sorter) {
        item.putUserData(mySorterKey, sorter);
        addElement(item, matcher);
    }

    /**
     * This returns only the ordered list. The IntelliJ Platform's arrangeItems also returns the
     * index of the item to select.
     */
    @Override
    public List<LookupElement> arrangeItems() {
        Map<CompletionSorterImpl, List<LookupElement>> groups = new LinkedHashMap<>();
        for (LookupElement item : getMatchingItems()) {
            groups.computeIfAbsent(item.getUserData(mySorterKey), k -> new ArrayList<>()).add(item);
        }
        List<LookupElement> result = new ArrayList<>();
        for (Map.Entry<CompletionSorterImpl, List<LookupElement>> group : groups.entrySet()) {
            CompletionSorterImpl sorter = group.getKey() != null ? group.getKey() : CompletionSorterImpl.defaultSorter(myParameters, PrefixMatcher.ALWAYS_TRUE);
            result.addAll(sorter.sort(group.getValue(), this));
        }
        List<LookupElement> frozen = new ArrayList<>(myFrozenItems);
        frozen.retainAll(result);
        result.removeAll(frozen);
        result.addAll(0, frozen);
        CompletionFinalSorter finalSorter = myFinalSorter;
        if (finalSorter != null) {
            List<LookupElement> sorted = new ArrayList<>();
            for (LookupElement item : finalSorter.sort(result, myParameters)) {
                sorted.add(item);
            }
            result = sorted;
        }
        return result;
    }
}
