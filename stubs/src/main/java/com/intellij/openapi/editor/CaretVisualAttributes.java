// Stand-in for the IntelliJ Platform API: the colour and weight a caret is drawn with.
package com.intellij.openapi.editor;

import java.awt.Color;

public final class CaretVisualAttributes {
    public static final CaretVisualAttributes DEFAULT = new CaretVisualAttributes(null, Weight.NORMAL);

    private final Color myColor;
    /**
     * The weight is stored, but unlike the platform's class this stub has no getter for it.
     */
    private final Weight myWeight;

    public CaretVisualAttributes(Color color, Weight weight) {
        myColor = color;
        myWeight = weight;
    }

    public Color getColor() {
        return myColor;
    }

    public enum Weight {
        THIN, NORMAL, HEAVY
    }
}
