package com.fenbelor.aixcoder.completionContributor.completion;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Prefix matcher that also keeps the error-recovery predictions: those correct what was typed, so
 * their lookup strings need not start with the prefix. Other names must start with it, case
 * ignored.
 */
public class ErrorRecoveryPrefixMatcher extends PrefixMatcher {

    private final List<String> alwaysMatchLookupStrings;

    public ErrorRecoveryPrefixMatcher(@NotNull String prefix, List<String> alwaysMatchLookupStrings) {
        super(prefix);
        // Null means no lookup string is kept regardless of the prefix.
        this.alwaysMatchLookupStrings = alwaysMatchLookupStrings == null ? new ArrayList<>() : alwaysMatchLookupStrings;
    }

    @Override
    public boolean isStartMatch(@NotNull String name) {
        return StringUtil.startsWithIgnoreCase(name, getPrefix());
    }

    @Override
    public boolean prefixMatches(@NotNull String name) {
        // The always-kept strings must equal the name exactly, case included; they are not counted
        // as start matches.
        return alwaysMatchLookupStrings.contains(name) || isStartMatch(name);
    }

    @NotNull
    @Override
    public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
        // Clones share the same list, so additions to it reach every clone.
        return new ErrorRecoveryPrefixMatcher(prefix, alwaysMatchLookupStrings);
    }
}
