// Stand-in for the IntelliJ Platform API: helpers shared by tree nodes.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class SharedImplUtil {
    public static PsiFile getContainingFile(ASTNode node) {
        if (node instanceof TreeElement) {
            return ((TreeElement) node).getContainingFile();
        }
        return node instanceof PsiElement ? ((PsiElement) node).getContainingFile() : null;
    }
}
