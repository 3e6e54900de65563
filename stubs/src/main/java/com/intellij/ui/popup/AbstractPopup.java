// Stand-in for the IntelliJ Platform API: a popup over a JWindow at a screen point (headless: only keeps the component).
package com.intellij.ui.popup;

import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.ui.awt.RelativePoint;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class AbstractPopup implements JBPopup {
    private final JComponent component;
    private volatile boolean visible;
    private volatile boolean disposed;
    private JWindow window;

    public AbstractPopup(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    @Override
    public void show(RelativePoint point) {
        if (disposed) {
            return;
        }
        visible = true;
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Point at = point != null && point.getScreenPoint() != null ? point.getScreenPoint() : new Point(0, 0);
        SwingUtilities.invokeLater(() -> {
            if (!visible) {
                return;
            }
            if (window == null) {
                window = new JWindow();
                window.getContentPane().add(component);
            }
            window.pack();
            window.setLocation(at);
            window.setVisible(true);
        });
    }

    /**
     * Cancelling here only closes the window, and a later show can open it again; in the platform
     * a cancelled popup is also disposed.
     */
    @Override
    public void cancel() {
        visible = false;
        SwingUtilities.invokeLater(() -> {
            if (window != null) {
                window.dispose();
                window = null;
            }
        });
    }

    @Override
    public void dispose() {
        disposed = true;
        cancel();
    }
}
