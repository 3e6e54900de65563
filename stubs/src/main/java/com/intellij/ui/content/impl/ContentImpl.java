// Stand-in for the IntelliJ Platform API: a content made by ContentFactory.
package com.intellij.ui.content.impl;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

public class ContentImpl implements Content {
    private final JComponent component;
    private volatile String displayName;
    private volatile ContentManagerImpl manager;

    /**
     * isLockable is ignored here; the platform content keeps it as whether the tab can be pinned.
     */
    public ContentImpl(JComponent component, String displayName, boolean isLockable) {
        this.component = component;
        this.displayName = displayName;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        ContentManagerImpl m = manager;
        if (m != null) {
            m.titleChanged(this);
        }
    }

    @Override
    public ContentManager getManager() {
        return manager;
    }

    void setManager(ContentManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public boolean isSelected() {
        ContentManagerImpl m = manager;
        return m != null && m.getSelectedContent() == this;
    }

    @Override
    public String toString() {
        return "Content(" + displayName + ")";
    }
}
