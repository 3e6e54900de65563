// Stand-in for the IntelliJ Platform API: a syntax tree node with children.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import java.util.ArrayList;
import java.util.List;

public class CompositeElement extends TreeElement {
    /**
     * The text is fixed at construction, where IntelliJ derives it from the children, so adding
     * children here never changes it.
     */
    private final String text;
    private final List<TreeElement> children = new ArrayList<>();

    public CompositeElement(IElementType type, int startOffset, String text, PsiFile file) {
        super(type, startOffset, file);
        this.text = text;
    }

    public void rawAddChild(TreeElement child) {
        child.treeParent = this;
        children.add(child);
    }

    public List<TreeElement> getChildNodes() {
        return children;
    }

    public ASTNode findChildByType(IElementType type) {
        for (TreeElement child : children) {
            if (child.getElementType() == type) {
                return child;
            }
        }
        return null;
    }

    @Override
    public ASTNode[] getChildren(TokenSet filter) {
        return children.stream().filter(child -> filter.contains(child.getElementType())).toArray(ASTNode[]::new);
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getTextLength() {
        return text.length();
    }
}
