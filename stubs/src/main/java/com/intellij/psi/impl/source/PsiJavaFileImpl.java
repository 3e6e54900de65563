// Stand-in for the IntelliJ Platform API: a .java file: its package and import statements read from its tokens, and its
// classes with their members as children.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.impl.source.tree.JavaStructure;
import com.intellij.psi.util.PsiTreeUtil;
import java.util.ArrayList;
import java.util.List;

public class PsiJavaFileImpl extends PsiFileImpl implements PsiJavaFile {
    public PsiJavaFileImpl(PsiManagerImpl manager, VirtualFile virtualFile, Language language, String name, String lightText) {
        super(manager, virtualFile, language, name, lightText);
    }

    private PsiElement[] groupedFrom;
    private PsiElement[] grouped;
    private List<PsiClass> allClasses;

    /** The tokens of the current text, grouped under the file's classes and their members (see JavaStructure). */
    @Override
    protected synchronized PsiElement[] nodes() {
        PsiElement[] nodes = super.nodes();
        if (groupedFrom != nodes) {
            grouped = JavaStructure.build(this, nodes);
            groupedFrom = nodes;
            List<PsiClass> all = new ArrayList<>();
            collect(grouped, all);
            allClasses = all;
        }
        return nodes;
    }

    @Override
    public synchronized PsiElement[] getChildren() {
        // Package and import statements stay loose tokens among the children, with none of the
        // package-statement or import-list nodes IntelliJ puts there.
        nodes();
        return grouped.clone();
    }

    /** The top-level classes. */
    @Override
    public PsiClass[] getClasses() {
        return PsiTreeUtil.<PsiClass>getChildrenOfAnyType(this, PsiClass.class).toArray(PsiClass.EMPTY_ARRAY);
    }

    /** All classes of the file, nested ones too: what the class indexes hold of it. */
    public synchronized List<PsiClass> getAllClasses() {
        nodes();
        return allClasses;
    }

    private static void collect(PsiElement[] elements, List<PsiClass> all) {
        for (PsiElement element : elements) {
            if (element instanceof PsiClass) {
                all.add((PsiClass) element);
                collect(element.getChildren(), all);
            }
        }
    }

    /** The name after a leading "package", or "" when the file has none. */
    @Override
    public String getPackageName() {
        PsiElement[] nodes = nodes();
        int i = skipBlank(nodes, 0);
        // An annotated package statement, as in package-info.java, gives "" here, while IntelliJ
        // still returns the package name.
        if (i < nodes.length && "package".equals(nodes[i].getText())) {
            return dottedName(nodes, i + 1);
        }
        return "";
    }

    /** The non-static "import" statements before the first "{". */
    @Override
    public PsiImportList getImportList() {
        PsiElement[] nodes = nodes();
        List<PsiImportStatementImpl> statements = new ArrayList<>();
        int listStart = -1;
        for (int i = 0; i < nodes.length && !"{".equals(nodes[i].getText()); i++) {
            if ("package".equals(nodes[i].getText()) && listStart < 0) {
                int end = semicolon(nodes, i);
                listStart = end < nodes.length ? nodes[end].getTextRange().getEndOffset() : 0;
            }
            if (!"import".equals(nodes[i].getText())) {
                continue;
            }
            int start = nodes[i].getTextRange().getStartOffset();
            int next = skipBlank(nodes, i + 1);
            boolean isStatic = next < nodes.length && "static".equals(nodes[next].getText());
            String name = dottedName(nodes, isStatic ? next + 1 : next);
            int end = semicolon(nodes, i);
            StringBuilder text = new StringBuilder();
            for (int k = i; k <= end && k < nodes.length; k++) {
                text.append(nodes[k].getText());
            }
            // Static imports are dropped, whereas IntelliJ's import list keeps them, reachable
            // through getImportStaticStatements.
            if (!isStatic) {
                String qualifiedName = name.endsWith(".*") ? name.substring(0, name.length() - 2) : name;
                statements.add(new PsiImportStatementImpl(start, text.toString(), qualifiedName, this));
            }
            i = end;
        }
        int start = statements.isEmpty() ? Math.max(listStart, 0) : statements.get(0).getStartOffset();
        int end = statements.isEmpty() ? start : statements.get(statements.size() - 1).getTextRange().getEndOffset();
        StringBuilder listText = new StringBuilder();
        for (PsiElement node : nodes) {
            int offset = node.getTextRange().getStartOffset();
            if (offset >= start && offset < end) {
                listText.append(node.getText());
            }
        }
        // Built anew on each call and kept out of getChildren, unlike IntelliJ, whose import list
        // is a node of the file's tree.
        PsiImportListImpl list = new PsiImportListImpl(start, listText.toString(), this);
        for (PsiImportStatementImpl statement : statements) {
            list.rawAddChild(statement);
        }
        return list;
    }

    private static int skipBlank(PsiElement[] nodes, int i) {
        while (i < nodes.length && (nodes[i] instanceof PsiWhiteSpace || nodes[i] instanceof PsiComment)) {
            i++;
        }
        return i;
    }

    private static int semicolon(PsiElement[] nodes, int i) {
        while (i < nodes.length && !";".equals(nodes[i].getText())) {
            i++;
        }
        return i;
    }

    /** Words, dots and '*' from i on (blanks skipped), up to anything else. */
    private static String dottedName(PsiElement[] nodes, int i) {
        StringBuilder name = new StringBuilder();
        for (i = skipBlank(nodes, i); i < nodes.length; i = skipBlank(nodes, i + 1)) {
            String text = nodes[i].getText();
            boolean word = Character.isJavaIdentifierStart(text.charAt(0));
            if (!word && !".".equals(text) && !"*".equals(text)) {
                break;
            }
            name.append(text);
        }
        return name.toString();
    }
}
