// Stand-in for the IntelliJ Platform API: resolve results (no caching here).
package com.intellij.psi.impl.source.resolve;

import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;

public class ResolveCache {
    public interface PolyVariantContextResolver<T extends PsiReference> {
        ResolveResult[] resolve(T ref, PsiFile containingFile, boolean incompleteCode);
    }
}
