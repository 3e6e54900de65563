// Stand-in for the IntelliJ Platform API: a /** */ comment whose children are its tokens.
package com.intellij.psi.impl.source.javadoc;

import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.impl.source.tree.JavaDocElementType;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.tree.IElementType;

public class PsiDocCommentImpl extends CompositePsiElement implements PsiDocComment, JavaTokenType {
    public PsiDocCommentImpl(int startOffset, String text, PsiFile file) {
        super(JavaDocElementType.DOC_COMMENT, startOffset, text, file);
    }

    @Override
    public IElementType getTokenType() {
        return getElementType();
    }
}
