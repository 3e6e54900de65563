/*
 * Breaks one code block into two lists: a FieldEntity for each declaration statement directly in
 * the block, and a BlockStatement for each nested region found in the block's direct child
 * statements. The constructor walks those statements once, in source order, and chooses a branch
 * by statement kind. It collects try, catch and finally blocks, loops, braced if/else branches,
 * switch and synchronized statements, lambdas passed as call arguments, and anonymous class
 * bodies. Every BlockStatement receives the same AtomicInteger the caller passed in. This
 * constructor does not descend into the regions itself; it hands each one to BlockStatement.
 */
package com.fenbelor.aixcoder.module.analysis;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiSynchronizedStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.impl.source.tree.java.PsiResourceListImpl;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MethodBodyEntity implements Serializable {

    /**
     * 方法变量字段集合
     */
    private List<FieldEntity> fieldEntities;
    /**
     * 代码段集合
     */
    private List<BlockStatement> blockStatements = new ArrayList<>();

    /**
     * Leaves fieldEntities null while blockStatements starts as an empty list, so getFieldEntities
     * can return null on such an instance.
     */
    public MethodBodyEntity() {
    }

    public MethodBodyEntity(PsiCodeBlock psiCodeBlock, AtomicInteger count) {
        // getChildrenOfAnyType looks only at direct children, so declarations inside nested
        // blocks, loops or lambdas are not collected here. Each statement gives one FieldEntity,
        // which keeps only the first variable of a multi-variable declaration.
        Stream<PsiDeclarationStatement> declarationStatements =
                PsiTreeUtil.getChildrenOfAnyType(psiCodeBlock, PsiDeclarationStatement.class).stream();
        this.fieldEntities = declarationStatements.map(FieldEntity::new).collect(Collectors.toList());

        // The chain below takes the first kind that matches. Other kinds, such as throw, a bare
        // nested block or a labeled statement, add nothing.
        for (PsiStatement psiStatement : PsiTreeUtil.getChildrenOfAnyType(psiCodeBlock, PsiStatement.class)) {
            if(psiStatement instanceof PsiTryStatement) {
                PsiTryStatement e = (PsiTryStatement) psiStatement;
                // The try block is paired with the try statement's resource lists found among its
                // direct children; that list is empty when there is no resource clause.
                this.blockStatements.add(new BlockStatement(e.getTryBlock(), count, PsiTreeUtil.getChildrenOfAnyType(e, PsiResourceListImpl.class)));
                this.blockStatements.addAll(
                        Stream.of(e.getCatchSections()).map(catchSection -> {
                            // A catch section without a parameter, as in incomplete code, gets an
                            // empty parameter array rather than an array holding null.
                            return new BlockStatement(catchSection.getCatchBlock(), catchSection.getParameter() == null ? new PsiParameter[0] : new PsiParameter[]{catchSection.getParameter()}, count);
                        }).collect(Collectors.toList()));
                // Regions are added in the order try block, each catch in source order, then
                // finally, which is skipped when absent.
                PsiCodeBlock finallyBlock = e.getFinallyBlock();
                if(finallyBlock != null){
                    this.blockStatements.add(new BlockStatement(e.getFinallyBlock(), count));
                }
            } else if(psiStatement instanceof PsiForStatement) {
                PsiForStatement psiForeachStatement = (PsiForStatement) psiStatement;
                // Loop statements are passed whole, so header and body reach BlockStatement
                // together; the same holds for while, do-while, synchronized and switch below.
                this.blockStatements.add(new BlockStatement(psiForeachStatement, count));
            } else if(psiStatement instanceof PsiForeachStatement) {
                PsiForeachStatement psiForeachStatement = (PsiForeachStatement) psiStatement;
                this.blockStatements.add(new BlockStatement(psiForeachStatement, count));
            } else if(psiStatement instanceof PsiIfStatement) {
                // Only braced branches are collected, because those appear as PsiBlockStatement
                // children. An unbraced branch such as "if (x) foo();" adds nothing. An "else if"
                // is a nested PsiIfStatement, so the chain is followed through its else branches.
                for(PsiStatement branch = psiStatement; branch instanceof PsiIfStatement; branch = ((PsiIfStatement) branch).getElseBranch()){
                    for(PsiBlockStatement psiBlockStatement :  PsiTreeUtil.getChildrenOfAnyType(branch, PsiBlockStatement.class)){
                        PsiCodeBlock codeBlock = psiBlockStatement.getCodeBlock();
                        this.blockStatements.add(new BlockStatement(codeBlock, count));
                    }
                }
            } else if(psiStatement instanceof PsiWhileStatement) {
                PsiWhileStatement psiWhileStatement = (PsiWhileStatement) psiStatement;
                this.blockStatements.add(new BlockStatement(psiWhileStatement, count));
            } else if(psiStatement instanceof PsiDoWhileStatement) {
                PsiDoWhileStatement psiDoWhileStatement = (PsiDoWhileStatement) psiStatement;
                this.blockStatements.add(new BlockStatement(psiDoWhileStatement, count));
            } else if(psiStatement instanceof PsiExpressionStatement) {
                // Only a few expression shapes are searched, each to a fixed depth. For
                // "list.stream().forEach(x -> f(x));" the top call's children are the reference
                // "list.stream().forEach" and the argument list. The lambda is found in that list,
                // and the reference is searched for a qualifier call whose own arguments hold
                // lambdas.
                for (PsiElement child:psiStatement.getChildren()) {
                    if(child instanceof PsiMethodCallExpression){
                        for (PsiElement psiElement :child.getChildren()){
                            if(psiElement instanceof PsiExpressionList){
                                for (PsiExpression succ : ((PsiExpressionList) psiElement).getExpressions()) {
                                    if (succ instanceof PsiLambdaExpression) {
                                        this.blockStatements.add(new BlockStatement((PsiLambdaExpression) succ, count));
                                    }
                                }
                            } else if( psiElement instanceof  PsiReferenceExpression){
                                // This reaches just one qualifier call. In
                                // "a.filter(l1).map(l2).forEach(l3);" l2 is found here and l3 in
                                // the top argument list, while l1 sits one call deeper and is
                                // never collected. Because the reference child comes before the
                                // argument list, l2 is added ahead of l3.
                                for (PsiElement psiElement1 : psiElement.getChildren()) {
                                    if(psiElement1 instanceof PsiMethodCallExpression){
                                        for (PsiElement psiElement2: psiElement1.getChildren()) {
                                            if(psiElement2 instanceof PsiExpressionList){
                                                for (PsiElement psiElement3 : psiElement2.getChildren()) {
                                                    if (psiElement3 instanceof PsiLambdaExpression) {
                                                        this.blockStatements.add(new BlockStatement((PsiLambdaExpression) psiElement3, count));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if(child instanceof PsiNewExpression) {
                        // A new-expression statement contributes only an anonymous class body, as
                        // in "new Thread() { ... };"; a lambda passed as a constructor argument is
                        // not collected.
                        for (PsiElement psiElement :child.getChildren()){
                            if(psiElement instanceof PsiAnonymousClass) {
                                this.blockStatements.add(new BlockStatement((PsiAnonymousClass) psiElement, count));
                            }
                        }
                    } else if(child instanceof PsiReferenceExpression) {
                        // Applies the same single-qualifier lambda lookup when the statement's
                        // expression is itself a reference rather than a call.
                        for (PsiElement psiElement : child.getChildren()) {
                            if(psiElement instanceof PsiMethodCallExpression){
                                for (PsiElement psiElement1 : psiElement.getChildren()) {
                                    if(psiElement1 instanceof PsiExpressionList){
                                        for (PsiElement psiElement2 : psiElement1.getChildren()) {
                                            if(psiElement2 instanceof PsiLambdaExpression){
                                                this.blockStatements.add(new BlockStatement((PsiLambdaExpression) psiElement2, count));
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            } else if(psiStatement instanceof PsiDeclarationStatement) {
                // Anonymous classes are found only when a variable's initializer is directly a
                // new-expression, as in "Runnable r = new Runnable() { ... };". Every variable of
                // a multi-variable declaration is checked, but a lambda initializer such as
                // "Runnable r = () -> go();" adds nothing.
                for(PsiElement child : psiStatement.getChildren()) {
                    if(child instanceof PsiLocalVariable) {
                        for(PsiElement child1 : child.getChildren()){
                            if(child1 instanceof PsiNewExpression) {
                                for(PsiElement psiElement : child1.getChildren()) {
                                    if (psiElement instanceof PsiAnonymousClass) {
                                        this.blockStatements.add(new BlockStatement((PsiAnonymousClass) psiElement, count));
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(psiStatement instanceof PsiSynchronizedStatement) {
                this.blockStatements.add(new BlockStatement((PsiSynchronizedStatement) psiStatement, count));
            } else if(psiStatement instanceof PsiSwitchStatement) {
                this.blockStatements.add(new BlockStatement((PsiSwitchStatement) psiStatement, count));
            } else if(psiStatement instanceof PsiReturnStatement) {
                // Only lambdas passed directly to the returned call are collected. In "return
                // xs.filter(p).map(y -> y + 1);" the map lambda is added, but p inside the
                // qualifier call is not.
                for(PsiElement returnChild : psiStatement.getChildren()){
                    if(returnChild instanceof PsiMethodCallExpression){
                        for(PsiElement callChild : returnChild.getChildren()){
                            if(callChild instanceof PsiExpressionList){
                                for (PsiElement argument : callChild.getChildren()) {
                                    if (argument instanceof PsiLambdaExpression) {
                                        this.blockStatements.add(new BlockStatement((PsiLambdaExpression) argument, count));
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(psiStatement instanceof PsiMethodCallExpression){
                for(PsiElement child : psiStatement.getChildren()) {
                    if(child instanceof PsiExpressionList){
                        for (PsiElement r : child.getChildren()) {
                            if (r instanceof PsiLambdaExpression) {
                                this.blockStatements.add(new BlockStatement((PsiLambdaExpression) r, count));
                            }
                        }
                    }
                }
            }
        }

    }


    public List<FieldEntity> getFieldEntities() {
        return fieldEntities;
    }

    public void setFieldEntities(List<FieldEntity> fieldEntities) {
        this.fieldEntities = fieldEntities;
    }

    public List<BlockStatement> getBlockStatements() {
        return blockStatements;
    }

    public void setBlockStatements(List<BlockStatement> blockStatements) {
        this.blockStatements = blockStatements;
    }

    static final List<Class<? extends PsiStatement>> analysisBlockList = Arrays.asList(
            PsiForStatement.class,
            PsiForeachStatement.class,
            PsiIfStatement.class,
            PsiWhileStatement.class,
            PsiSwitchStatement.class,
            PsiDoWhileStatement.class,
            PsiExpressionStatement.class
    );

}
