// Stand-in for the IntelliJ Platform API: a local variable declaration: its name, and its type as written, class names
// qualified as the scope resolves them.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.impl.source.tree.JavaStructure;

public class PsiLocalVariableImpl extends JavaStructure.Typed implements PsiLocalVariable {
    public PsiLocalVariableImpl(String name, String type, boolean classType, int typeStart, int startOffset, String text, PsiFile file) {
        super(JavaStructure.LOCAL_VARIABLE, name, type, classType, typeStart, startOffset, text, file);
    }
}
