// Stand-in for the IntelliJ Platform API: walks the scopes around a reference.
package com.intellij.psi.scope.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.scope.PsiScopeProcessor;

public class PsiScopesUtil {
    /** Passes the children of each parent of the reference to the processor, up to maxScope or the file. */
    public static boolean resolveAndWalk(PsiScopeProcessor processor, PsiJavaCodeReferenceElement ref, PsiElement maxScope, boolean incompleteCode) {
        // incompleteCode is ignored here, unlike IntelliJ.
        for (PsiElement scope = ref.getParent(); scope != null; scope = scope.getParent()) {
            for (PsiElement child : scope.getChildren()) {
                if (!processor.execute(child)) {
                    return false;
                }
            }
            if (scope == maxScope || scope instanceof PsiFile) {
                break;
            }
        }
        return true;
    }
}
