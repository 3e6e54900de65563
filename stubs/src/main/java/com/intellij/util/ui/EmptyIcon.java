// Stand-in for the IntelliJ Platform API: an icon of a given size that paints nothing.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class EmptyIcon implements Icon {
    private final int width;
    private final int height;

    protected EmptyIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The size is used as given; the platform's EmptyIcon.create scales it by the IDE's UI scale
     * factor.
     */
    public static EmptyIcon create(int width, int height) {
        return new EmptyIcon(width, height);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "EmptyIcon(" + width + "x" + height + ")";
    }
}
