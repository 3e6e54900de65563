// Stand-in for the IntelliJ Platform API: splits a file's text into PSI leaves (no parser: white space, comments, Java doc comments, strings, words, numbers, symbols;
// in Java a capitalised word is a class name reference).
package com.intellij.psi.impl.source.tree;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.JavaDocTokenType;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.impl.source.PsiJavaFileImpl;
import com.intellij.psi.impl.source.javadoc.PsiDocCommentImpl;
import com.intellij.psi.impl.source.javadoc.PsiDocTokenImpl;
import com.intellij.psi.tree.IElementType;
import java.util.ArrayList;
import java.util.List;

public final class SimpleTokenizer {
    public static final IElementType WHITE_SPACE = new IElementType("WHITE_SPACE", null);
    public static final IElementType IDENTIFIER = new IElementType("IDENTIFIER", null);
    public static final IElementType NUMBER = new IElementType("NUMBER", null);
    public static final IElementType STRING_LITERAL = new IElementType("STRING_LITERAL", null);
    public static final IElementType SYMBOL = new IElementType("SYMBOL", null);
    public static final IElementType LINE_COMMENT = new IElementType("LINE_COMMENT", null);
    public static final IElementType BLOCK_COMMENT = new IElementType("BLOCK_COMMENT", null);

    private SimpleTokenizer() {
    }

    /** The top-level elements of the file's text, in order, covering the whole text. */
    public static PsiElement[] tokenize(PsiFile file, String text) {
        String lang = file.getLanguage() == null ? "" : file.getLanguage().getID();
        boolean java = "JAVA".equals(lang);
        boolean hashComments = "Python".equals(lang);
        boolean cLike = !hashComments && !"HTML".equals(lang) && !"TEXT".equals(lang);
        boolean backQuotes = "JavaScript".equals(lang) || "TypeScript".equals(lang) || "go".equals(lang);
        List<PsiElement> out = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                while (i < n && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                out.add(new PsiWhiteSpaceImpl(start, text.substring(start, i), file));
            } else if (hashComments ? c == '#' : cLike && text.startsWith("//", i)) {
                int eol = text.indexOf('\n', i);
                i = eol < 0 ? n : eol;
                out.add(new PsiCommentImpl(java ? JavaTokenType.END_OF_LINE_COMMENT : LINE_COMMENT, start, text.substring(start, i), file));
            } else if (cLike && text.startsWith("/*", i)) {
                int close = text.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
                String comment = text.substring(start, i);
                if (java && comment.startsWith("/**") && !comment.equals("/**/")) {
                    out.add(docComment(start, comment, file));
                } else {
                    out.add(new PsiCommentImpl(java ? JavaTokenType.C_STYLE_COMMENT : BLOCK_COMMENT, start, comment, file));
                }
            } else if (c == '"' || c == '\'' || (c == '`' && backQuotes)) {
                i = stringEnd(text, i, hashComments);
                out.add(new LeafPsiElement(STRING_LITERAL, start, text.substring(start, i), file));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < n && Character.isJavaIdentifierPart(text.charAt(i)) && !Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                String word = text.substring(start, i);
                // Java words get this stub's own IDENTIFIER type, not JavaTokenType.IDENTIFIER as
                // in IntelliJ's Java lexer.
                out.add(java && Character.isUpperCase(c) ? new ClassNameReference(start, word, file) : new LeafPsiElement(IDENTIFIER, start, word, file));
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.' || text.charAt(i) == '_')) {
                    i++;
                }
                out.add(new LeafPsiElement(NUMBER, start, text.substring(start, i), file));
            } else {
                i++;
                out.add(new LeafPsiElement(SYMBOL, start, text.substring(start, i), file));
            }
        }
        return out.toArray(PsiElement.EMPTY_ARRAY);
    }

    /** A capitalised word in Java code, taken as a class name: binding it to a class imports that class into the file. */
    static final class ClassNameReference extends LeafPsiElement implements PsiJavaCodeReferenceElement {
        ClassNameReference(int start, String text, PsiFile file) {
            super(IDENTIFIER, start, text, file);
        }

        /**
         * Unlike IntelliJ, which also rewrites the reference's own text when binding, this stub
         * only inserts an import line into the document and returns the same element.
         */
        @Override
        public PsiElement bindToElement(PsiElement element) {
            String name = element instanceof PsiClass ? ((PsiClass) element).getQualifiedName() : null;
            PsiFile file = getContainingFile();
            if (name == null || !(file instanceof PsiJavaFileImpl)) {
                return PsiJavaCodeReferenceElement.super.bindToElement(element);
            }
            PsiJavaFileImpl java = (PsiJavaFileImpl) file;
            PsiImportList imports = java.getImportList();
            int at = imports.getTextRange().getEndOffset();
            String line = "import " + name + ";";
            String insert = imports.getImportStatements().length > 0 ? "\n" + line : at > 0 ? "\n\n" + line : line + "\n\n";
            ApplicationManager.getApplication().runWriteAction(() -> java.getDocument().insertString(at, insert));
            return this;
        }
    }

    private static int stringEnd(String text, int i, boolean python) {
        char quote = text.charAt(i);
        String triple = String.valueOf(new char[] {quote, quote, quote});
        if ((quote == '"' || python) && text.startsWith(triple, i)) {
            int close = text.indexOf(triple, i + 3);
            return close < 0 ? text.length() : close + 3;
        }
        for (i++; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == quote) {
                return i + 1;
            } else if (c == '\n' && quote != '`') {
                return i;
            }
        }
        return text.length();
    }

    /** A doc comment with its tokens: start, white space, leading asterisks, data per line, end. */
    private static PsiDocCommentImpl docComment(int start, String comment, PsiFile file) {
        PsiDocCommentImpl doc = new PsiDocCommentImpl(start, comment, file);
        int end = comment.length() >= 5 && comment.endsWith("*/") ? comment.length() - 2 : comment.length();
        doc.rawAddChild(new PsiDocTokenImpl(JavaDocTokenType.DOC_COMMENT_START, start, "/**", file));
        boolean lineStart = false;
        int i = 3;
        while (i < end) {
            int s = i;
            char c = comment.charAt(i);
            if (Character.isWhitespace(c)) {
                while (i < end && Character.isWhitespace(comment.charAt(i))) {
                    lineStart |= comment.charAt(i++) == '\n';
                }
                doc.rawAddChild(new PsiWhiteSpaceImpl(start + s, comment.substring(s, i), file));
                continue;
            }
            if (lineStart && c == '*') {
                while (i < end && comment.charAt(i) == '*') {
                    i++;
                }
                doc.rawAddChild(new PsiDocTokenImpl(JavaDocTokenType.DOC_COMMENT_LEADING_ASTERISKS, start + s, comment.substring(s, i), file));
            } else {
                int e = comment.indexOf('\n', i);
                e = e < 0 || e > end ? end : e;
                while (Character.isWhitespace(comment.charAt(e - 1))) {
                    e--;
                }
                i = e;
                doc.rawAddChild(new PsiDocTokenImpl(JavaDocTokenType.DOC_COMMENT_DATA, start + s, comment.substring(s, i), file));
            }
            lineStart = false;
        }
        if (end < comment.length()) {
            doc.rawAddChild(new PsiDocTokenImpl(JavaDocTokenType.DOC_COMMENT_END, start + end, "*/", file));
        }
        return doc;
    }
}
