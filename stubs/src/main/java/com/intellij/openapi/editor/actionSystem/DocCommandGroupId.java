// Stand-in for the IntelliJ Platform API: groups the undoable commands of a document.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.editor.Document;

public final class DocCommandGroupId {
    private final Document myDocument;

    /**
     * With only a private constructor and no factory, this stub can't be instantiated, unlike the
     * platform's class, which offers noneGroupId.
     */
    private DocCommandGroupId(Document document) {
        myDocument = document;
    }
}
