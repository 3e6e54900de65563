// Stand-in for the IntelliJ Platform API: one import statement with its text and imported name.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.tree.IElementType;

public class PsiImportStatementImpl extends CompositePsiElement implements PsiImportStatement {
    private static final IElementType IMPORT_STATEMENT = new IElementType("IMPORT_STATEMENT", Language.findLanguageByID("JAVA"));
    private final String qualifiedName;

    public PsiImportStatementImpl(int startOffset, String text, String qualifiedName, PsiFile file) {
        super(IMPORT_STATEMENT, startOffset, text, file);
        this.qualifiedName = qualifiedName;
    }

    /**
     * Returns the name given at construction, where IntelliJ reads it from the statement's import
     * reference.
     */
    @Override
    public String getQualifiedName() {
        return qualifiedName;
    }
}
