// Stand-in for the IntelliJ Platform API: where completion was invoked (editor, caret offset, element before it, file).
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class CompletionParameters {
    private final PsiElement myPosition;
    /**
     * The original file, invocation count and process are stored here but cannot be read back. The
     * IntelliJ Platform class has getOriginalFile, getInvocationCount and getProcess for them.
     */
    private final PsiFile myOriginalFile;
    private final CompletionType myType;
    private final int myOffset;
    private final int myInvocationCount;
    private final Editor myEditor;
    private final CompletionProcess myProcess;

    public CompletionParameters(PsiElement position, PsiFile originalFile, CompletionType type, int offset, int invocationCount,
                                Editor editor, CompletionProcess process) {
        myPosition = position;
        myOriginalFile = originalFile;
        myType = type;
        myOffset = offset;
        myInvocationCount = invocationCount;
        myEditor = editor;
        myProcess = process;
    }

    public PsiElement getPosition() {
        return myPosition;
    }

    public CompletionType getCompletionType() {
        return myType;
    }

    public int getOffset() {
        return myOffset;
    }

    public Editor getEditor() {
        return myEditor;
    }
}
