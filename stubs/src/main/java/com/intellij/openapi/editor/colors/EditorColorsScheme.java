// Stand-in for the IntelliJ Platform API: colours and font of editors.
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.awt.Font;

public interface EditorColorsScheme {
    Color getColor(ColorKey key);

    Color getDefaultBackground();

    Color getDefaultForeground();

    String getEditorFontName();

    int getEditorFontSize();

    Font getFont(EditorFontType type);
}
