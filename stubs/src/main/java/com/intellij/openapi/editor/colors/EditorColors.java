// Stand-in for the IntelliJ Platform API: keys of editor colours.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public interface EditorColors {
    ColorKey READONLY_BACKGROUND_COLOR = ColorKey.createColorKey("READONLY_BACKGROUND", new Color(0xF2F2F2));
    ColorKey CARET_COLOR = ColorKey.createColorKey("CARET_COLOR", Color.BLACK);
}
