// Stand-in for the IntelliJ Platform API: a class type written as a reference.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiJavaCodeReferenceElement;

public class PsiClassReferenceType extends PsiClassType.Stub {
    private final PsiJavaCodeReferenceElement reference;

    public PsiClassReferenceType(PsiJavaCodeReferenceElement reference) {
        this.reference = reference;
    }

    public PsiJavaCodeReferenceElement getReference() {
        return reference;
    }

    @Override
    public String getCanonicalText() {
        return reference.getText();
    }
}
