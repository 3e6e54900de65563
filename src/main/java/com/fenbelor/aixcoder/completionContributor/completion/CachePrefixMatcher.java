package com.fenbelor.aixcoder.completionContributor.completion;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Matcher for predictions kept between keystrokes: a prediction stays while it still starts with
 * the typed prefix, case ignored. A blank prefix matches everything.
 */
public class CachePrefixMatcher extends PrefixMatcher {

    public CachePrefixMatcher(@NotNull String prefix) {
        super(prefix);
    }

    @Override
    public boolean isStartMatch(@NotNull String name) {
        // Only the name is trimmed, so surrounding spaces in a prediction do not stop it matching;
        // the prefix is used as it is.
        return StringUtil.startsWithIgnoreCase(name.trim(), getPrefix());
    }

    @Override
    public boolean prefixMatches(@NotNull String name) {
        return isStartMatch(name);
    }

    @NotNull
    @Override
    public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
        // Clones keep the same rule as the prefix grows.
        return new CachePrefixMatcher(prefix);
    }
}
