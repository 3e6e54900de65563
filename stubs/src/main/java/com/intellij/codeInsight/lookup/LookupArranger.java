// Stand-in for the IntelliJ Platform API: keeps a lookup's items with their prefix matchers and orders the matching ones.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.List;

public abstract class LookupArranger implements WeighingContext {
    private final Key<PrefixMatcher> myMatcherKey = Key.create("LookupArrangerMatcher");
    protected List<LookupElement> myItems = new ArrayList<>();
    private List<LookupElement> myMatchingItems = new ArrayList<>();
    private String myAdditionalPrefix = "";

    public synchronized void addElement(LookupElement item, PrefixMatcher matcher) {
        item.putUserData(myMatcherKey, matcher);
        if (!myItems.contains(item)) {
            myItems.add(item);
        }
    }

    /** The matcher the item was added with, asked with the text typed since the lookup opened. */
    @Override
    public PrefixMatcher itemMatcher(LookupElement item) {
        // An item added without a matcher gets ALWAYS_TRUE in this stub and so matches any prefix;
        // IntelliJ's arranger raises an error for an item that is not in the lookup.
        PrefixMatcher matcher = item.getUserData(myMatcherKey);
        if (matcher == null) {
            matcher = PrefixMatcher.ALWAYS_TRUE;
        }
        return myAdditionalPrefix.isEmpty() ? matcher : matcher.cloneWithPrefix(matcher.getPrefix() + myAdditionalPrefix);
    }

    @Override
    public String itemPattern(LookupElement element) {
        return itemMatcher(element).getPrefix();
    }

    public synchronized void prefixChanged(String additionalPrefix) {
        myAdditionalPrefix = additionalPrefix;
        rebuildItemCache();
    }

    private synchronized void rebuildItemCache() {
        List<LookupElement> matching = new ArrayList<>();
        for (LookupElement item : new ArrayList<>(myItems)) {
            if (item.isValid() && itemMatcher(item).prefixMatches(item)) {
                matching.add(item);
            }
        }
        myMatchingItems = matching;
    }

    protected synchronized List<LookupElement> getMatchingItems() {
        rebuildItemCache();
        return new ArrayList<>(myMatchingItems);
    }

    /** The matching items in display order. */
    public List<LookupElement> arrangeItems() {
        List<LookupElement> items = getMatchingItems();
        List<LookupElement> startMatches = new ArrayList<>();
        for (LookupElement item : items) {
            if (itemMatcher(item).isStartMatch(item)) {
                startMatches.add(item);
            }
        }
        items.removeAll(startMatches);
        startMatches.addAll(items);
        return startMatches;
    }

    public static class DefaultArranger extends LookupArranger {
    }
}
