// Stand-in for the IntelliJ Platform API: the quick fix that imports the class an unresolved reference names.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInsight.daemon.impl.actions.AddImportAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.impl.java.stubs.index.JavaShortClassNameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

public class ImportClassFix implements IntentionAction {
    private final PsiJavaCodeReferenceElement ref;

    public ImportClassFix(PsiJavaCodeReferenceElement ref) {
        this.ref = ref;
    }

    /** The classes of the reference's short name that the class index knows; none when the file can name it already. */
    public List<? extends PsiClass> getClassesToImport() {
        Project project = ref.getProject();
        String name = ref.getText();
        if (project == null || name == null) {
            return new ArrayList<>();
        }
        name = name.substring(name.lastIndexOf('.') + 1).trim();
        List<PsiClass> classes = new ArrayList<>(JavaShortClassNameIndex.getInstance().get(name, project, GlobalSearchScope.allScope(project)));
        if (ref.getContainingFile() instanceof PsiJavaFile) {
            PsiJavaFile file = (PsiJavaFile) ref.getContainingFile();
            Set<String> known = new HashSet<>(Set.of(file.getPackageName()));
            for (PsiClass own : file.getClasses()) {
                known.add(own.getQualifiedName());
            }
            for (PsiImportStatement statement : file.getImportList().getImportStatements()) {
                String imported = statement.getQualifiedName();
                if (imported.endsWith("." + name)) {
                    return new ArrayList<>();
                }
                known.add(imported);
            }
            classes.removeIf(c -> known.contains(c.getQualifiedName().substring(0, c.getQualifiedName().lastIndexOf('.'))));
        }
        return classes;
    }

    @Override
    public String getText() {
        return "Import class";
    }

    @Override
    public String getFamilyName() {
        return "Import class";
    }

    @Override
    public boolean isAvailable(Project project, Editor editor, PsiFile file) {
        return !getClassesToImport().isEmpty();
    }

    @Override
    public void invoke(Project project, Editor editor, PsiFile file) {
        PsiClass[] classes = getClassesToImport().toArray(PsiClass.EMPTY_ARRAY);
        if (classes.length > 0) {
            // With several candidates IntelliJ's fix lets the user choose one, while the
            // AddImportAction stub binds the reference to the first class in the list.
            new AddImportAction(project, ref, editor, classes).execute();
        }
    }
}
