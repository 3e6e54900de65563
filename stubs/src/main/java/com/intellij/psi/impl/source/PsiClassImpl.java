// Stand-in for the IntelliJ Platform API: a class declared in source.
package com.intellij.psi.impl.source;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiClass;

public abstract class PsiClassImpl extends UserDataHolderBase implements PsiClass {
    public PsiClass[] getSupers() {
        return PsiClass.EMPTY_ARRAY;
    }
}
