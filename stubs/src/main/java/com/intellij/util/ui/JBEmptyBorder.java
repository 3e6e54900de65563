// Stand-in for the IntelliJ Platform API: an empty border.
package com.intellij.util.ui;

import javax.swing.border.EmptyBorder;

public class JBEmptyBorder extends EmptyBorder {
    /**
     * Insets are not scaled here, unlike the platform's JBEmptyBorder, which scales them by the UI
     * scale.
     */
    public JBEmptyBorder(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }
}
