// Stand-in for the IntelliJ Platform API: icons painted one over another.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;
import javax.swing.Icon;

public class LayeredIcon implements Icon {
    private final Icon[] layers;

    public LayeredIcon(Icon... icons) {
        this.layers = icons.clone();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        for (Icon layer : layers) {
            if (layer != null) {
                layer.paintIcon(c, g, x, y);
            }
        }
    }

    @Override
    public int getIconWidth() {
        return Arrays.stream(layers).filter(i -> i != null).mapToInt(Icon::getIconWidth).max().orElse(0);
    }

    @Override
    public int getIconHeight() {
        return Arrays.stream(layers).filter(i -> i != null).mapToInt(Icon::getIconHeight).max().orElse(0);
    }

    @Override
    public String toString() {
        return "LayeredIcon" + Arrays.toString(layers);
    }
}
