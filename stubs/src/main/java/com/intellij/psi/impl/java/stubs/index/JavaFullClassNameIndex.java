// Stand-in for the IntelliJ Platform API: the index of the project's own classes by qualified name.
package com.intellij.psi.impl.java.stubs.index;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JavaFullClassNameIndex {
    private static final JavaFullClassNameIndex INSTANCE = new JavaFullClassNameIndex();

    public static JavaFullClassNameIndex getInstance() {
        return INSTANCE;
    }

    /**
     * The scope is ignored and only project sources are searched, unlike IntelliJ, which honors
     * the scope.
     */
    public Collection<PsiClass> get(CharSequence name, Project project, GlobalSearchScope scope) {
        List<PsiClass> found = new ArrayList<>();
        for (PsiClass c : ((PsiManagerImpl) PsiManager.getInstance(project)).projectClasses()) {
            if (name.toString().equals(c.getQualifiedName())) {
                found.add(c);
            }
        }
        return found;
    }
}
