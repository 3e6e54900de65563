// Stand-in for the IntelliJ Platform API: told when the selected content changes.
package com.intellij.ui.content;

import java.util.EventListener;

/**
 * Only selectionChanged here; the platform's listener also hears of added and removed contents.
 */
public interface ContentManagerListener extends EventListener {
    void selectionChanged(ContentManagerEvent event);
}
