// Stand-in for the IntelliJ Platform API: one completion item: the string it inserts, how it looks, what runs after insertion.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.Collections;
import java.util.Set;

public abstract class LookupElement extends UserDataHolderBase {
    public abstract String getLookupString();

    public Set<String> getAllLookupStrings() {
        return Collections.singleton(getLookupString());
    }

    public Object getObject() {
        return this;
    }

    public boolean isValid() {
        return true;
    }

    public void handleInsert(InsertionContext context) {
    }

    public void renderElement(LookupElementPresentation presentation) {
        presentation.setItemText(getLookupString());
    }

    @Override
    public String toString() {
        return getLookupString();
    }
}
