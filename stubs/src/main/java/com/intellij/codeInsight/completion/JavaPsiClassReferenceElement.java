// Stand-in for the IntelliJ Platform API: a completion item for a Java class (the stand-in never makes one).
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiClass;

public abstract class JavaPsiClassReferenceElement extends LookupElement {
    @Override
    public abstract PsiClass getObject();

    public abstract String getQualifiedName();
}
