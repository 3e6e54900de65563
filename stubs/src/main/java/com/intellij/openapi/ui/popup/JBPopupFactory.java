// Stand-in for the IntelliJ Platform API: makes component popups.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.popup.AbstractPopup;

import javax.swing.JComponent;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
        // Ignores preferableFocusComponent, which the platform focuses.
        return () -> new AbstractPopup(content);
    }
}
