/*
 * Event object that carries a selected text, its start offset, the editor and the PSI file as one
 * unit, with a getter and setter for each field and no other logic.
 */
package com.fenbelor.aixcoder.module.common.bus;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class BusAddImports {

    String selectedText;
    int selectionStart;
    Editor editor;
    PsiFile psiFile;

    /**
     * Stores the references exactly as given; nothing here checks for null or compares the offset
     * with the editor's document, so receivers must not rely on that.
     */
    public BusAddImports(String selectedText, int selectionStart, Editor editor, PsiFile psiFile) {
        this.selectedText = selectedText;
        this.selectionStart = selectionStart;
        this.editor = editor;
        this.psiFile = psiFile;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public int getSelectionStart() {
        return selectionStart;
    }

    public void setSelectionStart(int selectionStart) {
        this.selectionStart = selectionStart;
    }

    public Editor getEditor() {
        return editor;
    }

    public void setEditor(Editor editor) {
        this.editor = editor;
    }

    public PsiFile getPsiFile() {
        return psiFile;
    }

    public void setPsiFile(PsiFile psiFile) {
        this.psiFile = psiFile;
    }
}
