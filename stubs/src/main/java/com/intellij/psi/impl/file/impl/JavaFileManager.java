// Stand-in for the IntelliJ Platform API: finds Java packages among the project's own classes.
package com.intellij.psi.impl.file.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.impl.file.PsiPackageImpl;
import java.util.ArrayList;
import java.util.List;

public interface JavaFileManager {
    /** A package is found when a project class is in it or below it; its classes are its top-level ones. */
    static JavaFileManager getInstance(Project project) {
        return qualifiedName -> {
            List<PsiClass> classes = new ArrayList<>();
            boolean found = false;
            for (PsiClass c : ((PsiManagerImpl) PsiManager.getInstance(project)).projectClasses()) {
                if (c.getParent() instanceof PsiJavaFile) {
                    String pkg = ((PsiJavaFile) c.getParent()).getPackageName();
                    found |= pkg.equals(qualifiedName) || pkg.startsWith(qualifiedName + ".");
                    if (pkg.equals(qualifiedName)) {
                        classes.add(c);
                    }
                }
            }
            return found ? new PsiPackageImpl(qualifiedName, classes.toArray(PsiClass.EMPTY_ARRAY)) : null;
        };
    }

    PsiPackage findPackage(String qualifiedName);
}
