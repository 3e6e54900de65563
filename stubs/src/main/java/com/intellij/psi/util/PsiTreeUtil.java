// Stand-in for the IntelliJ Platform API: walks parents and children of PSI elements.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import java.util.ArrayList;
import java.util.List;

public class PsiTreeUtil {
    public static <T extends PsiElement> T getChildOfType(PsiElement element, Class<T> aClass) {
        if (element != null) {
            for (PsiElement child : element.getChildren()) {
                if (aClass.isInstance(child)) {
                    return aClass.cast(child);
                }
            }
        }
        return null;
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T extends PsiElement> List<T> getChildrenOfAnyType(PsiElement element, Class<? extends T>... classes) {
        List<T> result = new ArrayList<>();
        if (element != null) {
            for (PsiElement child : element.getChildren()) {
                if (instanceOf(child, classes)) {
                    result.add((T) child);
                }
            }
        }
        return result;
    }

    /** The nearest strict parent (context) that is an instance of one of the classes. */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T extends PsiElement> T getContextOfType(PsiElement element, Class<? extends T>... classes) {
        if (element == null) {
            return null;
        }
        // Climbs by getParent, whereas IntelliJ's version climbs by getContext, which differs for
        // injected code.
        PsiElement context = element.getParent();
        while (context != null && !instanceOf(context, classes)) {
            context = context.getParent();
        }
        return (T) context;
    }

    /** The nearest strict parent of the class, not looking above the file. */
    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass) {
        if (element == null) {
            return null;
        }
        PsiElement parent = element.getParent();
        while (parent != null && !aClass.isInstance(parent)) {
            if (parent instanceof PsiFile) {
                return null;
            }
            parent = parent.getParent();
        }
        return aClass.cast(parent);
    }

    private static boolean instanceOf(PsiElement element, Class<?>[] classes) {
        for (Class<?> aClass : classes) {
            if (aClass.isInstance(element)) {
                return true;
            }
        }
        return false;
    }
}
