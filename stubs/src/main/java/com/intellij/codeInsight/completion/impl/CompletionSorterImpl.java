// Stand-in for the IntelliJ Platform API: an ordered list of weighers; items are sorted by the first weigher that tells
// them apart. The default one: items starting with the prefix first, then higher grouping, then higher priority.
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.WeighingContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class CompletionSorterImpl {
    private final List<LookupElementWeigher> myWeighers;

    private CompletionSorterImpl(List<LookupElementWeigher> weighers) {
        myWeighers = weighers;
    }

    /**
     * This ignores parameters and matcher and builds only these three weighers. The IntelliJ
     * Platform's default sorter also weighs items by usage statistics and proximity.
     */
    public static CompletionSorterImpl defaultSorter(CompletionParameters parameters, PrefixMatcher matcher) {
        List<LookupElementWeigher> weighers = new ArrayList<>();
        weighers.add(new LookupElementWeigher("prefix", false, true) {
            @Override
            public Comparable weigh(LookupElement element, WeighingContext context) {
                return context.itemMatcher(element).isStartMatch(element) ? 0 : 1;
            }
        });
        weighers.add(new LookupElementWeigher("grouping", true, false) {
            @Override
            public Comparable weigh(LookupElement element) {
                return element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>) element).getGrouping() : 0;
            }
        });
        weighers.add(new LookupElementWeigher("priority", true, false) {
            @Override
            public Comparable weigh(LookupElement element) {
                return element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>) element).getPriority() : 0.0;
            }
        });
        return new CompletionSorterImpl(weighers);
    }

    public CompletionSorterImpl weigh(LookupElementWeigher weigher) {
        List<LookupElementWeigher> weighers = new ArrayList<>(myWeighers);
        weighers.add(weigher);
        return new CompletionSorterImpl(weighers);
    }

    /** The items in this sorter's order (a stable sort: equal items keep their order). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<LookupElement> sort(List<LookupElement> items, WeighingContext context) {
        Map<LookupElement, Comparable[]> weights = new IdentityHashMap<>();
        for (LookupElement item : items) {
            Comparable[] w = new Comparable[myWeighers.size()];
            for (int i = 0; i < w.length; i++) {
                w[i] = myWeighers.get(i).weigh(item, context);
            }
            weights.put(item, w);
        }
        List<LookupElement> sorted = new ArrayList<>(items);
        try {
            sorted.sort((a, b) -> {
                Comparable[] wa = weights.get(a);
                Comparable[] wb = weights.get(b);
                for (int i = 0; i < wa.length; i++) {
                    int c = wa[i] == null ? (wb[i] == null ? 0 : -1) : wb[i] == null ? 1 : compare(wa[i], wb[i]);
                    if (c != 0) {
                        return myWeighers.get(i).isNegated() ? -c : c;
                    }
                }
                return 0;
            });
        } catch (IllegalArgumentException e) {
            return new ArrayList<>(items);
        }
        return sorted;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Comparable a, Comparable b) {
        try {
            return a.compareTo(b);
        } catch (ClassCastException e) {
            return a.getClass().getName().compareTo(b.getClass().getName());
        }
    }

    @Override
    public String toString() {
        return "CompletionSorterImpl" + myWeighers;
    }
}
