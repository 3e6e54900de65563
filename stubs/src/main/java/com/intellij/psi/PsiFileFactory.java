// Stand-in for the IntelliJ Platform API: makes PSI files from text.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.PsiJavaFileImpl;

public abstract class PsiFileFactory {
    public static PsiFileFactory getInstance(Project project) {
        // A new factory on each call; IntelliJ returns one project service.
        return new PsiFileFactory() {
            @Override
            public PsiFile createFileFromText(Language language, CharSequence text) {
                PsiManagerImpl manager = (PsiManagerImpl) PsiManager.getInstance(project);
                String name = "_Dummy_";
                return "JAVA".equals(language.getID())
                        ? new PsiJavaFileImpl(manager, null, language, name, text.toString())
                        : new PsiFileImpl(manager, null, language, name, text.toString());
            }
        };
    }

    /** A file that lives only in memory (no virtual file, no document). */
    public abstract PsiFile createFileFromText(Language language, CharSequence text);
}
