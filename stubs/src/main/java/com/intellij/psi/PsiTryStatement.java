// Stand-in for the IntelliJ Platform API: a try statement.
package com.intellij.psi;

public interface PsiTryStatement extends PsiStatement {
    default PsiCodeBlock getTryBlock() {
        return null;
    }

    default PsiCodeBlock[] getCatchBlocks() {
        return new PsiCodeBlock[0];
    }

    default PsiParameter[] getCatchBlockParameters() {
        return new PsiParameter[0];
    }

    default PsiCodeBlock getFinallyBlock() {
        return null;
    }
}
