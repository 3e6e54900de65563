// Stand-in for the IntelliJ Platform API: finds Java packages (there is no class index here, so none is found).
package com.intellij.psi.impl.file.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiPackage;

public interface JavaFileManager {
    static JavaFileManager getInstance(Project project) {
        return qualifiedName -> null;
    }

    PsiPackage findPackage(String qualifiedName);
}
