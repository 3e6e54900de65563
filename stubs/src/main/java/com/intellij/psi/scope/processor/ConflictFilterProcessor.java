// Stand-in for the IntelliJ Platform API: collects the named declarations that match a name.
package com.intellij.psi.scope.processor;

import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import java.util.ArrayList;
import java.util.List;

public class ConflictFilterProcessor implements PsiScopeProcessor {
    private final String name;
    private final List<JavaResolveResult> results = new ArrayList<>();

    public ConflictFilterProcessor(String name) {
        this.name = name;
    }

    protected boolean accepts(PsiElement element) {
        return element instanceof PsiNamedElement && name != null && name.equals(((PsiNamedElement) element).getName());
    }

    @Override
    public boolean execute(PsiElement element) {
        if (accepts(element)) {
            results.add(() -> element);
        }
        return true;
    }

    /**
     * Returns every match in walk order; unlike IntelliJ, no conflict resolvers narrow the list.
     */
    public JavaResolveResult[] getResult() {
        return results.toArray(JavaResolveResult.EMPTY_ARRAY);
    }
}
