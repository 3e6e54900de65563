// Stand-in for the IntelliJ Platform API: a line or block comment.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public class PsiCommentImpl extends LeafPsiElement implements PsiComment {
    public PsiCommentImpl(IElementType type, int startOffset, String text, PsiFile file) {
        super(type, startOffset, text, file);
    }

    @Override
    public IElementType getTokenType() {
        return getElementType();
    }
}
