// Stand-in for the IntelliJ Platform API: a Java package with its classes.
package com.intellij.psi.impl.file;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiPackage;

public class PsiPackageImpl extends UserDataHolderBase implements PsiPackage {
    private final String qualifiedName;
    private final PsiClass[] classes;

    public PsiPackageImpl(String qualifiedName, PsiClass[] classes) {
        this.qualifiedName = qualifiedName;
        this.classes = classes;
    }

    @Override
    public String getName() {
        return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
    }

    @Override
    public String getQualifiedName() {
        return qualifiedName;
    }

    /**
     * Fixed when the package is built, unlike IntelliJ, which looks the classes up on each call.
     */
    @Override
    public PsiClass[] getClasses() {
        return classes.clone();
    }
}
