// Stand-in for the IntelliJ Platform API: the tabs of a tool window, with one selected.
package com.intellij.ui.content;

import java.util.List;
import javax.swing.JComponent;

public interface ContentManager {
    void addContent(Content content);

    void addContentManagerListener(ContentManagerListener listener);

    JComponent getComponent();

    boolean isDisposed();

    void setSelectedContent(Content content);

    Content getSelectedContent();

    List<Content> getContents();
}
