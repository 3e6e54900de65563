// Stand-in for the IntelliJ Platform API: a class, interface, enum or record declared in source (its tokens and
// members as children), or a library class known by name only (no text, no file).
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiTypeParameterList;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

public class PsiClassImpl extends CompositePsiElement implements PsiClass {
    private static final IElementType CLASS = new IElementType("CLASS", Language.findLanguageByID("JAVA"));
    private final String name;
    private final String qualifiedName;
    private final boolean isInterface;

    public PsiClassImpl(String name, String qualifiedName, boolean isInterface, int startOffset, String text, PsiFile file) {
        super(CLASS, startOffset, text, file);
        this.name = name;
        this.qualifiedName = qualifiedName;
        this.isInterface = isInterface;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Null for a local class. */
    @Override
    public String getQualifiedName() {
        return qualifiedName;
    }

    @Override
    public boolean isInterface() {
        return isInterface;
    }

    /**
     * Always empty here; IntelliJ returns the superclass and interfaces, java.lang.Object included
     * for a class.
     */
    public PsiClass[] getSupers() {
        return PsiClass.EMPTY_ARRAY;
    }

    @Override
    public PsiModifierList getModifierList() {
        return PsiTreeUtil.getChildOfType(this, PsiModifierList.class);
    }

    @Override
    public PsiTypeParameterList getTypeParameterList() {
        return PsiTreeUtil.getChildOfType(this, PsiTypeParameterList.class);
    }
}
