// Stand-in for the IntelliJ Platform API: the selected text of an editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.SelectionListener;

public interface SelectionModel {
    int getSelectionStart();

    int getSelectionEnd();

    boolean hasSelection();

    String getSelectedText();

    void setSelection(int startOffset, int endOffset);

    void removeSelection();

    void addSelectionListener(SelectionListener listener);

    void removeSelectionListener(SelectionListener listener);
}
