// Stand-in for the IntelliJ Platform API: a local variable declaration; its name and type read from its text.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.tree.IElementType;

public class PsiLocalVariableImpl extends CompositePsiElement implements PsiLocalVariable {
    private static final IElementType LOCAL_VARIABLE = new IElementType("LOCAL_VARIABLE", Language.findLanguageByID("JAVA"));

    public PsiLocalVariableImpl(int startOffset, String text, PsiFile file) {
        super(LOCAL_VARIABLE, startOffset, text, file);
    }

    /** "final List<String> names = ..." gives the words before '=' (or ';'): type "List<String>", name "names". */
    private String[] typeAndName() {
        String declaration = getText().split("[=;]", 2)[0].trim().replaceFirst("^final\\s+", "");
        int split = declaration.length();
        while (split > 0 && Character.isJavaIdentifierPart(declaration.charAt(split - 1))) {
            split--;
        }
        return new String[] {declaration.substring(0, split).trim(), declaration.substring(split)};
    }

    @Override
    public String getName() {
        return typeAndName()[1];
    }

    @Override
    public PsiType getType() {
        String type = typeAndName()[0];
        return new PsiType() {
            @Override
            public String getCanonicalText() {
                return type;
            }
        };
    }
}
