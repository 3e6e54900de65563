// Stand-in for the IntelliJ Platform API: told when the selection of an editor changes.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface SelectionListener extends EventListener {
    default void selectionChanged(SelectionEvent event) {
    }
}
