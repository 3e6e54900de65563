// Stand-in for the IntelliJ Platform API: the styles of the editor font.
package com.intellij.openapi.editor.colors;

import java.awt.Font;

public enum EditorFontType {
    PLAIN(Font.PLAIN), BOLD(Font.BOLD), ITALIC(Font.ITALIC), BOLD_ITALIC(Font.BOLD | Font.ITALIC);

    private final int myStyle;

    EditorFontType(int style) {
        myStyle = style;
    }

    public int getStyle() {
        return myStyle;
    }
}
