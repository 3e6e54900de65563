// Stand-in for the IntelliJ Platform API: one result of resolving a Java reference.
package com.intellij.psi;

public interface JavaResolveResult extends ResolveResult {
    JavaResolveResult[] EMPTY_ARRAY = new JavaResolveResult[0];
}
