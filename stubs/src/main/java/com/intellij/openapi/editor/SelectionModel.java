// Stand-in for the IntelliJ Platform API: the selected text of an editor.
package com.intellij.openapi.editor;


public interface SelectionModel {
    int getSelectionStart();

    int getSelectionEnd();

    boolean hasSelection();

    String getSelectedText();

    void setSelection(int startOffset, int endOffset);

    void removeSelection();
}
