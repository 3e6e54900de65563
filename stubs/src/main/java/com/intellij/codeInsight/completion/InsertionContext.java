// Stand-in for the IntelliJ Platform API: what an InsertHandler gets: the editor and where the item's text went.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;

public class InsertionContext {
    private final Editor myEditor;
    private final char myCompletionChar;
    private final int myStartOffset;
    private final int myTailOffset;
    private final LookupElement[] myElements;

    public InsertionContext(Editor editor, char completionChar, int startOffset, int tailOffset, LookupElement[] elements) {
        myEditor = editor;
        myCompletionChar = completionChar;
        myStartOffset = startOffset;
        myTailOffset = tailOffset;
        myElements = elements;
    }

    public Editor getEditor() {
        return myEditor;
    }
}
