// Stand-in for the IntelliJ Platform API: a PsiTreeChangeListener reduced to one onChange(file).
package com.intellij.psi;

public abstract class PsiTreeAnyChangeAbstractAdapter implements PsiTreeChangeListener {
    @Override
    public void childrenChanged(PsiFile file) {
        onChange(file);
    }

    protected abstract void onChange(PsiFile file);
}
