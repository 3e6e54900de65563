/*
 * Decides whether the caret sits on a blank line inside a code block, returning an XlJudgement
 * that names the first failed check or PASSED.
 */
package com.fenbelor.aixcoder.module.nl2code.xl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.module.nl2code.XlJudgement;

public class XLHandler {
    public static XlJudgement isXl(Editor editor) {
        return AixApplication.runReadAction(() -> {
            Project project = editor.getProject();
            if (project == null) return XlJudgement.PROJECT_NULL;
            if (project.isDisposed()) return XlJudgement.PROJECT_DISPOSED;
            int currentOffset = AixApplication.runReadAction(() -> editor.getCaretModel().getOffset());
            PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
            if (psiFile == null) return XlJudgement.PSI_FILE_NULL;

            PsiElement element = psiFile.findElementAt(currentOffset);
            if (element == null) return XlJudgement.ELEMENT_NULL;

            // The caret must be inside some code block, such as a method body; otherwise the
            // result is PSI_CODE_BLOCK_NULL.
            PsiElement parent = PsiTreeUtil.getContextOfType(element, PsiCodeBlock.class);
            if (parent == null) return XlJudgement.PSI_CODE_BLOCK_NULL;

            // Only the text after the last line break before the caret is checked: "x = 1;\n    "
            // leaves "    ", which is blank and passes, while "    foo(" gives TEXT_FOLLOWED. With
            // no line break, lastIndexOf gives -1 and the whole text is checked.
            String offsetText = editor.getDocument().getText(new TextRange(0, currentOffset));
            String trimString = offsetText.substring(offsetText.lastIndexOf("\n") + 1);
            if (!trimString.isBlank()) return XlJudgement.TEXT_FOLLOWED;

            if (offsetText.endsWith(";")) return XlJudgement.END_WITH_SEMICOLON;
            return XlJudgement.PASSED;
        });
    }


}
