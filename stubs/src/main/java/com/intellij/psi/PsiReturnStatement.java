// Stand-in for the IntelliJ Platform API: a return statement.
package com.intellij.psi;

public interface PsiReturnStatement extends PsiStatement {
    PsiReturnStatement[] EMPTY_ARRAY = new PsiReturnStatement[0];

    default PsiExpression getReturnValue() {
        return null;
    }
}
