// Stand-in for the IntelliJ Platform API: a token of the syntax tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public abstract class LeafElement extends TreeElement {
    private final String text;

    protected LeafElement(IElementType type, int startOffset, String text, PsiFile file) {
        super(type, startOffset, file);
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }
}
