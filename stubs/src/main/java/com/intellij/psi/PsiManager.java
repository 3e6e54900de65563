// Stand-in for the IntelliJ Platform API: the PSI of a project's files (one PsiFile per file).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiManagerImpl;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PsiManager extends UserDataHolderBase {
    private static final Map<Project, PsiManager> INSTANCES = new ConcurrentHashMap<>();

    public static PsiManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, PsiManagerImpl::new);
    }

    public abstract Project getProject();

    public abstract PsiFile findFile(VirtualFile file);

    public abstract PsiDirectory findDirectory(VirtualFile file);

    public abstract void addPsiTreeChangeListener(PsiTreeChangeListener listener);
}
