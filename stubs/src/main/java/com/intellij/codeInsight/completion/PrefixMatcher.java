// Stand-in for the IntelliJ Platform API: decides which completion items fit the text typed before the caret.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class PrefixMatcher {
    public static final PrefixMatcher ALWAYS_TRUE = new PlainPrefixMatcher("");

    protected final String myPrefix;

    protected PrefixMatcher(String prefix) {
        myPrefix = prefix;
    }

    public String getPrefix() {
        return myPrefix;
    }

    public abstract boolean prefixMatches(String name);

    public boolean prefixMatches(LookupElement element) {
        for (String s : element.getAllLookupStrings()) {
            if (prefixMatches(s)) {
                return true;
            }
        }
        return false;
    }

    public boolean isStartMatch(String name) {
        return name.regionMatches(true, 0, getPrefix(), 0, getPrefix().length());
    }

    public boolean isStartMatch(LookupElement element) {
        for (String s : element.getAllLookupStrings()) {
            if (isStartMatch(s)) {
                return true;
            }
        }
        return false;
    }

    public abstract PrefixMatcher cloneWithPrefix(String prefix);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + myPrefix + ")";
    }
}
