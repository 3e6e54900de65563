// Stand-in for the IntelliJ Platform API: a token that is also a PSI element.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public class LeafPsiElement extends LeafElement implements PsiElement {
    public LeafPsiElement(IElementType type, int startOffset, String text, PsiFile file) {
        super(type, startOffset, text, file);
    }

    @Override
    public PsiElement getParent() {
        return psiParent();
    }
}
