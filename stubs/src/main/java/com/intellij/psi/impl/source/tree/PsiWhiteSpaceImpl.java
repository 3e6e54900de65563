// Stand-in for the IntelliJ Platform API: white space between tokens.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;

public class PsiWhiteSpaceImpl extends LeafPsiElement implements PsiWhiteSpace {
    public PsiWhiteSpaceImpl(int startOffset, String text, PsiFile file) {
        // Unlike IntelliJ, whose type is TokenType.WHITE_SPACE.
        super(SimpleTokenizer.WHITE_SPACE, startOffset, text, file);
    }
}
