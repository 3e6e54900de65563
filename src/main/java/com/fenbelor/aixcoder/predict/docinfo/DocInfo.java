/*
 * Contract for per-file word statistics and completion context, with static factories that choose
 * an implementation. of(editor, path) builds an editor-backed instance and of(psiFile) an
 * editor-less one, each only for paths ending in .java and returning null otherwise.
 * getCanonicalPath logs why a file is unusable but still returns non-Java paths, leaving the
 * suffix check to callers.
 */
package com.fenbelor.aixcoder.predict.docinfo;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DocInfo {

    HashMap<String, Double> getWordsPercentage();

    /**
     * 文档发生修改后，更新缓存并标识其他对象是否也需要重新维护统计值
     */
    boolean afterModified();

    String getFileName();

    void resetPrecursorText();

    String getPrecursorText();

    boolean isDisposed();

    List<PsiClass> getPsiClassBlocks();

    static String getCanonicalPath(VirtualFile vf) {
        String canonicalPath = null;
        if (vf == null) {
            ConsoleWindow.info("focus gained but vf is null");
        } else {
            canonicalPath = vf.getCanonicalPath();
            if (canonicalPath == null) {
                ConsoleWindow.info("focus gained but vf.getCanonicalPath() is null");
            } else if (!canonicalPath.endsWith(".java")) {
                ConsoleWindow.info("focus gained but it's not supported suffix");
            }
        }
        return canonicalPath;
    }

    /**
     * Collects only direct children of the file that are PsiClassImpl, in source order, so nested
     * classes are excluded and package, imports and comments between classes are skipped; PSI
     * access needs a read action, which the implementations supply.
     */
    default List<PsiClass> getPsiClassBlocksByPsiFile(@NotNull PsiFile psiFile) {
        PsiElement[] psiElements = psiFile.getChildren();
        List<PsiClass> classes = new ArrayList<>();
        for (PsiElement child : psiElements) {
            if (child instanceof PsiClassImpl) {
                PsiClass psiClass = (PsiClass) child;
                classes.add(psiClass);
            }
        }
        return classes;
    }

    @Nullable
    static DocInfo of(@NotNull EditorEx editor, @NotNull String canonicalPath) {
        // The path is not reused here; the constructor resolves it again from the editor's
        // document.
        if (canonicalPath.endsWith(".java")) {
            return new JavaEditorDocInfo(editor);
        }
        return null;
    }

    @Nullable
    static DocInfo of(@NotNull PsiFile psiFile) {
        String canonicalPath = DocInfo.getCanonicalPath(psiFile.getVirtualFile());
        if (canonicalPath != null && canonicalPath.endsWith(".java")) {
            return new JavaNoEditorDocInfo(psiFile);
        }
        return null;
    }
}
