// Stand-in for the IntelliJ Platform API: a block used as a statement.
package com.intellij.psi;

public interface PsiBlockStatement extends PsiStatement {
    default PsiCodeBlock getCodeBlock() {
        // Always null in this stub; the platform returns the statement's code block.
        return null;
    }
}
