/*
 * Turns a Java method, block, loop, lambda or anonymous class from the IntelliJ PSI tree into a
 * tree of scope nodes. Each node holds the variables declared directly in it, a text range and its
 * nested nodes. Each constructor gathers its own variables and then mostly calls
 * findBlockStatement. That method walks the block's direct statements and constructs a child node
 * for each nested block, passed lambda or anonymous class it recognises, so the whole tree is
 * built recursively during construction. One AtomicInteger is threaded through every constructor
 * and counts the calls of findBlockStatement. Once the tree exists, toTypeDefinition,
 * toTypeDefinitionLambda and toScope walk it in the same pre-order and number the nodes with one
 * shared counter j.
 */
package com.fenbelor.aixcoder.module.analysis;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiResourceVariable;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiSynchronizedStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.impl.source.tree.java.PsiResourceListImpl;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BlockStatement implements Serializable {

    /**
     * Child scopes, in the order findBlockStatement meets them. The list is created empty so the
     * walks below can iterate it even for nodes that no constructor fills.
     */
    List<BlockStatement> blockStatements = new ArrayList<>(0);
    /**
     * Variables from this scope's own declarations, parameters or loop header. It stays null after
     * the no-argument constructor, and after the while and do-while constructors when the body is
     * not a braced block, which is why toTypeDefinition checks it for null.
     */
    List<FieldEntity> variables;
    ClassEntity classEntity;
    /**
     * Range that toScope tests and that toTypeDefinition records. The first assignment wins,
     * because later code sets it only while it is still null; it stays null for anonymous-class
     * nodes.
     */
    TextRange textRange;
    /**
     * True only for nodes built from a lambda; toTypeDefinitionLambda emits an entry just for
     * these.
     */
    boolean isLambda;
    /**
     * Canonical text of the last typed return value in a block-bodied lambda. It stays null for
     * expression lambdas, or when no return value has a type.
     */
    String lambdaReturnType;
    /**
     * Covers the whole lambda including its parameters, while the textRange of a block-bodied
     * lambda is narrowed to the body by findBlockStatement.
     */
    TextRange lambdaTextRange;
    static final List<Class<? extends PsiStatement>> analysisBlockList =
            Arrays.asList(
                    PsiForStatement.class,
                    PsiForeachStatement.class,
                    PsiIfStatement.class,
                    PsiWhileStatement.class,
                    PsiTryStatement.class,
                    PsiDoWhileStatement.class);

    /**
     * Leaves variables, textRange and the lambda fields unset; only blockStatements starts
     * non-null.
     */
    public BlockStatement() {

    }

    public BlockStatement(PsiCodeBlock psiCodeBlock, AtomicInteger count) {
        // getChildrenOfAnyType returns direct children only, so declarations in inner blocks are
        // left to the child nodes that findBlockStatement builds.
        this.variables = PsiTreeUtil.getChildrenOfAnyType(psiCodeBlock, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList());
        findBlockStatement(psiCodeBlock, count);
    }

    /**
     * Used for catch blocks. The catch parameter goes ahead of the block's own declarations, and
     * the caller passes an empty array when the section has no parameter.
     */
    public BlockStatement(PsiCodeBlock psiCodeBlock,PsiParameter[] psiParameter, AtomicInteger count) {
        this.variables = new ArrayList<>();
        for (PsiParameter parameter : psiParameter) {
            variables.add(new FieldEntity(parameter));
        }
        this.variables.addAll(PsiTreeUtil.getChildrenOfAnyType(psiCodeBlock, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList()));
        findBlockStatement(psiCodeBlock, count);
    }

    /**
     * Used for try blocks. Only resource variables declared in a resource list are taken, so a
     * resource written as a plain expression adds no variable.
     */
    public BlockStatement(PsiCodeBlock psiCodeBlock, AtomicInteger count, List<PsiResourceListImpl> psiResourceListElement) {
        this.variables = new ArrayList<>();
        for (PsiResourceListImpl resourceListElement : psiResourceListElement) {
            PsiElement[] children = resourceListElement.getChildren();
            for (PsiElement child : children) {
                if (child instanceof PsiResourceVariable){
                    variables.add(new FieldEntity((PsiResourceVariable)child));
                }
            }

        }
        this.variables.addAll(PsiTreeUtil.getChildrenOfAnyType(psiCodeBlock, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList()));
        findBlockStatement(psiCodeBlock, count);
    }

    /**
     * Every case group shares the one switch body block, so declarations from all cases land in
     * this single node.
     */
    public BlockStatement(PsiSwitchStatement psiSwitchStatement, AtomicInteger count) {
        PsiCodeBlock body = psiSwitchStatement.getBody();
        this.variables = PsiTreeUtil.getChildrenOfAnyType(body, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList());
        findBlockStatement(body, count);
    }

    public BlockStatement(PsiSynchronizedStatement psiSynchronizedStatement,AtomicInteger count) {
        PsiCodeBlock psiSynchronizedStatementBody = psiSynchronizedStatement.getBody();
        this.variables = PsiTreeUtil.getChildrenOfAnyType(psiSynchronizedStatementBody, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList());
        findBlockStatement(psiSynchronizedStatementBody, count);
    }

    /**
     * Only the body's declarations are taken, and the method's parameters are not added here,
     * unlike in the catch constructor. findBlockStatement only counts a null body and returns.
     */
    public BlockStatement(PsiMethod psiMethod, AtomicInteger count) {
        PsiCodeBlock psiMethodBody = psiMethod.getBody();
        this.variables = PsiTreeUtil.getChildrenOfAnyType(psiMethodBody, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList());
        findBlockStatement(psiMethodBody, count);
    }

    /**
     * Fields of the anonymous class become this node's variables and each of its methods becomes a
     * child node. findBlockStatement is not called, so textRange stays null and toScope treats
     * this node as containing any offset.
     */
    public BlockStatement(PsiAnonymousClass psiAnonymousClass, AtomicInteger count) {
        this.variables = PsiTreeUtil.getChildrenOfAnyType(psiAnonymousClass, PsiField.class).stream().map(FieldEntity::new).collect(Collectors.toList());
        this.blockStatements.addAll(PsiTreeUtil.getChildrenOfAnyType(psiAnonymousClass, PsiMethod.class).stream().map(it -> new BlockStatement(it, count)).collect(Collectors.toList()));
        this.classEntity = new ClassEntity(psiAnonymousClass,new HashMap<>(),count);
    }

    /**
     * Parameters come first. For a block body, each return value with a type overwrites
     * lambdaReturnType, so the last one wins: returns of a String and then an Integer leave
     * "java.lang.Integer".
     */
    public BlockStatement(PsiLambdaExpression psiLambdaExpression, AtomicInteger count) {
        this.variables = new ArrayList<>();
        this.isLambda = true;
        this.lambdaTextRange = psiLambdaExpression.getTextRange();
        PsiElement[] children = psiLambdaExpression.getChildren();
        for (PsiElement child : children) {
            if (child instanceof PsiParameterList){
                PsiParameterList psiParameterList = (PsiParameterList) child;
                for (PsiParameter parameter : psiParameterList.getParameters()) {
                    variables.add(new FieldEntity(parameter));
                }
            }else if (child instanceof PsiCodeBlock){
                PsiReturnStatement[] psiReturnStatements = PsiUtil.findReturnStatements((PsiCodeBlock)child);
                for (PsiReturnStatement psiReturnStatement : psiReturnStatements) {
                    PsiExpression returnValue = psiReturnStatement.getReturnValue();
                    if (returnValue == null){
                        continue;
                    }
                    PsiType type = returnValue.getType();
                    if (type != null){
                        this.lambdaReturnType = type.getCanonicalText();
                        if (type instanceof PsiClassReferenceType){
                            // When AiXPsiUtils.findPackageName yields a package for the reference
                            // type, the text is rebuilt with AiXPsiUtils.typeText; otherwise the
                            // canonical text is kept.
                            String packageName = AiXPsiUtils.findPackageName((PsiClassReferenceType)type);
                            if (packageName != null){
                                this.lambdaReturnType = AiXPsiUtils.typeText(packageName,lambdaReturnType);

                            }
                        }
                    }
                }
                this.variables.addAll(PsiTreeUtil.getChildrenOfAnyType(child, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList()));
                // Sets textRange to the body block's range, since it is still null at this point.
                findBlockStatement((PsiCodeBlock)child,count);
            }
        }
        // Reached with textRange still null only for an expression lambda, which has no code block
        // child, so the whole lambda range is used.
        if (this.textRange == null){
            this.textRange = this.lambdaTextRange;
        }
    }

    public BlockStatement(PsiForStatement psiForStatement, AtomicInteger count) {
        this.variables = new ArrayList<>();
        // Header declarations are direct children of the for statement, and every local variable
        // in them is added: "for (int i = 0, n = 3; ...)" adds both i and n.
        List<PsiDeclarationStatement> childrenOfAnyType = PsiTreeUtil.getChildrenOfAnyType(psiForStatement, PsiDeclarationStatement.class);
        for (PsiDeclarationStatement psiDeclarationStatement : childrenOfAnyType) {
            List<PsiLocalVariable> psiLocalVariables = PsiTreeUtil.getChildrenOfAnyType(psiDeclarationStatement, PsiLocalVariable.class);
            variables.addAll(psiLocalVariables.stream().map(FieldEntity::new).collect(Collectors.toList()));
        }
        // The node's range is the whole for statement, header included, so header variables
        // count as in scope across the loop, also when the body has no braces.
        this.textRange = psiForStatement.getTextRange();
        // Only a braced body is a PsiBlockStatement, so an unbraced body adds no variables or
        // child nodes. findBlockStatement keeps the header-wide range set above.
        for (PsiBlockStatement psiBlockStatement : PsiTreeUtil.getChildrenOfAnyType(psiForStatement, PsiBlockStatement.class)) {
            PsiCodeBlock codeBlock = psiBlockStatement.getCodeBlock();
            variables.addAll(PsiTreeUtil.getChildrenOfAnyType(codeBlock, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList()));
            findBlockStatement(codeBlock, count);
        }
    }

    public BlockStatement(PsiForeachStatement psiForeachStatement, AtomicInteger count) {
        // The loop variable is a direct PsiParameter child of the foreach statement.
        this.variables = PsiTreeUtil.getChildrenOfAnyType(psiForeachStatement, PsiParameter.class).stream().map(FieldEntity::new).collect(Collectors.toList());
        for (PsiBlockStatement psiBlockStatement : PsiTreeUtil.getChildrenOfAnyType(psiForeachStatement, PsiBlockStatement.class)) {
            PsiCodeBlock codeBlock = psiBlockStatement.getCodeBlock();
            variables.addAll(PsiTreeUtil.getChildrenOfAnyType(codeBlock, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList()));
            findBlockStatement(codeBlock, count);
        }
        // findBlockStatement has already set the range to a braced body. The whole statement's
        // range is used only when the body has no braces, so with braces the loop variable is
        // scoped to the body alone.
        if (this.textRange == null){
            this.textRange = psiForeachStatement.getTextRange();
        }
    }

    public BlockStatement(PsiWhileStatement psiWhileStatement, AtomicInteger count) {
        // variables is assigned inside the loop, so it stays null when the body is not a braced
        // block. The loop condition is not searched.
        for (PsiBlockStatement psiBlockStatement : PsiTreeUtil.getChildrenOfAnyType(psiWhileStatement, PsiBlockStatement.class)) {
            PsiCodeBlock codeBlock = psiBlockStatement.getCodeBlock();
            this.variables = PsiTreeUtil.getChildrenOfAnyType(codeBlock, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList());
            findBlockStatement(codeBlock, count);
        }
    }

    public BlockStatement(PsiDoWhileStatement psiDoWhileStatement, AtomicInteger count) {
        // As with while, variables is set only from a braced body.
        for (PsiBlockStatement psiBlockStatement : PsiTreeUtil.getChildrenOfAnyType(psiDoWhileStatement, PsiBlockStatement.class)) {
            PsiCodeBlock codeBlock = psiBlockStatement.getCodeBlock();
            this.variables = PsiTreeUtil.getChildrenOfAnyType(codeBlock, PsiDeclarationStatement.class).stream().map(FieldEntity::new).collect(Collectors.toList());
            findBlockStatement(codeBlock, count);
        }
    }

    /**
     * 收集代码块中嵌套的代码块、lambda 和匿名类
     *
     * @param psiCodeBlock 要分析的代码块，可以为 null
     * @param count 已访问代码块的计数
     */
    private void findBlockStatement(PsiCodeBlock psiCodeBlock , AtomicInteger count) {
        // Counted before the null check, so a missing body still increments count.
        count.addAndGet(1);
        if (psiCodeBlock == null) {
            return;
        }
        // A range already set by a constructor, such as the whole for statement, is kept.
        if (this.textRange == null){
            this.textRange = psiCodeBlock.getTextRange();
        }

        // Only the block's direct statements are examined, and statement kinds not matched below
        // add no child node.
        List<PsiStatement> stList = PsiTreeUtil.getChildrenOfAnyType(psiCodeBlock, PsiStatement.class);
        for (PsiStatement psiStatement : stList) {
            if (psiStatement instanceof PsiTryStatement) {
                PsiTryStatement e = (PsiTryStatement) psiStatement;
                // A try yields sibling nodes under this node: the try block with its resource
                // variables, one node per catch section with its parameter, and the finally block
                // if present.
                blockStatements.add(new BlockStatement(e.getTryBlock(),count,PsiTreeUtil.getChildrenOfAnyType(e, PsiResourceListImpl.class)));
                blockStatements.addAll(Stream.of(e.getCatchSections()).map(catchSection -> new BlockStatement(catchSection.getCatchBlock(), catchSection.getParameter() == null ? new PsiParameter[0] : new PsiParameter[]{catchSection.getParameter()},count)).collect(Collectors.toList()));
                PsiCodeBlock finallyBlock = e.getFinallyBlock();
                if (finallyBlock != null) {
                    blockStatements.add(new BlockStatement(e.getFinallyBlock(), count));
                }
            }else if (psiStatement instanceof PsiForStatement){
                blockStatements.add(new BlockStatement((PsiForStatement)psiStatement,count));
            }else if (psiStatement instanceof PsiForeachStatement){
                blockStatements.add(new BlockStatement((PsiForeachStatement)psiStatement,count));
            }else if (psiStatement instanceof PsiIfStatement){
                // The then and else branches, and those of each else-if in the chain, become sibling
                // nodes. The if node itself adds no node, and a branch without braces is skipped.
                for (PsiStatement branch = psiStatement; branch instanceof PsiIfStatement; branch = ((PsiIfStatement) branch).getElseBranch()) {
                    // Gives the braced then and else blocks of this if. An else-if is a
                    // PsiIfStatement rather than a block statement, so the next pass of the loop
                    // picks it up instead.
                    List<PsiBlockStatement> psiBlockStatements = PsiTreeUtil.getChildrenOfAnyType(branch, PsiBlockStatement.class);
                    for (PsiBlockStatement psiBlockStatement : psiBlockStatements) {
                        PsiCodeBlock codeBlock = psiBlockStatement.getCodeBlock();
                        blockStatements.add(new BlockStatement(codeBlock,count));
                    }
                }
            }else if (psiStatement instanceof PsiWhileStatement){
                blockStatements.add(new BlockStatement((PsiWhileStatement)psiStatement,count));
            }else if (psiStatement instanceof PsiDoWhileStatement){
                blockStatements.add(new BlockStatement((PsiDoWhileStatement)psiStatement,count));
            }else if (psiStatement instanceof PsiExpressionStatement){
                // Finds lambdas passed straight to the call, and to a call used as that call's
                // qualifier. In "a(x -> 1).b(y -> 2)" both lambdas become nodes, but in "a(x ->
                // 1).b().c()" the lambda is two qualifiers deep and is not found.
                PsiElement[] statementChildren = psiStatement.getChildren();
                for (PsiElement psiElement : statementChildren) {
                    if (psiElement instanceof PsiMethodCallExpression){
                        PsiElement[] expressionChildren = psiElement.getChildren();
                        for (PsiElement child : expressionChildren) {
                            if (child instanceof PsiExpressionList) {
                                PsiExpressionList expressionList = (PsiExpressionList) child;
                                for (PsiExpression expression : expressionList.getExpressions()) {
                                    if (expression instanceof PsiLambdaExpression){
                                        blockStatements.add(new BlockStatement((PsiLambdaExpression)expression,count));
                                    }
                                }
                            }else if (child instanceof PsiReferenceExpression){
                                PsiReferenceExpression referenceExpression = (PsiReferenceExpression) child;
                                PsiElement[] referenceExpressionChildren = referenceExpression.getChildren();
                                for (PsiElement referenceExpressionChild : referenceExpressionChildren) {
                                    if (referenceExpressionChild instanceof PsiMethodCallExpression){
                                        PsiMethodCallExpression methodCallExpressionChild = (PsiMethodCallExpression) referenceExpressionChild;
                                        for (PsiElement methodCallExpressionChildChild : methodCallExpressionChild.getChildren()) {
                                            if (methodCallExpressionChildChild instanceof PsiExpressionList){
                                                for (PsiElement methodCallExpressionChildChildChild : methodCallExpressionChildChild.getChildren()) {
                                                    if (methodCallExpressionChildChildChild instanceof PsiLambdaExpression){
                                                        blockStatements.add(new BlockStatement((PsiLambdaExpression)methodCallExpressionChildChildChild,count));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }else if (psiElement instanceof PsiNewExpression){
                        // An anonymous class created by a "new Runnable() {...};" statement gets
                        // its own node.
                        PsiNewExpression newExpression = (PsiNewExpression) psiElement;
                        for (PsiElement child : newExpression.getChildren()) {
                            if (child instanceof PsiAnonymousClass){
                                blockStatements.add(new BlockStatement((PsiAnonymousClass) child,count));
                            }
                        }
                    }else if (psiElement instanceof PsiReferenceExpression){
                        // The same one-level qualifier search, for a statement whose expression is
                        // a reference expression.
                        PsiReferenceExpression referenceExpression = (PsiReferenceExpression) psiElement;
                        for (PsiElement referenceExpressionChild : referenceExpression.getChildren()) {
                            if (referenceExpressionChild instanceof PsiMethodCallExpression){
                                for (PsiElement methodCallExpressionChild : referenceExpressionChild.getChildren()) {
                                    if (methodCallExpressionChild instanceof PsiExpressionList){
                                        for (PsiElement methodCallExpressionChildChild : methodCallExpressionChild.getChildren()) {
                                            if (methodCallExpressionChildChild instanceof PsiLambdaExpression){
                                                blockStatements.add(new BlockStatement((PsiLambdaExpression) methodCallExpressionChildChild, count));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }else if (psiStatement instanceof PsiDeclarationStatement){
                // Only an anonymous class that is directly a local variable's initializer becomes
                // a node here, as in "Runnable r = new Runnable() {...};". A lambda initializer
                // does not.
                PsiElement[] declarationStatementChildrens = psiStatement.getChildren();
                for (PsiElement declarationStatementChildren : declarationStatementChildrens) {
                    if (declarationStatementChildren instanceof PsiLocalVariable){
                        for (PsiElement localVariableChild : declarationStatementChildren.getChildren()) {
                            if (localVariableChild instanceof PsiNewExpression){
                                for (PsiElement newExpressionChild : localVariableChild.getChildren()) {
                                    if (newExpressionChild instanceof PsiAnonymousClass){
                                        blockStatements.add(new BlockStatement((PsiAnonymousClass) newExpressionChild, count));
                                    }
                                }
                            }
                        }
                    }
                }
            }else if (psiStatement instanceof PsiSynchronizedStatement){
                PsiSynchronizedStatement synchronizedStatement = (PsiSynchronizedStatement) psiStatement;
                blockStatements.add(new BlockStatement(synchronizedStatement,count));
            }else if (psiStatement instanceof PsiSwitchStatement){
                PsiSwitchStatement switchStatement = (PsiSwitchStatement)psiStatement;
                blockStatements.add(new BlockStatement(switchStatement, count));
            }else if (psiStatement instanceof PsiReturnStatement){
                // Lambdas passed directly to the returned call become nodes, as in "return s.map(x
                // -> x);".
                PsiElement[] statementChildrens = psiStatement.getChildren();
                for (PsiElement statementChildren : statementChildrens) {
                    if (statementChildren instanceof PsiMethodCallExpression){
                        PsiElement[] callExpressionChildrens = statementChildren.getChildren();
                        for (PsiElement callExpressionChildren : callExpressionChildrens) {
                            if (callExpressionChildren instanceof PsiExpressionList){
                                for (PsiElement expressionListChild : callExpressionChildren.getChildren()) {
                                    if (expressionListChild instanceof PsiLambdaExpression){
                                        blockStatements.add(new BlockStatement((PsiLambdaExpression) expressionListChild, count));
                                    }
                                }
                            }
                        }
                    }
                }
            }else if (psiStatement instanceof PsiMethodCallExpression){
                PsiElement[] callExpressionChildrens = psiStatement.getChildren();
                for (PsiElement callExpressionChildren : callExpressionChildrens) {
                    if (callExpressionChildren instanceof PsiExpressionList){
                        PsiElement[] expressionListChildren = callExpressionChildren.getChildren();
                        for (PsiElement expressionListChild : expressionListChildren) {
                            if (expressionListChild instanceof PsiLambdaExpression){
                                blockStatements.add(new BlockStatement((PsiLambdaExpression) expressionListChild, count));
                            }
                        }
                    }
                }
            }

        }
    }

    public List<BlockStatement> getBlockStatements() {
        return blockStatements;
    }

    public void setBlockStatements(List<BlockStatement> blockStatements) {
        this.blockStatements = blockStatements;
    }

    public List<FieldEntity> getVariables() {
        return variables;
    }

    public void setVariables(List<FieldEntity> variables) {
        this.variables = variables;
    }

    /**
     * Returns one JSON type definition per variable of this node and its subtree, in pre-order.
     * textRanges must be mutable, because each child's range is appended before recursing and is
     * never removed, so later siblings still see earlier siblings' ranges. pos is a local copy
     * that grows by one segment per child, so a second child's pos also carries the first child's
     * segment.
     */
    public List<JSONObject> toTypeDefinition(String joinStr, String pos, AtomicInteger j, List<TextRange> textRanges){
        List<JSONObject> typeDefinitions = new ArrayList<>();
        if (variables != null){
            for (FieldEntity variable : variables) {
                // Collects "@n/" for each 1-based index n whose range in textRanges ends after the
                // variable ends. A null range, or a variable without a range, matches every index.
                StringBuilder sb = new StringBuilder("/");
                for (int i = 0; i < textRanges.size(); i++) {
                    TextRange textRange = textRanges.get(i);
                    if (textRange != null && variable.getTextRange() != null){
                        if (variable.getTextRange().getEndOffset() < textRange.getEndOffset()){
                            sb.append("@").append(i + 1).append("/");
                        }
                    }else {
                        sb.append("@").append(i + 1).append("/");
                    }

                }
                // Drops the trailing slash. With ranges ending at 100 and 50, a variable ending at
                // 60 gives "/@1/" and then "/@1"; with no match, the lone "/" becomes an empty
                // string.
                sb.deleteCharAt(sb.length() - 1);
                String s = sb.toString();
                typeDefinitions.add(variable.toJsonTypeDefinition(joinStr, s));
            }
        }
        // The child's range is appended before recursing, so its own variables are marked against
        // it as the last index.
        for(BlockStatement blockStatement : blockStatements) {
            textRanges.add(blockStatement.textRange);
            // With j at 3, pos "x" becomes "x3/@" and j becomes 4 before the first child is
            // visited.
            pos += j + "/@";
            j.addAndGet(1);
            typeDefinitions.addAll(blockStatement.toTypeDefinition(joinStr ,pos, j, textRanges));
        }

        return typeDefinitions;
    }

    /**
     * Emits one JSON entry per lambda node in this subtree, named joinStr plus pos plus the node's
     * number. j and pos advance exactly as in toTypeDefinition, so non-lambda nodes still use up
     * numbers.
     */
    public List<JSONObject> toTypeDefinitionLambda(String joinStr, String pos, AtomicInteger j){
        List<JSONObject> typeDefinitions = new ArrayList<>();
        if (isLambda) {
            JSONObject jsonObject = new JSONObject()
                    .fluentPut("name", joinStr + pos + j.get())
                    .fluentPut("returnType",this.lambdaReturnType)
                    .fluentPut("lambdaTextRange",this.lambdaTextRange);
            typeDefinitions.add(jsonObject);
        }
        for(BlockStatement blockStatement : blockStatements) {
            pos += j + "/@";
            j.addAndGet(1);
            typeDefinitions.addAll(blockStatement.toTypeDefinitionLambda(joinStr ,pos, j));
        }
        return typeDefinitions;
    }



    public void toScope(StringBuilder joinStr,String pos,AtomicInteger j,int offset) {
        if (textRange == null){
            joinStr.append(pos).append(j.get());
        }else if (textRange.contains(offset)){
            joinStr.append(pos).append(j.get());
        }
        for (BlockStatement blockStatement : blockStatements) {
            j.addAndGet(1);
            blockStatement.toScope(joinStr,pos,j,offset);
        }
    }

    public ClassEntity getClassEntity() {
        return classEntity;
    }

    public void setClassEntity(ClassEntity classEntity) {
        this.classEntity = classEntity;
    }

    public TextRange getTextRange() {
        return textRange;
    }

    public void setTextRange(TextRange textRange) {
        this.textRange = textRange;
    }
}
