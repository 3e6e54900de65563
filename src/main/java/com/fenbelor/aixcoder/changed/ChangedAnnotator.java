/*
 * Adds information-level annotations to PSI elements whose file path and leading text match an
 * entry in the ModelChanged changed list. The constructor looks up the builder-style annotation
 * API by reflection. annotate uses that API when it was found and otherwise falls back to
 * createAnnotation, which also applies the entry's message and its from/to range.
 */
package com.fenbelor.aixcoder.changed;

import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ChangedAnnotator implements Annotator {

    /**
     * Stays null if the reflective lookup fails, because the constructor swallows the exception.
     */
    private Method newAnnotationMethod;
    private Method createMethod;

    public ChangedAnnotator() {
        try {
            newAnnotationMethod = AnnotationHolder.class.getMethod("newAnnotation", HighlightSeverity.class, String.class);
            Class<?> abClass = Class.forName("com.intellij.lang.annotation.AnnotationBuilder");
            createMethod = abClass.getMethod("create");
        } catch (Exception e) {
        }
    }

    @Override
    public void annotate(@NotNull final PsiElement element, @NotNull AnnotationHolder annotationHolder) {
        String value = element.getText();
        // Each guard here and below returns early: null text, an empty changed list, or a missing
        // containing file or virtual file.
        if (value == null) {
            return;
        }
        List<JSONObject> changedList = ModelChanged.getInstance().getChangedList();
        if (changedList.size() == 0) {
            return;
        }
        PsiFile containingFile = element.getContainingFile();
        if (containingFile == null) {
            return;
        }
        VirtualFile virtualFile = containingFile.getVirtualFile();
        if (virtualFile == null) {
            return;
        }
        try {
            String path = virtualFile.getPath();
            changedList.forEach(changedItem -> {
                // Skips entries for other files by comparing the virtual file's path with the
                // entry's path.
                if (!changedItem.getString("path").equals(path)) {
                    return;
                }
                // The element text must start with the entry's replacement (text "foo()" matches
                // replacement "foo"), and the holder's modification count must be zero. The cast
                // requires the holder to be an AnnotationHolderImpl.
                if (!value.startsWith(changedItem.getString("replacement")) || ((AnnotationHolderImpl) annotationHolder).getModificationCount() != 0) {
                    return;
                }
                String message = changedItem.getString("message");
                // Built from the entry's from and to offsets, and used only by the fallback call.
                TextRange textRange = new TextRange(changedItem.getInteger("from"), changedItem.getInteger("to"));
                if (newAnnotationMethod != null) {
                    try {
                        // Builder path: creates an annotation with the fixed label only. Neither
                        // textRange nor message is passed to it.
                        Object annotationBuilder = newAnnotationMethod.invoke(annotationHolder, HighlightSeverity.INFORMATION, "字符改错");
                        createMethod.invoke(annotationBuilder);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        // Reflection failures go to the console window, and forEach moves on to
                        // the next entry.
                        ConsoleWindow.error(ex);
                    }
                } else {
                    annotationHolder.createAnnotation(HighlightSeverity.INFORMATION, textRange, "字符改错", message);
                }

            });
        } catch (Exception e) {
            // Any other exception, such as a failed cast, stops the remaining entries and is only
            // printed.
            e.printStackTrace();
        }
    }
}
