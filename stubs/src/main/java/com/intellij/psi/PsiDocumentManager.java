// Stand-in for the IntelliJ Platform API: maps documents to their PsiFile.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.PsiDocumentManagerImpl;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PsiDocumentManager {
    private static final Map<Project, PsiDocumentManager> INSTANCES = new ConcurrentHashMap<>();

    public static PsiDocumentManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, PsiDocumentManagerImpl::new);
    }

    public abstract PsiFile getPsiFile(Document document);

    public abstract void commitAllDocuments();
}
