/*
 * Pairs a document change with its editor and file path, all fixed at construction and never
 * checked for null.
 */
package com.fenbelor.common.evnet;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;

/**
 * A change to the document of an editor.
 */
public class DocumentChangedMessageEvent {
    private final DocumentEvent event;
    private final Editor editor;
    private final String path;

    /**
     * The editor is kept by reference, so its state read later may differ from its state at the
     * time of the change.
     */
    public DocumentChangedMessageEvent(DocumentEvent event, Editor editor, String path) {
        this.event = event;
        this.editor = editor;
        this.path = path;
    }

    public DocumentEvent getEvent() {
        return event;
    }

    public Editor getEditor() {
        return editor;
    }

    public String getPath() {
        return path;
    }
}
