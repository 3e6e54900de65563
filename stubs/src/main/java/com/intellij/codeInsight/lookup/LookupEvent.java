// Stand-in for the IntelliJ Platform API: something happened to a lookup (an item chosen, the lookup cancelled, ...).
package com.intellij.codeInsight.lookup;

import java.util.EventObject;

public class LookupEvent extends EventObject {
    private final LookupElement myItem;
    private final char myCompletionChar;
    /**
     * There is no isCanceledExplicitly getter here, unlike the platform event.
     */
    private final boolean myCanceledExplicitly;

    public LookupEvent(Lookup lookup, LookupElement item, char completionChar) {
        super(lookup);
        myItem = item;
        myCompletionChar = completionChar;
        myCanceledExplicitly = false;
    }

    public LookupEvent(Lookup lookup, boolean canceledExplicitly) {
        super(lookup);
        myItem = null;
        myCompletionChar = Lookup.AUTO_INSERT_SELECT_CHAR;
        myCanceledExplicitly = canceledExplicitly;
    }

    public Lookup getLookup() {
        return (Lookup) getSource();
    }

    public LookupElement getItem() {
        return myItem;
    }

    public char getCompletionChar() {
        return myCompletionChar;
    }
}
