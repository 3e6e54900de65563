// Stand-in for the IntelliJ Platform API: view settings of one editor.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

public interface EditorSettings {
    int getTabSize(Project project);

    boolean isBlockCursor();

    void setLineNumbersShown(boolean value);

    void setLineMarkerAreaShown(boolean value);

    void setAutoCodeFoldingEnabled(boolean value);

    void setUseSoftWraps(boolean value);

    void setAnimatedScrolling(boolean value);

    void setBlinkCaret(boolean value);

    void setRightMarginShown(boolean value);

    void setShowIntentionBulb(boolean value);
}
