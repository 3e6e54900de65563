// Stand-in for the IntelliJ Platform API: the index of classes by short name (the project's own classes, and the JDK's
// public classes of the packages code most often imports).
package com.intellij.psi.impl.java.stubs.index;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.lang.reflect.Modifier;
import com.intellij.psi.impl.source.PsiClassImpl;

public class JavaShortClassNameIndex {
    private static final JavaShortClassNameIndex INSTANCE = new JavaShortClassNameIndex();

    public static JavaShortClassNameIndex getInstance() {
        return INSTANCE;
    }

    private static final String[] PACKAGES = {"java.util", "java.util.concurrent", "java.util.function", "java.util.stream",
            "java.util.regex", "java.io", "java.nio.file", "java.nio.charset", "java.net", "java.math", "java.time", "java.text"};

    /**
     * The scope is ignored, unlike IntelliJ; beyond project classes, only top-level public classes
     * of the listed JDK packages come back, as bare objects without text or file.
     */
    public Collection<PsiClass> get(String name, Project project, GlobalSearchScope scope) {
        List<PsiClass> found = new ArrayList<>();
        for (PsiClass c : ((PsiManagerImpl) PsiManager.getInstance(project)).projectClasses()) {
            if (name.equals(c.getName())) {
                found.add(c);
            }
        }
        for (String pkg : PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + "." + name, false, JavaShortClassNameIndex.class.getClassLoader());
                if (Modifier.isPublic(c.getModifiers())) {
                    found.add(new PsiClassImpl(c.getSimpleName(), c.getName(), c.isInterface(), 0, "", null));
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not a class of that package
            }
        }
        return found;
    }
}
