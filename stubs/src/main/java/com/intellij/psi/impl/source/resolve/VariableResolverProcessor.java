// Stand-in for the IntelliJ Platform API: collects the variables named like a reference.
package com.intellij.psi.impl.source.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.scope.processor.ConflictFilterProcessor;

public class VariableResolverProcessor extends ConflictFilterProcessor {
    /**
     * The placeFile argument is ignored here, though IntelliJ's processor passes it on to its
     * superclass.
     */
    public VariableResolverProcessor(PsiJavaCodeReferenceElement place, PsiFile placeFile) {
        super(referenceName(place));
    }

    private static String referenceName(PsiJavaCodeReferenceElement place) {
        String text = place.getText();
        return text == null ? null : text.substring(text.lastIndexOf('.') + 1).trim();
    }

    @Override
    protected boolean accepts(PsiElement element) {
        return element instanceof PsiVariable && super.accepts(element);
    }
}
