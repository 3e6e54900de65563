// Stand-in for the IntelliJ Platform API: PSI implementation helpers.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import java.util.ArrayList;
import java.util.List;

public class PsiImplUtil {
    /** Resolves the reference with the resolver (no cache here), keeping the Java results. */
    public static <T extends PsiJavaCodeReferenceElement> JavaResolveResult[] multiResolveImpl(Project project, PsiFile psiFile, T element,
            boolean incompleteCode, ResolveCache.PolyVariantContextResolver<? super T> resolver) {
        List<JavaResolveResult> results = new ArrayList<>();
        for (ResolveResult result : resolver.resolve(element, psiFile, incompleteCode)) {
            if (result instanceof JavaResolveResult) {
                results.add((JavaResolveResult) result);
            }
        }
        return results.toArray(JavaResolveResult.EMPTY_ARRAY);
    }
}
