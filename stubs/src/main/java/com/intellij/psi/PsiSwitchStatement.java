// Stand-in for the IntelliJ Platform API: a switch statement.
package com.intellij.psi;

public interface PsiSwitchStatement extends PsiStatement {
    default PsiCodeBlock getBody() {
        return null;
    }
}
