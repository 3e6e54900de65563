// Stand-in for the IntelliJ Platform API: the import statements of a Java file.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.tree.IElementType;
import java.util.ArrayList;
import java.util.List;

public class PsiImportListImpl extends CompositePsiElement implements PsiImportList {
    /**
     * Its own element type, where IntelliJ's import list has the shared
     * JavaStubElementTypes.IMPORT_LIST type.
     */
    private static final IElementType IMPORT_LIST = new IElementType("IMPORT_LIST", Language.findLanguageByID("JAVA"));

    public PsiImportListImpl(int startOffset, String text, PsiFile file) {
        super(IMPORT_LIST, startOffset, text, file);
    }

    @Override
    public PsiImportStatement[] getImportStatements() {
        List<PsiImportStatement> statements = new ArrayList<>();
        for (PsiElement child : getChildren()) {
            if (child instanceof PsiImportStatement) {
                statements.add((PsiImportStatement) child);
            }
        }
        return statements.toArray(new PsiImportStatement[0]);
    }
}
