// Stand-in for the IntelliJ Platform API: colours and font of editors.
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.awt.Font;

public interface EditorColorsScheme {
    String getName();

    Color getColor(ColorKey key);

    void setColor(ColorKey key, Color color);

    Color getDefaultBackground();

    Color getDefaultForeground();

    String getEditorFontName();

    int getEditorFontSize();

    Font getFont(EditorFontType type);
}
