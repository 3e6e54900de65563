// Stand-in for the IntelliJ Platform API: reformats code (plain: drops trailing blanks of the lines in the range).
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.PsiFileImpl;

public abstract class CodeStyleManager {
    public static CodeStyleManager getInstance(Project project) {
        return new CodeStyleManager() {
            @Override
            public void reformatText(PsiFile file, int startOffset, int endOffset) {
                String text = file.getText();
                int start = text.lastIndexOf('\n', Math.max(startOffset - 1, 0)) + 1;
                int end = Math.min(endOffset, text.length());
                if (start >= end) {
                    return;
                }
                String part = text.substring(start, end).replaceAll("[ \t]+(?=\n|$)", "");
                // Unlike IntelliJ, which reformats any PsiFile, a file of another class is left
                // unchanged here.
                if (file instanceof PsiFileImpl) {
                    ((PsiFileImpl) file).setText(text.substring(0, start) + part + text.substring(end));
                }
            }
        };
    }

    public abstract void reformatText(PsiFile file, int startOffset, int endOffset);
}
