// Stand-in for the IntelliJ Platform API: a Java code reference in source.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiAnnotatedJavaCodeReferenceElement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.impl.java.stubs.index.JavaFullClassNameIndex;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import java.util.ArrayList;
import java.util.List;

public class PsiJavaCodeReferenceElementImpl extends CompositePsiElement implements PsiAnnotatedJavaCodeReferenceElement {
    private static final IElementType JAVA_CODE_REFERENCE = new IElementType("JAVA_CODE_REFERENCE", Language.findLanguageByID("JAVA"));

    public enum Kind {
        CLASS_NAME_KIND, PACKAGE_NAME_KIND, CLASS_OR_PACKAGE_NAME_KIND, CLASS_FQ_NAME_KIND, CLASS_FQ_OR_PACKAGE_NAME_KIND
    }

    private final String canonicalText;

    public PsiJavaCodeReferenceElementImpl(int startOffset, String text, PsiFile file, String canonicalText) {
        super(JAVA_CODE_REFERENCE, startOffset, text, file);
        this.canonicalText = canonicalText;
    }

    /** The name with its class names qualified as the file resolves them. */
    public String getCanonicalText() {
        return canonicalText;
    }

    /** The text without blanks and type arguments. */
    public String getClassNameText() {
        String text = getText().replaceAll("\\s+", "");
        int generic = text.indexOf('<');
        return generic < 0 ? text : text.substring(0, generic);
    }

    public Kind getKindEnum(PsiFile containingFile) {
        if (getParent() instanceof PsiImportStatement) {
            return Kind.CLASS_FQ_OR_PACKAGE_NAME_KIND;
        }
        return getClassNameText().contains(".") ? Kind.CLASS_OR_PACKAGE_NAME_KIND : Kind.CLASS_NAME_KIND;
    }

    /** The project's class the reference names, found by its qualified name (the kind makes no difference here). */
    private JavaResolveResult[] resolve(Kind kind, PsiFile file) {
        int generic = canonicalText.indexOf('<');
        return tryClassResult(generic < 0 ? canonicalText : canonicalText.substring(0, generic), this);
    }

    /** The classes of that qualified name the class index knows. */
    public static JavaResolveResult[] tryClassResult(String qualifiedName, PsiJavaCodeReferenceElement referenceElement) {
        List<JavaResolveResult> results = new ArrayList<>();
        Project project = referenceElement.getProject();
        if (qualifiedName != null && project != null) {
            // The full-name index here holds only the project's classes, so JDK and library
            // classes never resolve; IntelliJ finds those too.
            for (PsiClass aClass : JavaFullClassNameIndex.getInstance().get(qualifiedName, project, GlobalSearchScope.allScope(project))) {
                results.add(() -> aClass);
            }
        }
        return results.toArray(JavaResolveResult.EMPTY_ARRAY);
    }
}
