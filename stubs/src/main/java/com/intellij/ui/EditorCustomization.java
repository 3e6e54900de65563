// Stand-in for the IntelliJ Platform API: a change applied to the editor of an EditorTextField.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;

@FunctionalInterface
public interface EditorCustomization {
    void customize(EditorEx editor);
}
