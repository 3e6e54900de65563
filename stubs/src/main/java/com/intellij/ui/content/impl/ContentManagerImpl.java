// Stand-in for the IntelliJ Platform API: contents shown as tabs of a panel; selection changes are told to listeners.
package com.intellij.ui.content.impl;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ContentManagerImpl implements ContentManager {
    private final JPanel component = new JPanel(new BorderLayout());
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<Content> contents = new CopyOnWriteArrayList<>();
    private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Content selected;
    private volatile boolean disposed;

    public ContentManagerImpl() {
        tabs.addChangeListener(e -> select(tabs.getSelectedIndex()));
    }

    @Override
    public synchronized void addContent(Content content) {
        if (contents.isEmpty()) {
            component.add(tabs, BorderLayout.CENTER);
        }
        // Listeners hear of an addition only through selectionChanged, and only when it becomes
        // the selection; the platform manager also sends contentAdded.
        contents.add(content);
        if (content instanceof ContentImpl) {
            ((ContentImpl) content).setManager(this);
        }
        tabs.addTab(content.getDisplayName(), content.getComponent());
        if (selected == null) {
            setSelectedContent(content);
        }
    }

    @Override
    public void addContentManagerListener(ContentManagerListener listener) {
        listeners.add(listener);
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Disposing only sets the flag, and contents, tabs and listeners stay as they were, whereas
     * the platform manager also removes its contents.
     */
    public void dispose() {
        disposed = true;
    }

    @Override
    public synchronized void setSelectedContent(Content content) {
        int index = contents.indexOf(content);
        if (index < 0) {
            return;
        }
        if (tabs.getSelectedIndex() != index) {
            tabs.setSelectedIndex(index);
        }
        select(index);
    }

    @Override
    public Content getSelectedContent() {
        return selected;
    }

    @Override
    public List<Content> getContents() {
        return new ArrayList<>(contents);
    }

    void titleChanged(Content content) {
        int index = contents.indexOf(content);
        if (index >= 0 && index < tabs.getTabCount()) {
            tabs.setTitleAt(index, content.getDisplayName());
        }
    }

    private void select(int index) {
        if (index < 0 || index >= contents.size() || contents.get(index) == selected) {
            return;
        }
        selected = contents.get(index);
        ContentManagerEvent event = new ContentManagerEvent(this, selected, index);
        for (ContentManagerListener listener : listeners) {
            listener.selectionChanged(event);
        }
    }
}
