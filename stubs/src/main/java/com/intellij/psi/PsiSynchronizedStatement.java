// Stand-in for the IntelliJ Platform API: a synchronized statement.
package com.intellij.psi;

public interface PsiSynchronizedStatement extends PsiStatement {
    default PsiCodeBlock getBody() {
        return null;
    }
}
