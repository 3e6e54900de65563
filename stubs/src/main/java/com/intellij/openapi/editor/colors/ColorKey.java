// Stand-in for the IntelliJ Platform API: the name of a colour of a colour scheme.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public final class ColorKey {
    private final String myName;
    private final Color myDefaultColor;

    private ColorKey(String name, Color defaultColor) {
        myName = name;
        myDefaultColor = defaultColor;
    }

    public static ColorKey createColorKey(String externalName, Color defaultColor) {
        return new ColorKey(externalName, defaultColor);
    }

    public String getExternalName() {
        return myName;
    }

    public Color getDefaultColor() {
        return myDefaultColor;
    }

    @Override
    public String toString() {
        return myName;
    }
}
