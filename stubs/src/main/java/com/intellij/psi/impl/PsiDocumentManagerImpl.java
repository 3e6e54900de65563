// Stand-in for the IntelliJ Platform API: the PsiFile of a document is the PsiFile of its file; the PSI always reads the document's current text, so commits have nothing left to do.
package com.intellij.psi.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.PsiFileImpl;

public class PsiDocumentManagerImpl extends PsiDocumentManager {
    private final Project project;

    public PsiDocumentManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public PsiFile getPsiFile(Document document) {
        VirtualFile file = document == null ? null : FileDocumentManager.getInstance().getFile(document);
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        if (psiFile instanceof PsiFileImpl) {
            ((PsiFileImpl) psiFile).attach(document);
        }
        return psiFile;
    }

    @Override
    public void commitAllDocuments() {
    }
}
