// Stand-in for the IntelliJ Platform API: one Document per file, read from and saved to the file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileDocumentManager {
    public static FileDocumentManager getInstance() {
        return FileDocumentManagerImpl.INSTANCE;
    }

    public abstract Document getDocument(VirtualFile file);

    public abstract VirtualFile getFile(Document document);
}
