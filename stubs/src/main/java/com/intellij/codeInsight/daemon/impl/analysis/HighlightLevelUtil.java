// Stand-in for the IntelliJ Platform API: sets how far a file is highlighted (kept on the file).
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class HighlightLevelUtil {
    public static final Key<FileHighlightingSetting> HIGHLIGHTING_SETTING = Key.create("FileHighlightingSetting");

    public static void forceRootHighlighting(PsiElement root, FileHighlightingSetting level) {
        PsiFile file = root == null ? null : root.getContainingFile();
        if (file != null) {
            file.putUserData(HIGHLIGHTING_SETTING, level);
        }
    }
}
