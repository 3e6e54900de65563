// Stand-in for the IntelliJ Platform API: a .java file: its package and import statements read from its tokens, and its
// top-level class declarations as children (no parsing inside them).
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.impl.PsiManagerImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PsiJavaFileImpl extends PsiFileImpl implements PsiJavaFile {
    public PsiJavaFileImpl(PsiManagerImpl manager, VirtualFile virtualFile, Language language, String name, String lightText) {
        super(manager, virtualFile, language, name, lightText);
    }

    private PsiElement[] groupedFrom;
    private PsiElement[] grouped;

    /**
     * The top-level tokens, with each top-level class, interface, enum or record declaration (from its doc comment or
     * first modifier to its closing brace) as one PsiClassImpl whose children are its tokens.
     */
    @Override
    public synchronized PsiElement[] getChildren() {
        PsiElement[] nodes = nodes();
        if (groupedFrom != nodes) {
            List<PsiElement> out = new ArrayList<>();
            int depth = 0;
            int start = -1;
            String name = null;
            for (int i = 0; i < nodes.length; i++) {
                PsiElement node = nodes[i];
                String text = node.getText();
                if (depth == 0 && start < 0 && !(node instanceof PsiWhiteSpace)
                        && (!(node instanceof PsiComment) || node instanceof PsiDocComment)) {
                    start = i;
                }
                if (depth == 0 && name == null && CLASS_KEYWORDS.contains(text)) {
                    int next = skipBlank(nodes, i + 1);
                    name = next < nodes.length ? nodes[next].getText() : "";
                }
                if ("{".equals(text)) {
                    depth++;
                } else if ("}".equals(text) && depth > 0 && --depth == 0 && name != null) {
                    out.add(new ClassDeclaration(name, Arrays.copyOfRange(nodes, start, i + 1), this));
                    start = -1;
                    name = null;
                    continue;
                }
                if (depth == 0 && (";".equals(text) || "}".equals(text))) {
                    out.addAll(Arrays.asList(nodes).subList(start < 0 ? i : start, i + 1));
                    start = -1;
                    name = null;
                } else if (start < 0) {
                    out.add(node);
                }
            }
            if (start >= 0) {
                out.addAll(Arrays.asList(nodes).subList(start, nodes.length));
            }
            grouped = out.toArray(PsiElement.EMPTY_ARRAY);
            groupedFrom = nodes;
        }
        return grouped.clone();
    }

    private static final Set<String> CLASS_KEYWORDS = Set.of("class", "interface", "enum", "record");

    /** A top-level type declaration: its name and its tokens (whose parent stays the file). */
    private static final class ClassDeclaration extends PsiClassImpl {
        private final String name;
        private final PsiElement[] tokens;
        private final PsiJavaFileImpl file;

        ClassDeclaration(String name, PsiElement[] tokens, PsiJavaFileImpl file) {
            this.name = name;
            this.tokens = tokens;
            this.file = file;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getQualifiedName() {
            String pkg = file.getPackageName();
            return pkg.isEmpty() ? name : pkg + "." + name;
        }

        @Override
        public PsiElement getParent() {
            return file;
        }

        @Override
        public PsiFile getContainingFile() {
            return file;
        }

        @Override
        public PsiElement[] getChildren() {
            return tokens.clone();
        }

        @Override
        public TextRange getTextRange() {
            return new TextRange(tokens[0].getTextRange().getStartOffset(), tokens[tokens.length - 1].getTextRange().getEndOffset());
        }

        @Override
        public String getText() {
            StringBuilder text = new StringBuilder();
            for (PsiElement token : tokens) {
                text.append(token.getText());
            }
            return text.toString();
        }

        @Override
        public boolean isInterface() {
            for (PsiElement token : tokens) {
                if (CLASS_KEYWORDS.contains(token.getText())) {
                    return "interface".equals(token.getText());
                }
            }
            return false;
        }
    }

    /** The name after a leading "package", or "" when the file has none. */
    @Override
    public String getPackageName() {
        PsiElement[] nodes = nodes();
        int i = skipBlank(nodes, 0);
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
