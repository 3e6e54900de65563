/*
 * Matcher that is fixed to prefix-only, case-insensitive start matching.
 */
package com.fenbelor.aixcoder.completionContributor;

import org.jetbrains.annotations.NotNull;

public class MyPrefixMatcher extends MyPlainPrefixMatcher {
  public MyPrefixMatcher(@NotNull final String prefix) {
    super(prefix, true);
  }
}
