// Stand-in for the IntelliJ Platform API: a class type written as a reference.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiClassType;

public class PsiClassReferenceType extends PsiClassType.Stub {
    private final PsiJavaCodeReferenceElementImpl reference;

    public PsiClassReferenceType(PsiJavaCodeReferenceElementImpl reference) {
        this.reference = reference;
    }

    public PsiJavaCodeReferenceElementImpl getReference() {
        return reference;
    }

    @Override
    public String getCanonicalText() {
        return reference.getCanonicalText();
    }
}
