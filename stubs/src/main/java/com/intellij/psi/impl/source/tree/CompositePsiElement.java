// Stand-in for the IntelliJ Platform API: a syntax tree node with children that is also a PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import java.util.ArrayList;
import java.util.List;

public abstract class CompositePsiElement extends CompositeElement implements PsiElement {
    protected CompositePsiElement(IElementType type, int startOffset, String text, PsiFile file) {
        super(type, startOffset, text, file);
    }

    @Override
    public PsiElement getParent() {
        return psiParent();
    }

    @Override
    public PsiElement[] getChildren() {
        List<PsiElement> result = new ArrayList<>();
        for (TreeElement child : getChildNodes()) {
            if (child instanceof PsiElement) {
                result.add((PsiElement) child);
            }
        }
        return result.toArray(PsiElement.EMPTY_ARRAY);
    }
}
