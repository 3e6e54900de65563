// Stand-in for the IntelliJ Platform API: lays components out top to bottom, each as wide as the container.
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class VerticalFlowLayout extends FlowLayout {
    public VerticalFlowLayout() {
        super(FlowLayout.LEFT, 5, 5);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return size(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return size(target, false);
    }

    @Override
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int width = target.getWidth() - insets.left - insets.right - 2 * getHgap();
            int y = insets.top + getVgap();
            for (Component c : target.getComponents()) {
                if (c.isVisible()) {
                    int h = c.getPreferredSize().height;
                    c.setBounds(insets.left + getHgap(), y, width, h);
                    y += h + getVgap();
                }
            }
        }
    }

    private Dimension size(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int width = 0;
            int height = getVgap();
            for (Component c : target.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    width = Math.max(width, d.width);
                    height += d.height + getVgap();
                }
            }
            Insets insets = target.getInsets();
            return new Dimension(width + 2 * getHgap() + insets.left + insets.right, height + insets.top + insets.bottom);
        }
    }
}
