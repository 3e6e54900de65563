// Stand-in for the IntelliJ Platform API: listeners that get the events of every document.
package com.intellij.openapi.editor.event;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorEventMulticaster {
    private final List<DocumentListener> myDocumentListeners = new CopyOnWriteArrayList<>();

    public List<DocumentListener> getDocumentListeners() {
        return myDocumentListeners;
    }
}
