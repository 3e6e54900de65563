// Stand-in for the IntelliJ Platform API: a token inside a Java doc comment.
package com.intellij.psi.impl.source.javadoc;

import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;

public class PsiDocTokenImpl extends LeafPsiElement {
    public PsiDocTokenImpl(IElementType type, int startOffset, String text, PsiFile file) {
        super(type, startOffset, text, file);
    }

    public IElementType getTokenType() {
        return getElementType();
    }
}
