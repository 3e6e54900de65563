// Stand-in for the IntelliJ Platform API: visits the declarations seen from a place in the code.
package com.intellij.psi.scope;

import com.intellij.psi.PsiElement;

/**
 * Execute takes no ResolveState here, unlike IntelliJ.
 */
public interface PsiScopeProcessor {
    /** Returns false to stop the walk. */
    boolean execute(PsiElement element);
}
