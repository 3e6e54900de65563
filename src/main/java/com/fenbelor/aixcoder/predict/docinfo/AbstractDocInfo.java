/*
 * Base for per-file statistics tied to a live editor: the constructor records the document's
 * modification stamp, resolves its canonical path and runs the subclass's analyse once, and
 * afterModified reruns both only when the stamp has grown. A missing path sets the disposed flag,
 * and a disposed editor also makes isDisposed true; either way afterModified then reports no
 * change and path lookups stop. Equality goes first by shared editor, then by canonical file name.
 */
package com.fenbelor.aixcoder.predict.docinfo;

import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

abstract class AbstractDocInfo implements DocInfo {
    protected final EditorEx editor;
    protected final DocumentEx document;
    protected String canonicalFileName;
    protected long lastModificationStamp;
    protected boolean disposed;

    /**
     * analyse runs here before any subclass field initialisers, since the super constructor
     * finishes first, so subclasses must set all their state inside analyse itself.
     */
    AbstractDocInfo(EditorEx editor) {
        this.editor = editor;
        this.document = editor.getDocument();
        this.lastModificationStamp = document.getModificationStamp();
        resetCanonicalPath();
        analyse();
    }

    /**
     * 统计分析
     */
    abstract void analyse();

    @Override
    public boolean afterModified() {
        if (isDisposed()) {
            return false;
        }
        long modificationStamp = document.getModificationStamp();
        // The stamp is stored even when unchanged, so each call compares against the latest value
        // seen; a stamp equal to or below it counts as no change.
        boolean modified = modificationStamp > lastModificationStamp;
        lastModificationStamp = modificationStamp;
        if (modified) {
            resetCanonicalPath();
            analyse();
            return true;
        }
        return false;
    }

    protected void resetCanonicalPath() {
        if (isDisposed()) {
            return;
        }
        VirtualFile vf = FileDocumentManager.getInstance().getFile(document);
        String canonicalPath = DocInfo.getCanonicalPath(vf);
        // Nothing clears the flag again, so a null path disposes the instance for good; the name
        // is still overwritten with null.
        if (canonicalPath == null) {
            disposed = true;
        }
        this.canonicalFileName = canonicalPath;
    }

    @Override
    public String getFileName() {
        return canonicalFileName;
    }

    @Override
    public boolean isDisposed() {
        return disposed || editor.isDisposed();
    }

    @Override
    public int hashCode() {
        return Objects.hash(canonicalFileName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocInfo)) return false;
        DocInfo that = (DocInfo) o;
        // Editor-backed instances on the same editor match whatever their names; otherwise any
        // DocInfo with the same file name matches, temporary ones included.
        if (that instanceof AbstractDocInfo) {
            AbstractDocInfo other = (AbstractDocInfo) that;
            if (Objects.equals(editor, other.editor)) {
                return true;
            }
        }
        return Objects.equals(canonicalFileName, that.getFileName());
    }
}
