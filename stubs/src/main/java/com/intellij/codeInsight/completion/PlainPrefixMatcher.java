// Stand-in for the IntelliJ Platform API: matches names containing the prefix (or starting with it), ignoring case.
package com.intellij.codeInsight.completion;

public class PlainPrefixMatcher extends PrefixMatcher {
    private final boolean myPrefixMatchesOnly;

    public PlainPrefixMatcher(String prefix) {
        this(prefix, false);
    }

    public PlainPrefixMatcher(String prefix, boolean prefixMatchesOnly) {
        super(prefix);
        myPrefixMatchesOnly = prefixMatchesOnly;
    }

    @Override
    public boolean prefixMatches(String name) {
        if (myPrefixMatchesOnly) {
            return isStartMatch(name);
        }
        return name.toLowerCase().contains(getPrefix().toLowerCase());
    }

    @Override
    public PrefixMatcher cloneWithPrefix(String prefix) {
        return new PlainPrefixMatcher(prefix, myPrefixMatchesOnly);
    }
}
