package com.fenbelor.aixcoder.lang;

import com.fenbelor.aixcoder.core.EditorHelper;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/**
 * Language-dependent reading of the editor's code: Java gets JavaLangOptions, other languages the
 * plain options.
 */
public class LangOptions {

    protected final EditorHelper editorHelper;

    protected LangOptions(EditorHelper editorHelper) {
        this.editorHelper = editorHelper;
    }

    public static LangOptions getInstance(String lang, EditorHelper editorHelper) {
        // Any other language name, including null, gets the plain options. "JAVA" matches because
        // case is ignored.
        return "java".equalsIgnoreCase(lang) ? new JavaLangOptions(editorHelper) : new LangOptions(editorHelper);
    }

    /**
     * True for an element that is part of the code. False for null, the file itself, a comment or
     * a string literal (a leaf starting with a quote), where EditorHelper.isCoding stops climbing.
     */
    public boolean isPsiElement(PsiElement element, PsiFile file) {
        if (element == null || element == file || element instanceof PsiComment) {
            return false;
        }
        String text = element.getText();
        // Only a leaf counts as a literal. A composite element whose text starts with a quote
        // stays code, and so does empty text.
        boolean stringLiteral = element.getChildren().length == 0 && text != null && !text.isEmpty() && "\"'`".indexOf(text.charAt(0)) >= 0;
        return !stringLiteral;
    }

    protected Editor getEditor() {
        // Null without a helper. JavaLangOptions then reports no lines and a tab size of 4.
        return editorHelper == null ? null : editorHelper.getEditor();
    }
}
