// Stand-in for the IntelliJ Platform API: an intention working on the element at the caret (or just before it).
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

public abstract class BaseElementAtCaretIntentionAction implements IntentionAction {
    public abstract boolean isAvailable(Project project, Editor editor, PsiElement element);

    public abstract void invoke(Project project, Editor editor, PsiElement element) throws IncorrectOperationException;

    @Override
    public final boolean isAvailable(Project project, Editor editor, PsiFile file) {
        return elementAtCaret(project, editor, file) != null;
    }

    @Override
    public final void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
        PsiElement element = elementAtCaret(project, editor, file);
        if (element != null) {
            invoke(project, editor, element);
        }
    }

    private PsiElement elementAtCaret(Project project, Editor editor, PsiFile file) {
        if (editor == null || file == null) {
            return null;
        }
        int offset = editor.getCaretModel().getOffset();
        PsiElement element = file.findElementAt(offset);
        if (element != null && isAvailable(project, editor, element)) {
            return element;
        }
        element = offset > 0 ? file.findElementAt(offset - 1) : null;
        return element != null && isAvailable(project, editor, element) ? element : null;
    }
}
