// Stand-in for the IntelliJ Platform API: tool window with title actions and a resizable width.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;

public interface ToolWindowEx extends ToolWindow {
    void setTitleActions(AnAction... actions);

    void stretchWidth(int delta);
}
