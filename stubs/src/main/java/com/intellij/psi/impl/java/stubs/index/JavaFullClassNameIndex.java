// Stand-in for the IntelliJ Platform API: the index of classes by qualified name (no classes are indexed here).
package com.intellij.psi.impl.java.stubs.index;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.ArrayList;
import java.util.Collection;

public class JavaFullClassNameIndex {
    private static final JavaFullClassNameIndex INSTANCE = new JavaFullClassNameIndex();

    public static JavaFullClassNameIndex getInstance() {
        return INSTANCE;
    }

    public Collection<PsiClass> get(CharSequence name, Project project, GlobalSearchScope scope) {
        return new ArrayList<>();
    }
}
