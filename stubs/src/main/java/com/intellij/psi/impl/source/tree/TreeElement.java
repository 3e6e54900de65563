// Stand-in for the IntelliJ Platform API: a syntax tree node with its type, start offset, tree parent and file.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public abstract class TreeElement extends UserDataHolderBase implements ASTNode {
    private final IElementType elementType;
    private final int startOffset;
    private final PsiFile file;
    CompositeElement treeParent;

    protected TreeElement(IElementType elementType, int startOffset, PsiFile file) {
        this.elementType = elementType;
        this.startOffset = startOffset;
        this.file = file;
    }

    public IElementType getElementType() {
        return elementType;
    }

    /**
     * Fixed when built, unlike IntelliJ, which computes the offset from the tree.
     */
    public int getStartOffset() {
        return startOffset;
    }

    public CompositeElement getTreeParent() {
        return treeParent;
    }

    public PsiFile getContainingFile() {
        return file;
    }

    public int getTextLength() {
        return getText().length();
    }

    public TextRange getTextRange() {
        return new TextRange(startOffset, startOffset + getTextLength());
    }

    /** The PSI parent: the tree parent when it is a PSI element, otherwise the file. */
    protected PsiElement psiParent() {
        return treeParent instanceof PsiElement ? (PsiElement) treeParent : file;
    }

    @Override
    public String toString() {
        return elementType + getTextRange().toString();
    }
}
