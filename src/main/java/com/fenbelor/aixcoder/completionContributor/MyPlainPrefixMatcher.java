/*
 * Case-insensitive completion matcher: in prefix-only mode a name matches when it starts with the
 * prefix, otherwise when it contains the prefix anywhere.
 */
package com.fenbelor.aixcoder.completionContributor;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public class MyPlainPrefixMatcher extends PrefixMatcher {
  private final boolean myPrefixMatchesOnly;

  public MyPlainPrefixMatcher(@NotNull final String prefix) {
    this(prefix, false);
  }

  public MyPlainPrefixMatcher(@NotNull final String prefix, final boolean prefixMatchesOnly) {
    super(prefix);
    myPrefixMatchesOnly = prefixMatchesOnly;
  }

  @Override
  public boolean isStartMatch(@NotNull String name) {
    // Leading and trailing whitespace is trimmed first, so prefix "fo" matches "  Foo" as a start
    // match.
    name=name.trim();
    return StringUtil.startsWithIgnoreCase(name, getPrefix());
  }

  @Override
  public boolean prefixMatches(@NotNull final String name) {
    if (myPrefixMatchesOnly) return isStartMatch(name);
    // Substring mode: prefix "map" matches "HashMap" even though it does not start with it.
    return StringUtil.containsIgnoreCase(name, getPrefix());
  }

  @NotNull
  @Override
  public PrefixMatcher cloneWithPrefix(@NotNull final String prefix) {
    // The prefix-only mode is carried over when the platform narrows or changes the prefix.
    final MyPlainPrefixMatcher matcher = new MyPlainPrefixMatcher(prefix, myPrefixMatchesOnly);
    return matcher;
  }
}
