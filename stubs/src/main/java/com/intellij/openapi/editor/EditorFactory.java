// Stand-in for the IntelliJ Platform API: creates and releases editors, tells EditorFactoryListeners, multicasts document events.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();

    private final List<Editor> myEditors = new CopyOnWriteArrayList<>();
    private final List<EditorFactoryListener> myListeners = new CopyOnWriteArrayList<>();
    private final EditorEventMulticaster myMulticaster = new EditorEventMulticaster();

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    public Editor createEditor(Document document, Project project, VirtualFile file, EditorKind kind) {
        EditorImpl editor = new EditorImpl(document, project, file, kind);
        myEditors.add(editor);
        EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
        for (EditorFactoryListener listener : myListeners) {
            listener.editorCreated(event);
        }
        return editor;
    }

    public void releaseEditor(Editor editor) {
        if (!myEditors.remove(editor)) {
            return;
        }
        EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
        for (EditorFactoryListener listener : myListeners) {
            listener.editorReleased(event);
        }
        ((EditorImpl) editor).release();
    }

    public Editor[] getAllEditors() {
        return myEditors.toArray(new Editor[0]);
    }

    public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
        myListeners.add(listener);
        Disposer.register(parentDisposable, () -> removeEditorFactoryListener(listener));
    }

    public void removeEditorFactoryListener(EditorFactoryListener listener) {
        myListeners.remove(listener);
    }

    public EditorEventMulticaster getEventMulticaster() {
        return myMulticaster;
    }
}
