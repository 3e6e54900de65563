// Stand-in for the IntelliJ Platform API: a shortcut of one or two key strokes.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public final class KeyboardShortcut {
    private final KeyStroke firstKeyStroke;
    private final KeyStroke secondKeyStroke;

    public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
        this.firstKeyStroke = firstKeyStroke;
        this.secondKeyStroke = secondKeyStroke;
    }

    public KeyStroke getFirstKeyStroke() {
        return firstKeyStroke;
    }

    public KeyStroke getSecondKeyStroke() {
        return secondKeyStroke;
    }

    @Override
    public String toString() {
        return firstKeyStroke + (secondKeyStroke == null ? "" : ", " + secondKeyStroke);
    }
}
