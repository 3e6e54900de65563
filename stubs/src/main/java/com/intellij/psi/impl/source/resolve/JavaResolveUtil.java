// Stand-in for the IntelliJ Platform API: Java resolve helpers.
package com.intellij.psi.impl.source.resolve;

import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiJavaCodeReferenceElement;

public class JavaResolveUtil {
    /** Substitutes type arguments into the results; no generic types are known here, so they stay as they are. */
    public static void substituteResults(PsiJavaCodeReferenceElement ref, JavaResolveResult[] result) {
    }
}
