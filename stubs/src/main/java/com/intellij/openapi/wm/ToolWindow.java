// Stand-in for the IntelliJ Platform API: a tool window holding a ContentManager.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface ToolWindow {
    JComponent getComponent();

    ContentManager getContentManager();

    boolean isDisposed();

    boolean isVisible();

    void setIcon(Icon icon);

    void show(Runnable runnable);
}
