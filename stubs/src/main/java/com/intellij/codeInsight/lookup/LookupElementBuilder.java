// Stand-in for the IntelliJ Platform API: an immutable completion item made from an object and a lookup string.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;

import java.util.Collections;
import java.util.Set;
import javax.swing.Icon;

/**
 * This stub has no equals or hashCode, so two builders with the same lookup string and object
 * count as different items, for instance in LookupArranger's duplicate check; IntelliJ's builder
 * compares them by value.
 */
public final class LookupElementBuilder extends LookupElement {
    private final String myLookupString;
    private final Object myObject;
    private final Set<String> myAllLookupStrings;
    private final InsertHandler<LookupElement> myInsertHandler;
    private final LookupElementRenderer<LookupElement> myRenderer;
    private final String myPresentableText;
    private final String myTailText;
    private final String myTypeText;
    private final Icon myIcon;
    private final boolean myBold;
    private final boolean myCaseSensitive;

    private LookupElementBuilder(String lookupString, Object object, Set<String> allLookupStrings, InsertHandler<LookupElement> insertHandler,
                                 LookupElementRenderer<LookupElement> renderer, String presentableText, String tailText, String typeText,
                                 Icon icon, boolean bold, boolean caseSensitive) {
        myLookupString = lookupString;
        myObject = object;
        myAllLookupStrings = allLookupStrings;
        myInsertHandler = insertHandler;
        myRenderer = renderer;
        myPresentableText = presentableText;
        myTailText = tailText;
        myTypeText = typeText;
        myIcon = icon;
        myBold = bold;
        myCaseSensitive = caseSensitive;
    }

    public static LookupElementBuilder create(String lookupString) {
        return create(lookupString, lookupString);
    }

    public static LookupElementBuilder create(Object lookupObject) {
        return create(lookupObject, lookupObject.toString());
    }

    public static LookupElementBuilder create(Object lookupObject, String lookupString) {
        return new LookupElementBuilder(lookupString, lookupObject, Collections.singleton(lookupString), null, null, lookupString, null, null, null, false, true);
    }

    private LookupElementBuilder copy(Set<String> all, InsertHandler<LookupElement> handler, LookupElementRenderer<LookupElement> renderer,
                                      String presentable, String tail, String type, Icon icon, boolean bold, boolean caseSensitive) {
        return new LookupElementBuilder(myLookupString, myObject, all, handler, renderer, presentable, tail, type, icon, bold, caseSensitive);
    }

    public LookupElementBuilder withInsertHandler(InsertHandler<LookupElement> insertHandler) {
        return copy(myAllLookupStrings, insertHandler, myRenderer, myPresentableText, myTailText, myTypeText, myIcon, myBold, myCaseSensitive);
    }

    public LookupElementBuilder withRenderer(LookupElementRenderer<LookupElement> renderer) {
        return copy(myAllLookupStrings, myInsertHandler, renderer, myPresentableText, myTailText, myTypeText, myIcon, myBold, myCaseSensitive);
    }

    @Override
    public String getLookupString() {
        return myLookupString;
    }

    @Override
    public Set<String> getAllLookupStrings() {
        return myAllLookupStrings;
    }

    @Override
    public Object getObject() {
        return myObject;
    }

    @Override
    public void handleInsert(InsertionContext context) {
        if (myInsertHandler != null) {
            myInsertHandler.handleInsert(context, this);
        }
    }

    @Override
    public void renderElement(LookupElementPresentation presentation) {
        if (myRenderer != null) {
            myRenderer.renderElement(this, presentation);
            return;
        }
        presentation.setIcon(myIcon);
        presentation.setItemText(myPresentableText);
        presentation.setItemTextBold(myBold);
        presentation.setTailText(myTailText);
        presentation.setTypeText(myTypeText);
    }
}
