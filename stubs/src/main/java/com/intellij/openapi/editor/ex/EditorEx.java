// Stand-in for the IntelliJ Platform API: the extended Editor interface (view switches).
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Color;

public interface EditorEx extends Editor {
    @Override
    DocumentEx getDocument();

    VirtualFile getVirtualFile();

    void setViewer(boolean isViewer);

    void setCaretVisible(boolean visible);

    void setCaretEnabled(boolean enabled);

    void setRendererMode(boolean isRendererMode);

    void setColorsScheme(EditorColorsScheme scheme);

    Color getBackgroundColor();

    void setBackgroundColor(Color color);
}
