// Stand-in for the IntelliJ Platform API: a completion item with a priority and a group (higher comes first); it
// shows, inserts and keeps its user data through the item it wraps.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.util.Key;

import java.util.Set;

public final class PrioritizedLookupElement<T extends LookupElement> extends LookupElement {
    private final T myDelegate;
    private final double myPriority;
    private final int myGrouping;

    private PrioritizedLookupElement(T delegate, double priority, int grouping) {
        myDelegate = delegate;
        myPriority = priority;
        myGrouping = grouping;
    }

    public static LookupElement withPriority(LookupElement element, double priority) {
        LookupElement delegate = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>) element).myDelegate : element;
        int grouping = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>) element).myGrouping : 0;
        return new PrioritizedLookupElement<>(delegate, priority, grouping);
    }

    public static LookupElement withGrouping(LookupElement element, int grouping) {
        LookupElement delegate = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>) element).myDelegate : element;
        double priority = element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>) element).myPriority : 0;
        return new PrioritizedLookupElement<>(delegate, priority, grouping);
    }

    public double getPriority() {
        return myPriority;
    }

    public int getGrouping() {
        return myGrouping;
    }

    @Override
    public String getLookupString() {
        return myDelegate.getLookupString();
    }

    @Override
    public Set<String> getAllLookupStrings() {
        return myDelegate.getAllLookupStrings();
    }

    @Override
    public Object getObject() {
        return myDelegate.getObject();
    }

    @Override
    public boolean isValid() {
        return myDelegate.isValid();
    }

    @Override
    public void handleInsert(InsertionContext context) {
        myDelegate.handleInsert(context);
    }

    @Override
    public void renderElement(LookupElementPresentation presentation) {
        myDelegate.renderElement(presentation);
    }

    @Override
    public <V> V getUserData(Key<V> key) {
        return myDelegate.getUserData(key);
    }

    @Override
    public <V> void putUserData(Key<V> key, V value) {
        myDelegate.putUserData(key, value);
    }
}
