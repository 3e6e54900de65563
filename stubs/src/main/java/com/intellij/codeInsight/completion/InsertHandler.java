// Stand-in for the IntelliJ Platform API: runs after a completion item's text was inserted.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

@FunctionalInterface
public interface InsertHandler<T extends LookupElement> {
    void handleInsert(InsertionContext context, T item);
}
