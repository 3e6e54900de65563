// Stand-in for the IntelliJ Platform API: colours and font style of a piece of text.
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.awt.Font;

public class TextAttributes {
    private Color myForeground;
    private Color myBackground;
    private Color myEffectColor;
    private int myFontType = Font.PLAIN;

    public TextAttributes() {
    }

    /**
     * The effectType argument is ignored in this stub, while the platform's TextAttributes keeps
     * it.
     */
    public TextAttributes(Color foreground, Color background, Color effectColor, Object effectType, int fontType) {
        myForeground = foreground;
        myBackground = background;
        myEffectColor = effectColor;
        myFontType = fontType;
    }

    public Color getBackgroundColor() {
        return myBackground;
    }
}
