// Stand-in for the IntelliJ Platform API: a class type.
package com.intellij.psi;

public abstract class PsiClassType extends PsiType {
    public abstract static class Stub extends PsiClassType {
    }
}
