// Stand-in for the IntelliJ Platform API: a component shown over an editor (in its window's layered pane, if it has one).
package com.intellij.ui;

import com.intellij.openapi.util.UserDataHolderBase;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class LightweightHint extends UserDataHolderBase {
    private final JComponent myComponent;
    private volatile boolean myVisible;

    public LightweightHint(JComponent component) {
        myComponent = component;
    }

    public JComponent getComponent() {
        return myComponent;
    }

    /** Shows the component at (x, y) of parentComponent. */
    public void show(JComponent parentComponent, int x, int y) {
        myVisible = true;
        JRootPane root = parentComponent == null ? null : SwingUtilities.getRootPane(parentComponent);
        if (root == null) {
            return;
        }
        JLayeredPane layeredPane = root.getLayeredPane();
        Point p = SwingUtilities.convertPoint(parentComponent, x, y, layeredPane);
        Dimension size = myComponent.getPreferredSize();
        myComponent.setBounds(p.x, p.y, size.width, size.height);
        layeredPane.add(myComponent, JLayeredPane.POPUP_LAYER);
        layeredPane.revalidate();
        layeredPane.repaint();
    }

    /**
     * Hiding here only takes the component out of its parent; the platform hint also tells its
     * hint listeners, which this stub does not keep.
     */
    public void hide() {
        myVisible = false;
        Container parent = myComponent.getParent();
        if (parent != null) {
            parent.remove(myComponent);
            parent.repaint();
        }
    }
}
