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

    public TextAttributes(Color foreground, Color background, Color effectColor, Object effectType, int fontType) {
        myForeground = foreground;
        myBackground = background;
        myEffectColor = effectColor;
        myFontType = fontType;
    }

    public Color getForegroundColor() {
        return myForeground;
    }

    public void setForegroundColor(Color color) {
        myForeground = color;
    }

    public Color getBackgroundColor() {
        return myBackground;
    }

    public void setBackgroundColor(Color color) {
        myBackground = color;
    }

    public Color getEffectColor() {
        return myEffectColor;
    }

    public void setEffectColor(Color color) {
        myEffectColor = color;
    }

    public int getFontType() {
        return myFontType;
    }

    public void setFontType(int fontType) {
        myFontType = fontType;
    }
}
