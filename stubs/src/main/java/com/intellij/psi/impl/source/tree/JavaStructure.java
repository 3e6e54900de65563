// Stand-in for the IntelliJ Platform API: the Java structure of a file's tokens (classes, fields, enum constants,
// methods, their modifier lists, type parameter lists, parameters, bodies and local variable declarations), each an
// element whose children are the tokens and elements it covers; the parsing is JavaParser's. Types name classes as
// the file's scope resolves them (enclosing classes, imports, own package, java.lang).
package com.intellij.psi.impl.source.tree;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Position;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;
import com.github.javaparser.ast.nodeTypes.NodeWithTypeParameters;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.type.Type;
import com.intellij.lang.Language;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiTypeParameterList;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.PsiManagerImpl;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.impl.source.PsiJavaCodeReferenceElementImpl;
import com.intellij.psi.impl.source.tree.java.PsiLocalVariableImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JavaStructure {
    private static final Language JAVA = Language.findLanguageByID("JAVA");
    private static final ParserConfiguration CONFIG = new ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17);
    private static final Pattern NAME = Pattern.compile("(?<![\\w$.])[A-Za-z_$][\\w$]*");

    private final PsiFile file;
    private final String text;
    private final PsiElement[] tokens;
    private final int[] lineStarts;
    private final List<Span> spans = new ArrayList<>();

    private JavaStructure(PsiFile file, String text, PsiElement[] tokens) {
        this.file = file;
        this.text = text;
        this.tokens = tokens;
        this.lineStarts = new int[(int) text.chars().filter(c -> c == '\n').count() + 1];
        for (int i = 0, line = 1; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lineStarts[line++] = i + 1;
            }
        }
    }

    /** The file's children: its tokens, those of each declaration JavaParser finds grouped under the declaration. */
    public static PsiElement[] build(PsiFile file, PsiElement[] tokens) {
        StringBuilder text = new StringBuilder();
        for (PsiElement token : tokens) {
            text.append(token.getText());
        }
        JavaStructure structure = new JavaStructure(file, text.toString(), tokens);
        // Code being typed often lacks closing braces: the IDE still sees its classes, so they are supplied to the parser.
        long unclosed = Arrays.stream(tokens).filter(t -> "{".equals(t.getText())).count() - Arrays.stream(tokens).filter(t -> "}".equals(t.getText())).count();
        try {
            new JavaParser(CONFIG).parse(structure.text + "}".repeat((int) Math.max(0, unclosed))).getResult()
                    .ifPresent(unit -> unit.getTypes().forEach(structure::type));
        } catch (RuntimeException e) {
            // text the parser's tree cannot be laid over: the tokens stay as they are
            structure.spans.clear();
        }
        return structure.group();
    }

    private static final class Span {
        final int start;
        final int end;
        final BiFunction<Integer, String, CompositeElement> element;

        Span(int start, int end, BiFunction<Integer, String, CompositeElement> element) {
            this.start = start;
            this.end = end;
            this.element = element;
        }
    }

    private int offset(Position position) {
        return lineStarts[position.line - 1] + position.column - 1;
    }

    private int begin(Node node) {
        return offset(node.getBegin().orElseThrow());
    }

    private int end(Node node) {
        return offset(node.getEnd().orElseThrow()) + 1;
    }

    private int tokenAt(int offset) {
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].getTextRange().getEndOffset() > offset) {
                return i;
            }
        }
        return tokens.length;
    }

    /** The start of a declaration with the comments on the lines just before it (no blank line between), as the IDE binds them. */
    private int leading(int start) {
        int first = start;
        for (int i = tokenAt(start) - 1; i >= 0; i--) {
            PsiElement token = tokens[i];
            if (token instanceof PsiComment) {
                if (i > 0 && !tokens[i - 1].getText().contains("\n")) {
                    break;
                }
                first = token.getTextRange().getStartOffset();
            } else if (!(token instanceof PsiWhiteSpace) || token.getText().chars().filter(c -> c == '\n').count() > 1) {
                break;
            }
        }
        return first;
    }

    private void add(int start, int end, BiFunction<Integer, String, CompositeElement> element) {
        spans.add(new Span(start, end, element));
    }

    private void type(TypeDeclaration<?> type) {
        if (type.getRange().isEmpty()) {
            return;
        }
        String name = type.getNameAsString();
        String qualifiedName = type.getFullyQualifiedName().orElse(null);
        boolean isInterface = type instanceof AnnotationDeclaration
                || type instanceof ClassOrInterfaceDeclaration && ((ClassOrInterfaceDeclaration) type).isInterface();
        add(leading(begin(type)), end(type), (s, t) -> new PsiClassImpl(name, qualifiedName, isInterface, s, t, file));
        int afterModifiers = modifiers(type, begin(type));
        if (type instanceof NodeWithTypeParameters) {
            typeParameters(((NodeWithTypeParameters<?>) type).getTypeParameters(), afterModifiers);
        }
        if (type instanceof EnumDeclaration) {
            ((EnumDeclaration) type).getEntries().forEach(constant -> {
                int start = begin(constant);
                add(leading(start), end(constant), (s, t) -> new EnumConstant(constant.getNameAsString(), name, start, s, t, file));
                add(start, start, (s, t) -> new ModifierList(s, t, file));
            });
        }
        // Only member types are descended into: local and anonymous classes inside method bodies
        // get no class node here, though IntelliJ gives each one.
        for (BodyDeclaration<?> member : type.getMembers()) {
            if (member.getRange().isEmpty()) {
                continue;
            }
            if (member instanceof TypeDeclaration) {
                type((TypeDeclaration<?>) member);
            } else if (member instanceof FieldDeclaration) {
                field((FieldDeclaration) member);
            } else if (member instanceof CallableDeclaration) {
                method((CallableDeclaration<?>) member);
            }
        }
    }

    /** The modifier list (annotations and modifiers, empty at the declaration's start when it has none); returns its end. */
    private int modifiers(Node declaration, int start) {
        List<Node> parts = new ArrayList<>(((NodeWithModifiers<?>) declaration).getModifiers());
        parts.addAll(((NodeWithAnnotations<?>) declaration).getAnnotations());
        parts.removeIf(part -> part.getRange().isEmpty());
        int from = parts.stream().mapToInt(this::begin).min().orElse(start);
        int to = parts.stream().mapToInt(this::end).max().orElse(start);
        add(from, to, (s, t) -> new ModifierList(s, t, file));
        return to;
    }

    private void typeParameters(NodeList<com.github.javaparser.ast.type.TypeParameter> parameters, int at) {
        int from = parameters.isEmpty() ? at : begin(parameters.get(0));
        int to = parameters.isEmpty() ? at : end(parameters.get(parameters.size() - 1));
        add(from, to, (s, t) -> new TypeParameterList(s, t, file));
        parameters.forEach(p -> add(begin(p), end(p), (s, t) -> new TypeParameter(p.getNameAsString(), s, t, file)));
    }

    private void field(FieldDeclaration declaration) {
        NodeList<VariableDeclarator> variables = declaration.getVariables();
        for (int i = 0; i < variables.size(); i++) {
            VariableDeclarator variable = variables.get(i);
            Type type = variable.getType();
            int start = i == 0 ? leading(begin(declaration)) : begin(variable);
            int end = i == variables.size() - 1 ? end(declaration) : end(variable);
            int typeStart = type.getRange().isPresent() ? begin(type) : begin(variable);
            add(start, end, (s, t) -> new Field(FIELD, variable.getNameAsString(), type.asString(), type.isClassOrInterfaceType(), typeStart, s, t, file));
            if (i == 0) {
                modifiers(declaration, begin(declaration));
            }
        }
    }

    private void method(CallableDeclaration<?> method) {
        boolean constructor = method instanceof ConstructorDeclaration;
        Type returnType = constructor ? null : ((MethodDeclaration) method).getType();
        int typeStart = returnType == null || returnType.getRange().isEmpty() ? begin(method.getName()) : begin(returnType);
        add(leading(begin(method)), end(method), (s, t) -> new Method(method.getNameAsString(), returnType == null ? null : returnType.asString(),
                returnType != null && returnType.isClassOrInterfaceType(), typeStart, s, t, file));
        typeParameters(method.getTypeParameters(), modifiers(method, begin(method)));
        int open = tokenAt(end(method.getName()));
        while (open < tokens.length && !"(".equals(tokens[open].getText())) {
            open++;
        }
        int close = open;
        for (int depth = 0; close < tokens.length; close++) {
            String token = tokens[close].getText();
            depth += "(".equals(token) ? 1 : ")".equals(token) ? -1 : 0;
            if (depth == 0) {
                break;
            }
        }
        if (close < tokens.length) {
            add(tokens[open].getTextRange().getStartOffset(), tokens[close].getTextRange().getEndOffset(), (s, t) -> new ParameterList(s, t, file));
        }
        for (com.github.javaparser.ast.body.Parameter parameter : method.getParameters()) {
            String type = parameter.getType().asString() + (parameter.isVarArgs() ? "..." : "");
            int start = begin(parameter);
            add(start, end(parameter), (s, t) -> new Parameter(parameter.getNameAsString(), type,
                    parameter.getType().isClassOrInterfaceType() && !parameter.isVarArgs(), start, s, t, file));
            modifiers(parameter, start);
        }
        BlockStmt body = constructor ? ((ConstructorDeclaration) method).getBody() : ((MethodDeclaration) method).getBody().orElse(null);
        if (body != null && body.getRange().isPresent()) {
            add(begin(body), end(body), (s, t) -> new CodeBlock(s, t, file));
            // Only declarations standing directly in the body are found; those in nested blocks,
            // loops or lambdas get no node here, unlike IntelliJ.
            for (Statement statement : body.getStatements()) {
                if (statement.getRange().isPresent() && statement instanceof ExpressionStmt
                        && ((ExpressionStmt) statement).getExpression() instanceof VariableDeclarationExpr) {
                    // Only the first variable of a declaration gets a node: for int a, b; IntelliJ
                    // has a local variable for b as well, this code none.
                    VariableDeclarator first = ((VariableDeclarationExpr) ((ExpressionStmt) statement).getExpression()).getVariable(0);
                    add(begin(statement), end(statement), (s, t) -> new DeclarationStatement(s, t, file));
                    Type type = first.getType();
                    add(begin(statement), end(first), (s, t) -> new PsiLocalVariableImpl(first.getNameAsString(), type.asString(),
                            type.isClassOrInterfaceType(), type.getRange().isPresent() ? begin(type) : s, s, t, file));
                }
            }
        }
    }

    /** Puts each token under the innermost element whose range holds it (elements sorted outer first). */
    private PsiElement[] group() {
        spans.sort(Comparator.comparingInt((Span span) -> span.start).thenComparingInt(span -> -span.end));
        List<PsiElement> top = new ArrayList<>();
        Deque<CompositeElement> open = new ArrayDeque<>();
        int next = 0;
        for (int i = 0; i <= tokens.length; i++) {
            int at = i < tokens.length ? tokens[i].getTextRange().getStartOffset() : Integer.MAX_VALUE;
            for (; next < spans.size() && spans.get(next).start <= at; next++) {
                Span span = spans.get(next);
                close(open, span.start);
                CompositeElement element = span.element.apply(span.start, text.substring(span.start, Math.min(span.end, text.length())));
                add(open, top, element);
                open.push(element);
            }
            close(open, at);
            if (i < tokens.length) {
                add(open, top, (TreeElement) tokens[i]);
            }
        }
        return top.toArray(PsiElement.EMPTY_ARRAY);
    }

    private static void close(Deque<CompositeElement> open, int at) {
        while (!open.isEmpty() && open.peek().getStartOffset() + open.peek().getTextLength() <= at) {
            open.pop();
        }
    }

    private static void add(Deque<CompositeElement> open, List<PsiElement> top, TreeElement child) {
        if (open.isEmpty()) {
            child.treeParent = null;
            top.add((PsiElement) child);
        } else {
            open.peek().rawAddChild(child);
        }
    }

    /** The type written at the element, its class names qualified as the element's scope resolves them. */
    private static PsiType typeOf(String written, boolean classType, int start, CompositeElement owner) {
        Matcher names = NAME.matcher(written.replace(", ", ","));
        StringBuilder canonical = new StringBuilder();
        while (names.find()) {
            String qualified = resolve(names.group(), (PsiElement) owner);
            names.appendReplacement(canonical, Matcher.quoteReplacement(qualified == null ? names.group() : qualified));
        }
        String canonicalText = names.appendTail(canonical).toString();
        // Primitive, array and varargs types come back as a bare PsiType holding only the
        // canonical text, not as IntelliJ's PsiPrimitiveType, PsiArrayType or PsiEllipsisType.
        if (!classType) {
            return new PsiType() {
                @Override
                public String getCanonicalText() {
                    return canonicalText;
                }
            };
        }
        PsiJavaCodeReferenceElementImpl reference = new PsiJavaCodeReferenceElementImpl(start, written, owner.getContainingFile(), canonicalText);
        ((TreeElement) reference).treeParent = owner;
        return new PsiClassReferenceType(reference);
    }

    /** The qualified name a simple class name stands for at the element, or null when nothing of that name is in scope. */
    private static String resolve(String name, PsiElement context) {
        // Only enclosing classes and the classes nested directly in them are searched; member
        // classes inherited from supertypes, which IntelliJ also resolves, are not.
        for (PsiClass c = PsiTreeUtil.getParentOfType(context, PsiClass.class); c != null; c = PsiTreeUtil.getParentOfType(c, PsiClass.class)) {
            if (name.equals(c.getName())) {
                return c.getQualifiedName();
            }
            for (PsiClass inner : PsiTreeUtil.<PsiClass>getChildrenOfAnyType(c, PsiClass.class)) {
                if (name.equals(inner.getName())) {
                    return inner.getQualifiedName();
                }
            }
        }
        if (!(context.getContainingFile() instanceof PsiJavaFile)) {
            return null;
        }
        PsiJavaFile file = (PsiJavaFile) context.getContainingFile();
        List<String> packages = new ArrayList<>(List.of(file.getPackageName()));
        for (PsiImportStatement statement : file.getImportList().getImportStatements()) {
            if (statement.getText().replaceAll("\\s", "").matches(".*\\*;?")) {
                packages.add(statement.getQualifiedName());
            } else if (statement.getQualifiedName().endsWith("." + name)) {
                return statement.getQualifiedName();
            }
        }
        packages.add("java.lang");
        Set<String> own = new HashSet<>();
        if (file.getProject() != null) {
            ((PsiManagerImpl) PsiManager.getInstance(file.getProject())).projectClasses().forEach(c -> own.add(c.getQualifiedName()));
        }
        for (String pkg : packages) {
            String qualified = pkg.isEmpty() ? name : pkg + "." + name;
            if (own.contains(qualified)) {
                return qualified;
            }
            // Other classes are looked up with Class.forName on the class path running this code,
            // not on the edited project's libraries as IntelliJ resolves them.
            try {
                Class.forName(qualified, false, JavaStructure.class.getClassLoader());
                return qualified;
            } catch (ClassNotFoundException | LinkageError e) {
                // no such class in that package
            }
        }
        return null;
    }

    /**
     * New element types of this class, where IntelliJ's tree uses the shared constants of
     * JavaElementType and JavaStubElementTypes.
     */
    private static final IElementType FIELD = new IElementType("FIELD", JAVA);
    private static final IElementType ENUM_CONSTANT = new IElementType("ENUM_CONSTANT", JAVA);
    private static final IElementType METHOD = new IElementType("METHOD", JAVA);
    private static final IElementType PARAMETER = new IElementType("PARAMETER", JAVA);
    private static final IElementType PARAMETER_LIST = new IElementType("PARAMETER_LIST", JAVA);
    private static final IElementType TYPE_PARAMETER_LIST = new IElementType("TYPE_PARAMETER_LIST", JAVA);
    private static final IElementType MODIFIER_LIST = new IElementType("MODIFIER_LIST", JAVA);
    private static final IElementType CODE_BLOCK = new IElementType("CODE_BLOCK", JAVA);
    private static final IElementType DECLARATION_STATEMENT = new IElementType("DECLARATION_STATEMENT", JAVA);
    public static final IElementType LOCAL_VARIABLE = new IElementType("LOCAL_VARIABLE", JAVA);

    /** A declaration written with a type. */
    public abstract static class Typed extends CompositePsiElement {
        private final String name;
        private final String type;
        private final boolean classType;
        private final int typeStart;

        protected Typed(IElementType elementType, String name, String type, boolean classType, int typeStart, int start, String text, PsiFile file) {
            super(elementType, start, text, file);
            this.name = name;
            this.type = type;
            this.classType = classType;
            this.typeStart = typeStart;
        }

        public String getName() {
            return name;
        }

        public PsiType getType() {
            return type == null ? null : typeOf(type, classType, typeStart, this);
        }

        public PsiModifierList getModifierList() {
            return PsiTreeUtil.getChildOfType(this, PsiModifierList.class);
        }
    }

    /** A field; one declared after another in the same declaration shares that one's modifiers. */
    private static class Field extends Typed implements PsiField {
        Field(IElementType elementType, String name, String type, boolean classType, int typeStart, int start, String text, PsiFile file) {
            super(elementType, name, type, classType, typeStart, start, text, file);
        }

        @Override
        public PsiModifierList getModifierList() {
            PsiModifierList own = super.getModifierList();
            PsiElement previous = getPrevSibling();
            while (own == null && previous != null && !(previous instanceof PsiField)) {
                previous = previous.getPrevSibling();
            }
            return own != null || previous == null ? own : ((PsiField) previous).getModifierList();
        }
    }

    /** An enum constant, of its enum's type. */
    private static final class EnumConstant extends Field implements PsiEnumConstant {
        EnumConstant(String name, String type, int typeStart, int start, String text, PsiFile file) {
            super(ENUM_CONSTANT, name, type, true, typeStart, start, text, file);
        }
    }

    private static final class Method extends Typed implements PsiMethod {
        Method(String name, String returnType, boolean classType, int typeStart, int start, String text, PsiFile file) {
            super(METHOD, name, returnType, classType, typeStart, start, text, file);
        }

        @Override
        public PsiType getReturnType() {
            return getType();
        }

        @Override
        public PsiCodeBlock getBody() {
            return PsiTreeUtil.getChildOfType(this, PsiCodeBlock.class);
        }

        @Override
        public PsiParameterList getParameterList() {
            return PsiTreeUtil.getChildOfType(this, PsiParameterList.class);
        }

        @Override
        public PsiTypeParameterList getTypeParameterList() {
            return PsiTreeUtil.getChildOfType(this, PsiTypeParameterList.class);
        }
    }

    private static final class Parameter extends Typed implements PsiParameter {
        Parameter(String name, String type, boolean classType, int typeStart, int start, String text, PsiFile file) {
            super(PARAMETER, name, type, classType, typeStart, start, text, file);
        }
    }

    private static final class ParameterList extends CompositePsiElement implements PsiParameterList {
        ParameterList(int start, String text, PsiFile file) {
            super(PARAMETER_LIST, start, text, file);
        }

        @Override
        public PsiParameter[] getParameters() {
            return PsiTreeUtil.<PsiParameter>getChildrenOfAnyType(this, PsiParameter.class).toArray(new PsiParameter[0]);
        }
    }

    private static final class TypeParameterList extends CompositePsiElement implements PsiTypeParameterList {
        TypeParameterList(int start, String text, PsiFile file) {
            super(TYPE_PARAMETER_LIST, start, text, file);
        }

        @Override
        public PsiTypeParameter[] getTypeParameters() {
            return PsiTreeUtil.<PsiTypeParameter>getChildrenOfAnyType(this, PsiTypeParameter.class).toArray(new PsiTypeParameter[0]);
        }
    }

    private static final class TypeParameter extends PsiClassImpl implements PsiTypeParameter {
        TypeParameter(String name, int start, String text, PsiFile file) {
            super(name, null, false, start, text, file);
        }
    }

    private static final class ModifierList extends CompositePsiElement implements PsiModifierList {
        ModifierList(int start, String text, PsiFile file) {
            super(MODIFIER_LIST, start, text, file);
        }
    }

    private static final class CodeBlock extends CompositePsiElement implements PsiCodeBlock {
        CodeBlock(int start, String text, PsiFile file) {
            super(CODE_BLOCK, start, text, file);
        }
    }

    private static final class DeclarationStatement extends CompositePsiElement implements PsiDeclarationStatement {
        DeclarationStatement(int start, String text, PsiFile file) {
            super(DECLARATION_STATEMENT, start, text, file);
        }
    }
}
