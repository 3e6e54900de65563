// Stand-in for the IntelliJ Platform API: the FileDocumentManager (documents by file path, saved through VirtualFile).
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Documents are cached per file path and never reloaded from disk, unlike the platform.
 */
public class FileDocumentManagerImpl extends FileDocumentManager {
    public static final FileDocumentManagerImpl INSTANCE = new FileDocumentManagerImpl();

    private final Map<String, Document> myDocuments = new HashMap<>();
    private final Map<Document, VirtualFile> myFiles = new IdentityHashMap<>();

    @Override
    public synchronized Document getDocument(VirtualFile file) {
        if (file == null || file.isDirectory()) {
            return null;
        }
        Document document = myDocuments.get(file.getPath());
        if (document == null) {
            DocumentImpl created;
            try {
                // The text is decoded as is, without the platform's conversion of line separators
                // to \n.
                created = new DocumentImpl(new String(file.contentsToByteArray(), file.getCharset()));
            } catch (IOException e) {
                return null;
            }
            created.setReadOnly(!file.isWritable());
            document = created;
            myDocuments.put(file.getPath(), document);
            myFiles.put(document, file);
        }
        return document;
    }

    @Override
    public synchronized VirtualFile getFile(Document document) {
        return myFiles.get(document);
    }
}
