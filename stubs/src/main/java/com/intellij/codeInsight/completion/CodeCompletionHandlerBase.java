// Stand-in for the IntelliJ Platform API: what the "complete code" shortcut runs.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.completion.impl.CompletionServiceImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public class CodeCompletionHandlerBase {
    private final CompletionType myCompletionType;

    public CodeCompletionHandlerBase(CompletionType completionType) {
        myCompletionType = completionType;
    }

    /** Basic completion at the editor's caret (the stand-in has only basic completion). */
    public void invokeCompletion(Project project, Editor editor) {
        CompletionServiceImpl.complete(project, editor);
    }
}
