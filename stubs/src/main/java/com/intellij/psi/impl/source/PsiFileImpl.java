// Stand-in for the IntelliJ Platform API: a file's PSI: its project, virtual file, document, language and the leaves of its current text.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.impl.source.tree.SimpleTokenizer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PsiFileImpl extends UserDataHolderBase implements PsiFile {
    private final PsiManagerImpl manager;
    private final VirtualFile virtualFile;
    private final Language language;
    private final String name;
    private String lightText;
    private Document document;
    private String tokenText;
    private PsiElement[] tokens = PsiElement.EMPTY_ARRAY;

    /** A file backed by virtualFile (lightText null), or a file in memory only (virtualFile null). */
    public PsiFileImpl(PsiManagerImpl manager, VirtualFile virtualFile, Language language, String name, String lightText) {
        this.manager = manager;
        this.virtualFile = virtualFile;
        this.language = language;
        this.name = name;
        this.lightText = lightText;
    }

    public synchronized Document getDocument() {
        if (document == null && virtualFile != null) {
            attach(FileDocumentManager.getInstance().getDocument(virtualFile));
        }
        return document;
    }

    /** Follows the given document from now on; its changes are reported to the PsiManager's listeners. */
    public synchronized void attach(Document newDocument) {
        if (newDocument == null || newDocument == document) {
            return;
        }
        document = newDocument;
        newDocument.addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent event) {
                manager.fireChildrenChanged(PsiFileImpl.this);
            }
        }, manager);
    }

    /** Replaces the text of a file in memory, or of the document behind it. */
    public void setText(String text) {
        Document doc = getDocument();
        if (doc != null) {
            doc.replaceString(0, doc.getTextLength(), text);
        } else {
            lightText = text;
        }
    }

    /**
     * Always the document's current text, where IntelliJ's PSI keeps the last committed text until
     * the document is committed.
     */
    @Override
    public String getText() {
        Document doc = getDocument();
        if (doc != null) {
            return doc.getText();
        }
        if (lightText != null || virtualFile == null) {
            return lightText == null ? "" : lightText;
        }
        try {
            return new String(virtualFile.contentsToByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The top-level leaves (and doc comments) of the current text. */
    protected synchronized PsiElement[] nodes() {
        String text = getText();
        if (!text.equals(tokenText)) {
            tokens = SimpleTokenizer.tokenize(this, text);
            tokenText = text;
        }
        return tokens;
    }

    @Override
    public PsiElement[] getChildren() {
        return nodes().clone();
    }

    @Override
    public PsiElement findElementAt(int offset) {
        PsiElement[] nodes = nodes();
        int low = 0;
        int high = nodes.length - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            TextRange range = nodes[middle].getTextRange();
            if (offset < range.getStartOffset()) {
                high = middle - 1;
            } else if (offset >= range.getEndOffset()) {
                low = middle + 1;
            } else {
                PsiElement node = nodes[middle];
                return node.getChildren().length == 0 ? node : node.findElementAt(offset - range.getStartOffset());
            }
        }
        return null;
    }

    @Override
    public int getTextLength() {
        return getText().length();
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(0, getTextLength());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return virtualFile;
    }

    @Override
    public PsiDirectory getParent() {
        return virtualFile == null ? null : manager.findDirectory(virtualFile.getParent());
    }

    @Override
    public Project getProject() {
        return manager.getProject();
    }

    @Override
    public Language getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return "PsiFile:" + name;
    }
}
