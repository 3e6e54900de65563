// Stand-in for the IntelliJ Platform API: a change of the content (tab) at an index.
package com.intellij.ui.content;

import java.util.EventObject;

/**
 * No getContent here, unlike IntelliJ's event.
 */
public class ContentManagerEvent extends EventObject {
    private final Content content;
    private final int index;

    public ContentManagerEvent(Object source, Content content, int index) {
        super(source);
        this.content = content;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
