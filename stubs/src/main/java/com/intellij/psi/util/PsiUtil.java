// Stand-in for the IntelliJ Platform API: PSI helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiReturnStatement;
import java.util.ArrayList;
import java.util.List;

public final class PsiUtil {
    /** The return statements of a block, not counting those of nested classes and lambdas. */
    public static PsiReturnStatement[] findReturnStatements(PsiCodeBlock body) {
        List<PsiReturnStatement> found = new ArrayList<>();
        collectReturns(body, found);
        return found.toArray(PsiReturnStatement.EMPTY_ARRAY);
    }

    private static void collectReturns(PsiElement element, List<PsiReturnStatement> found) {
        if (element == null) {
            return;
        }
        for (PsiElement child : element.getChildren()) {
            if (child instanceof PsiReturnStatement) {
                found.add((PsiReturnStatement) child);
            }
            if (!(child instanceof PsiClass) && !(child instanceof PsiLambdaExpression)) {
                collectReturns(child, found);
            }
        }
    }
}
