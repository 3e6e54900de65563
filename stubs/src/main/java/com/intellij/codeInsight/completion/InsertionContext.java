// Stand-in for the IntelliJ Platform API: what an InsertHandler gets: the editor and where the item's text went.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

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

    public Document getDocument() {
        return myEditor.getDocument();
    }

    public Project getProject() {
        return myEditor.getProject();
    }

    public PsiFile getFile() {
        return getProject() == null ? null : PsiDocumentManager.getInstance(getProject()).getPsiFile(getDocument());
    }

    public char getCompletionChar() {
        return myCompletionChar;
    }

    public int getStartOffset() {
        return myStartOffset;
    }

    public int getTailOffset() {
        return myTailOffset;
    }

    public int getSelectionEndOffset() {
        return myTailOffset;
    }

    public LookupElement[] getElements() {
        return myElements;
    }
}
