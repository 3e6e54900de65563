// Stand-in for the IntelliJ Platform API: one change of a document (offset, old and new text).
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

import java.util.EventObject;

public class DocumentEvent extends EventObject {
    private final int myOffset;
    private final CharSequence myOldFragment;
    private final CharSequence myNewFragment;

    public DocumentEvent(Document document, int offset, CharSequence oldFragment, CharSequence newFragment) {
        super(document);
        myOffset = offset;
        myOldFragment = oldFragment;
        myNewFragment = newFragment;
    }

    public Document getDocument() {
        return (Document) getSource();
    }

    public int getOffset() {
        return myOffset;
    }

    public CharSequence getOldFragment() {
        return myOldFragment;
    }

    public CharSequence getNewFragment() {
        return myNewFragment;
    }

    public int getOldLength() {
        return myOldFragment.length();
    }

    public int getNewLength() {
        return myNewFragment.length();
    }

    @Override
    public String toString() {
        return "DocumentEvent[offset=" + myOffset + ", old='" + myOldFragment + "', new='" + myNewFragment + "']";
    }
}
