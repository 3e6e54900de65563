// Stand-in for the IntelliJ Platform API: a Java type.
package com.intellij.psi;

public abstract class PsiType {
    public abstract String getCanonicalText();

    /**
     * Unlike IntelliJ, type arguments stay fully qualified here.
     */
    public String getPresentableText() {
        String text = getCanonicalText();
        int generic = text.indexOf('<');
        String raw = generic < 0 ? text : text.substring(0, generic);
        return raw.substring(raw.lastIndexOf('.') + 1) + (generic < 0 ? "" : text.substring(generic));
    }

    @Override
    public String toString() {
        return "PsiType:" + getPresentableText();
    }
}
