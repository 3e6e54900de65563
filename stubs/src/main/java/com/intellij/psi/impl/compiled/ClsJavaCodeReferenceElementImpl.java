// Stand-in for the IntelliJ Platform API: a reference inside a compiled class, known by its canonical text.
package com.intellij.psi.impl.compiled;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiAnnotatedJavaCodeReferenceElement;
import com.intellij.psi.PsiElement;

public class ClsJavaCodeReferenceElementImpl extends UserDataHolderBase implements PsiAnnotatedJavaCodeReferenceElement {
    private final PsiElement parent;
    private final String canonicalText;

    public ClsJavaCodeReferenceElementImpl(PsiElement parent, String canonicalText) {
        this.parent = parent;
        this.canonicalText = canonicalText;
    }

    public String getCanonicalText() {
        return canonicalText;
    }

    @Override
    public String getText() {
        return canonicalText;
    }

    @Override
    public PsiElement getParent() {
        return parent;
    }
}
