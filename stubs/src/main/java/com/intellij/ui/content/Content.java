// Stand-in for the IntelliJ Platform API: one tab of a ContentManager (a component with a display name).
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface Content {
    JComponent getComponent();

    String getDisplayName();

    void setDisplayName(String displayName);

    ContentManager getManager();

    boolean isSelected();
}
