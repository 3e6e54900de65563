/*
 * Wraps the outcome of a comment lookup: either a found comment PSI element marked PASSED, or no
 * element plus the judgement that says why none was found. Instances come only from the two
 * factories, so a PASSED holder always carries an element and a failed one never does. getComment
 * turns the element into plain text by stripping delimiters according to its token type. For doc
 * comments it rebuilds the text from the DOC_COMMENT_DATA children alone.
 */
package com.fenbelor.aixcoder.module.nl2code;

import com.intellij.lang.ASTNode;
import com.intellij.psi.JavaDocTokenType;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiComment;
import com.intellij.psi.impl.source.javadoc.PsiDocCommentImpl;
import com.intellij.psi.impl.source.tree.JavaDocElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class CommentElementHolder {

    private final PsiComment element;
    private final CommentJudgement judgement;

    private CommentElementHolder(PsiComment element, CommentJudgement judgement) {
        this.element = element;
        this.judgement = judgement;
    }

    public static CommentElementHolder passed(PsiComment element) {
        return new CommentElementHolder(element, CommentJudgement.PASSED);
    }

    /**
     * Stores no element, so isComment is false and getComment returns null, whatever judgement is
     * given.
     */
    public static CommentElementHolder failed(CommentJudgement judgement) {
        return new CommentElementHolder(null, judgement);
    }

    public boolean isComment() {
        return element != null;
    }

    public PsiComment getElement() {
        return element;
    }

    public CommentJudgement getJudgement() {
        return judgement;
    }


    public String getComment() {
        if (!isComment()) {
            return null;
        }

        final IElementType tokenType = element.getTokenType();
        final String comment = element.getText();

        // Only data tokens are kept, so leading asterisks, tags' own tokens and delimiters drop
        // out; pieces are joined with single spaces, and a doc comment with no data yields an
        // empty string.
        if (tokenType == JavaDocElementType.DOC_COMMENT) {
            final PsiDocCommentImpl docComment = (PsiDocCommentImpl) element;
            final ASTNode[] nodes = docComment.getNode().getChildren(TokenSet.create(JavaDocTokenType.DOC_COMMENT_DATA));

            final StringBuilder builder = new StringBuilder();
            for (ASTNode node : nodes) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(node.getText());
            }
            return builder.toString();
        } else if (tokenType == JavaTokenType.END_OF_LINE_COMMENT) {
            // Drops only the two slashes, so "// add two" becomes " add two" with its leading
            // space kept.
            return comment.substring(2);
        } else if (tokenType == JavaTokenType.C_STYLE_COMMENT) {
            return comment.substring(2, comment.length() - 2)
                    .replaceAll("\n *\\*", " ")
                    .replaceAll("\n *", " ");
        } else {
            // Any other token type is returned as its raw text, delimiters included.
            return comment;
        }
    }

}
