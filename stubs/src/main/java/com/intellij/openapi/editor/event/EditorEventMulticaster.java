// Stand-in for the IntelliJ Platform API: listeners that get the events of every document.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorEventMulticaster {
    private final List<DocumentListener> myDocumentListeners = new CopyOnWriteArrayList<>();

    public void addDocumentListener(DocumentListener listener) {
        myDocumentListeners.add(listener);
    }

    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
        myDocumentListeners.add(listener);
        Disposer.register(parentDisposable, () -> removeDocumentListener(listener));
    }

    public void removeDocumentListener(DocumentListener listener) {
        myDocumentListeners.remove(listener);
    }

    public List<DocumentListener> getDocumentListeners() {
        return myDocumentListeners;
    }
}
