package com.fenbelor.aixcoder.module.analysis;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serializable snapshot of one PSI class: its qualified type name (nested classes joined with '$',
 * anonymous ones numbered after their outer class), its fields, its methods with their bodies and
 * its member classes, so it can be sent to the server and searched without the PSI.
 */
public class ClassEntity implements Serializable {

    private String packageName;
    /** qualified type name, e.g. "a.b.Outer$Inner" or "a.b.Outer$3" for an anonymous class */
    private String type;
    private String url;
    private long lastTime;
    private String textAll;
    private TextRange textRange;
    private String modifierListText;
    private boolean isInterface;
    /** true when built as a member class of another entity */
    private boolean inner;
    private final List<FieldEntity> fieldEntities = new ArrayList<>();
    private final List<MethodEntity> methodEntities = new ArrayList<>();
    private final List<ClassEntity> innerClasses = new ArrayList<>();

    public ClassEntity(PsiClass psiClass, Map<String, ClassEntity> classMap) {
        this(psiClass, null, classMap, false);
    }

    /**
     * Every entity built, this one and its member classes, is also put into classMap by type.
     */
    public ClassEntity(PsiClass psiClass, String url, Map<String, ClassEntity> classMap, boolean inner) {
        this.url = url;
        this.inner = inner;
        this.packageName = packageOf(psiClass);
        this.type = typeName(psiClass, packageName);
        this.isInterface = psiClass.isInterface();
        read(psiClass, classMap, new AtomicInteger(1));
    }

    /**
     * An anonymous class is named after its outer class and the block counter at the point it was
     * met, e.g. "a.b.Outer$3".
     */
    public ClassEntity(PsiAnonymousClass psiAnonymousClass, Map<String, ClassEntity> classMap, AtomicInteger count) {
        this.packageName = packageOf(psiAnonymousClass);
        PsiClass outer = PsiTreeUtil.getParentOfType(psiAnonymousClass, PsiClass.class);
        this.type = (outer == null ? packageName : typeName(outer, packageName)) + "$" + count.get();
        read(psiAnonymousClass, classMap, count);
    }

    private void read(PsiClass psiClass, Map<String, ClassEntity> classMap, AtomicInteger count) {
        this.textRange = psiClass.getTextRange();
        this.modifierListText = psiClass.getModifierList() == null ? null : psiClass.getModifierList().getText();
        for (PsiField psiField : PsiTreeUtil.getChildrenOfAnyType(psiClass, PsiField.class)) {
            fieldEntities.add(new FieldEntity(psiField));
        }
        for (PsiMethod psiMethod : PsiTreeUtil.getChildrenOfAnyType(psiClass, PsiMethod.class)) {
            methodEntities.add(new MethodEntity(psiMethod, count));
        }
        for (PsiClass innerClass : PsiTreeUtil.getChildrenOfAnyType(psiClass, PsiClass.class)) {
            innerClasses.add(new ClassEntity(innerClass, url, classMap, true));
        }
        classMap.put(type, this);
    }

    private static String packageOf(PsiElement element) {
        PsiFile file = element.getContainingFile();
        return file instanceof PsiJavaFile ? ((PsiJavaFile) file).getPackageName() : "";
    }

    /**
     * Local and anonymous classes have no qualified name; they are named after the enclosing class.
     */
    private static String typeName(PsiClass psiClass, String packageName) {
        String qualifiedName = psiClass.getQualifiedName();
        if (qualifiedName != null) {
            return packageName.isEmpty() ? qualifiedName.replace('.', '$') : AiXPsiUtils.typeText(packageName, qualifiedName);
        }
        PsiClass outer = PsiTreeUtil.getParentOfType(psiClass, PsiClass.class);
        return (outer == null ? packageName : typeName(outer, packageName)) + "$" + (psiClass.getName() == null ? "" : psiClass.getName());
    }

    /**
     * Anonymous classes found in the method bodies, at any depth of blocks; those nested in an
     * anonymous class are reached through its own entity.
     */
    private List<ClassEntity> anonymousClasses() {
        List<ClassEntity> result = new ArrayList<>();
        for (MethodEntity methodEntity : methodEntities) {
            if (methodEntity.getMethodBodyEntity() != null) {
                collect(methodEntity.getMethodBodyEntity().getBlockStatements(), result);
            }
        }
        return result;
    }

    private static void collect(List<BlockStatement> blockStatements, List<ClassEntity> result) {
        for (BlockStatement blockStatement : blockStatements) {
            if (blockStatement.getClassEntity() != null) {
                result.add(blockStatement.getClassEntity());
            } else {
                collect(blockStatement.getBlockStatements(), result);
            }
        }
    }

    /**
     * Finds, in this class and everything nested in it, the entity for the same source range as
     * the given one (built on its own, e.g. for an anonymous class); null if none.
     */
    public ClassEntity findClass(ClassEntity target) {
        if (target == null || target.textRange == null || textRange == null) {
            return null;
        }
        if (target.textRange.getStartOffset() == textRange.getStartOffset() && target.textRange.getEndOffset() == textRange.getEndOffset()) {
            return this;
        }
        List<ClassEntity> nested = new ArrayList<>(innerClasses);
        nested.addAll(anonymousClasses());
        for (ClassEntity classEntity : nested) {
            ClassEntity found = classEntity.findClass(target);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public JSONObject toJson() {
        List<JSONObject> members = new ArrayList<>();
        fieldEntities.forEach(e -> members.add(e.toJson()));
        methodEntities.forEach(e -> members.add(e.toJson()));
        return new JSONObject()
                .fluentPut("name", type)
                .fluentPut("packageName", packageName)
                .fluentPut("isInterface", isInterface)
                .fluentPut("isInner", inner)
                .fluentPut("static", modifierListText != null && modifierListText.contains("static"))
                .fluentPut("members", members);
    }

    /**
     * This class, then its member classes and anonymous classes, one JSON object each. A type
     * already in repeatClass (shared across one request) is counted there and not sent again.
     */
    public List<JSONObject> toJsonList(Map<String, Integer> repeatClass) {
        List<JSONObject> result = new ArrayList<>();
        if (repeatClass.merge(type, 1, Integer::sum) == 1) {
            result.add(toJson());
        }
        List<ClassEntity> nested = new ArrayList<>(innerClasses);
        nested.addAll(anonymousClasses());
        for (ClassEntity classEntity : nested) {
            result.addAll(classEntity.toJsonList(repeatClass));
        }
        return result;
    }

    public String toFullyQualifiedName() {
        return type;
    }

    /**
     * Outside any method the scope is the class itself.
     */
    public String toScope() {
        return toFullyQualifiedName();
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public String getTextAll() {
        return textAll;
    }

    public void setTextAll(String textAll) {
        this.textAll = textAll;
    }

    public TextRange getTextRange() {
        return textRange;
    }
}
