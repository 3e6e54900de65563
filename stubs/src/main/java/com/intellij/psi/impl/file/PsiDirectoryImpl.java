// Stand-in for the IntelliJ Platform API: the PSI of a folder: its files and subfolders.
package com.intellij.psi.impl.file;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiManagerImpl;
import java.util.ArrayList;
import java.util.List;

public class PsiDirectoryImpl extends UserDataHolderBase implements PsiDirectory {
    private final PsiManagerImpl manager;
    private final VirtualFile file;

    public PsiDirectoryImpl(PsiManagerImpl manager, VirtualFile file) {
        this.manager = manager;
        this.file = file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public Project getProject() {
        return manager.getProject();
    }

    @Override
    public PsiFile getContainingFile() {
        return null;
    }

    @Override
    public PsiElement getParent() {
        return manager.findDirectory(file.getParent());
    }

    @Override
    public PsiElement[] getChildren() {
        List<PsiElement> children = new ArrayList<>();
        for (VirtualFile child : file.getChildren()) {
            PsiElement element = child.isDirectory() ? manager.findDirectory(child) : manager.findFile(child);
            if (element != null) {
                children.add(element);
            }
        }
        return children.toArray(PsiElement.EMPTY_ARRAY);
    }

    @Override
    public PsiFile[] getFiles() {
        List<PsiFile> files = new ArrayList<>();
        for (PsiElement child : getChildren()) {
            if (child instanceof PsiFile) {
                files.add((PsiFile) child);
            }
        }
        return files.toArray(PsiFile.EMPTY_ARRAY);
    }

    /**
     * Equal by path, since each lookup builds a new object, where IntelliJ compares its cached
     * directories by identity.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PsiDirectoryImpl && ((PsiDirectoryImpl) o).file.getPath().equals(file.getPath());
    }

    @Override
    public int hashCode() {
        return file.getPath().hashCode();
    }

    @Override
    public String toString() {
        return "PsiDirectory:" + file.getPath();
    }
}
