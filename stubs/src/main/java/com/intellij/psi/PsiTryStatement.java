// Stand-in for the IntelliJ Platform API: a try statement.
package com.intellij.psi;

public interface PsiTryStatement extends PsiStatement {
    default PsiCodeBlock getTryBlock() {
        return null;
    }

    default PsiCatchSection[] getCatchSections() {
        return new PsiCatchSection[0];
    }

    default PsiCodeBlock getFinallyBlock() {
        return null;
    }
}
