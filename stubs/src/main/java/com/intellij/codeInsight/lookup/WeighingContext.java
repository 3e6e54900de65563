// Stand-in for the IntelliJ Platform API: what a weigher may ask about the lookup an item is in.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.PrefixMatcher;

public interface WeighingContext {
    String itemPattern(LookupElement element);

    PrefixMatcher itemMatcher(LookupElement item);
}
