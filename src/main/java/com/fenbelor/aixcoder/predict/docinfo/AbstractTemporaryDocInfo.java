/*
 * Base for statistics about a file with no open editor: the path is read once at construction, the
 * instance never reports itself disposed or modified, and equality and hashing use that path
 * alone, so it matches any DocInfo with the same file name.
 */
package com.fenbelor.aixcoder.predict.docinfo;

import com.intellij.psi.PsiFile;

import java.util.Objects;

abstract class AbstractTemporaryDocInfo implements TemporaryDocInfo {
    protected final PsiFile pf;
    protected final String canonicalFileName;

    AbstractTemporaryDocInfo(PsiFile psiFile) {
        this.pf = psiFile;
        // Requires the PSI file to have a virtual file; the path stays fixed for the object's
        // life.
        this.canonicalFileName = pf.getVirtualFile().getCanonicalPath();
    }

    @Override
    public boolean isDisposed() {
        return false;
    }

    @Override
    public boolean afterModified() {
        return false;
    }

    @Override
    public String getFileName() {
        return canonicalFileName;
    }

    @Override
    public void resetPrecursorText() {
        //NOOP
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
        return Objects.equals(canonicalFileName, that.getFileName());
    }
}
