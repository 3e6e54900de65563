// Stand-in for the IntelliJ Platform API: a pattern matching PSI elements of a class.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;

public abstract class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> implements ElementPattern<T> {
    private final Class<T> aClass;

    protected PsiElementPattern(Class<T> aClass) {
        this.aClass = aClass;
    }

    public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
        public Capture(Class<T> aClass) {
            super(aClass);
        }
    }
}
