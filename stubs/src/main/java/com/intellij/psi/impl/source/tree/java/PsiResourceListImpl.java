// Stand-in for the IntelliJ Platform API: the resource list of a try-with-resources statement.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiResourceListElement;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.tree.IElementType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PsiResourceListImpl extends CompositePsiElement implements Iterable<PsiResourceListElement> {
    private static final IElementType RESOURCE_LIST = new IElementType("RESOURCE_LIST", Language.findLanguageByID("JAVA"));

    public PsiResourceListImpl(int startOffset, String text, PsiFile file) {
        super(RESOURCE_LIST, startOffset, text, file);
    }

    @Override
    public Iterator<PsiResourceListElement> iterator() {
        List<PsiResourceListElement> elements = new ArrayList<>();
        for (PsiElement child : getChildren()) {
            if (child instanceof PsiResourceListElement) {
                elements.add((PsiResourceListElement) child);
            }
        }
        return elements.iterator();
    }
}
