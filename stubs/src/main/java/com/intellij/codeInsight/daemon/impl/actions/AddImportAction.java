// Stand-in for the IntelliJ Platform API: imports one of the target classes for a reference (the first one: there is no chooser).
package com.intellij.codeInsight.daemon.impl.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiReference;

public class AddImportAction {
    private final Project myProject;
    private final PsiReference myReference;
    private final Editor myEditor;
    private final PsiClass[] myTargetClasses;

    public AddImportAction(Project project, PsiReference ref, Editor editor, PsiClass... targetClasses) {
        myProject = project;
        myReference = ref;
        myEditor = editor;
        myTargetClasses = targetClasses;
    }

    public boolean execute() {
        if (myTargetClasses.length == 0 || myProject.isDisposed()) {
            return false;
        }
        bindReference(myReference, myTargetClasses[0]);
        return true;
    }

    protected void bindReference(PsiReference ref, PsiClass targetClass) {
        ref.bindToElement(targetClass);
    }
}
