// Stand-in for the IntelliJ Platform API: where a contributor puts its items; keeps those its prefix matcher accepts and
// passes them on with its sorter. runRemainingContributors runs the contributors after the current one.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.lookup.LookupElement;

import java.util.List;
import java.util.function.Consumer;

public class CompletionResultSet {
    private final PrefixMatcher myPrefixMatcher;
    private final CompletionSorterImpl mySorter;
    private final Consumer<? super CompletionResult> myConsumer;
    private final CompletionParameters myParameters;
    private final int myContributorIndex;
    private final boolean[] myStopped;

    private CompletionResultSet(PrefixMatcher matcher, CompletionSorterImpl sorter, Consumer<? super CompletionResult> consumer,
                                CompletionParameters parameters, int contributorIndex, boolean[] stopped) {
        myPrefixMatcher = matcher;
        mySorter = sorter;
        myConsumer = consumer;
        myParameters = parameters;
        myContributorIndex = contributorIndex;
        myStopped = stopped;
    }

    /** Runs every registered contributor with a result set over the matcher; each accepted item goes to consumer. */
    public static void runContributors(CompletionParameters parameters, PrefixMatcher matcher, Consumer<? super CompletionResult> consumer) {
        run(parameters, matcher, CompletionSorterImpl.defaultSorter(parameters, matcher), consumer, 0);
    }

    private static void run(CompletionParameters parameters, PrefixMatcher matcher, CompletionSorterImpl sorter,
                            Consumer<? super CompletionResult> consumer, int from) {
        List<CompletionContributor> contributors = CompletionContributor.getContributors();
        boolean[] stopped = new boolean[1];
        for (int i = from; i < contributors.size() && !stopped[0]; i++) {
            try {
                contributors.get(i).fillCompletionVariants(parameters, new CompletionResultSet(matcher, sorter, consumer, parameters, i, stopped));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void addElement(LookupElement element) {
        if (!element.isValid()) {
            return;
        }
        CompletionResult result = CompletionResult.wrap(element, myPrefixMatcher, mySorter);
        if (result != null) {
            passResult(result);
        }
    }

    public void addAllElements(Iterable<? extends LookupElement> elements) {
        for (LookupElement element : elements) {
            addElement(element);
        }
    }

    public void passResult(CompletionResult result) {
        myConsumer.accept(result);
    }

    public PrefixMatcher getPrefixMatcher() {
        return myPrefixMatcher;
    }

    public CompletionResultSet withPrefixMatcher(PrefixMatcher matcher) {
        return new CompletionResultSet(matcher, mySorter, myConsumer, myParameters, myContributorIndex, myStopped);
    }

    public void stopHere() {
        myStopped[0] = true;
    }

    public boolean isStopped() {
        return myStopped[0];
    }

    /** Runs the contributors after this one; their items go to consumer instead of this set's. stop: no more contributors after that. */
    public void runRemainingContributors(CompletionParameters parameters, Consumer<? super CompletionResult> consumer, boolean stop) {
        if (stop) {
            stopHere();
        }
        run(parameters, myPrefixMatcher, mySorter, consumer, myContributorIndex + 1);
    }
}
