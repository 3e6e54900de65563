/*
 * Captures a variable-like PSI element (a field, parameter, local variable, resource variable, or
 * the first variable of a declaration statement) as a plain, serializable record. The record holds
 * the name, type text, modifier text, package name, enum-constant flag and source range. Each
 * constructor copies these values once from the PSI tree. The type text starts as the element's
 * canonical text and, in most cases, is then passed with the package name to AiXPsiUtils.typeText.
 * toJson and toJsonTypeDefinition later build fastjson objects from the stored values alone.
 */
package com.fenbelor.aixcoder.module.analysis;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiResourceVariable;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.impl.source.tree.java.PsiLocalVariableImpl;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.Serializable;
import java.util.Objects;

public class FieldEntity implements Serializable {

    /**
     * 字段名
     */
    private String name;
    /**
     * 字段类型名
     */
    private String type;
    /**
     * 字段访问修饰符文本
     */
    private String modifierListText;
    /**
     * 字段类型包名
     */
    private String packageName;

    /**
     * 枚举字段
     */
    private boolean isEnumConstant;

    /**
     * 文本范围
     */
    private TextRange textRange;

    /**
     * Leaves every reference field null and isEnumConstant false; setters can fill all of them
     * except textRange, which has no setter.
     */
    public FieldEntity() {
    }

    public FieldEntity(PsiLocalVariable psiParameter) {
        this.textRange = psiParameter.getTextRange();
        this.name = psiParameter.getName();
        this.type = psiParameter.getType().getCanonicalText();
        // Objects.requireNonNull makes the constructor throw NullPointerException when the element
        // has no modifier list, instead of storing null; the parameter and field constructors
        // below do the same.
        this.modifierListText = Objects.requireNonNull(psiParameter.getModifierList()).getText();
        if (psiParameter instanceof PsiEnumConstant) {
            this.isEnumConstant = true;
        }
        // 获取字段全限定名
        if(psiParameter.getType() instanceof PsiClassReferenceType) {
            // Only class-reference types are looked up, so primitives and arrays keep their
            // canonical text and a null packageName; when findPackageName returns null the type
            // text is also left as it was.
            this.packageName = AiXPsiUtils.findPackageName((PsiClassReferenceType) psiParameter.getType());
            if(this.packageName != null) {
                this.type = AiXPsiUtils.typeText(this.packageName, this.type);
            }
        }

    }

    public FieldEntity(PsiParameter psiParameter) {

        this.textRange = psiParameter.getTextRange();
        this.name = psiParameter.getName();
        this.type = psiParameter.getType().getCanonicalText();
        this.modifierListText = Objects.requireNonNull(psiParameter.getModifierList()).getText();
        if (psiParameter instanceof PsiEnumConstant) {
            this.isEnumConstant = true;
        }
        // 获取字段全限定名
        if(psiParameter.getType() instanceof PsiClassReferenceType) {
            this.packageName = AiXPsiUtils.findPackageName((PsiClassReferenceType) psiParameter.getType());
            if(this.packageName != null) {
                this.type = AiXPsiUtils.typeText(this.packageName, this.type);
            }
        }

    }


    /**
     * Enum constants are PsiField elements, so in this constructor the PsiEnumConstant check can
     * actually set isEnumConstant.
     */
    public FieldEntity(PsiField psiField) {
        this.textRange = psiField.getTextRange();
        this.name = psiField.getName();
        this.type = psiField.getType().getCanonicalText();
        this.modifierListText = Objects.requireNonNull(psiField.getModifierList()).getText();
        if(psiField instanceof PsiEnumConstant) {
            this.isEnumConstant = true;
        }
        // 获取字段全限定名
        if(psiField.getType() instanceof PsiClassReferenceType) {
            this.packageName = AiXPsiUtils.findPackageName((PsiClassReferenceType) psiField.getType());
            if(this.packageName != null) {
                this.type = AiXPsiUtils.typeText(this.packageName, this.type);
            }
        }
    }

    public FieldEntity(PsiDeclarationStatement psiDeclarationStatement){
        // The range spans the whole declaration statement, initializer included, not just the
        // variable; modifierListText stays null and isEnumConstant false for entities built here.
        this.textRange = psiDeclarationStatement.getTextRange();
        // getChildOfType returns only the first matching direct child, so "int a = 1, b = 2;"
        // yields an entity named a and nothing for b; with no such child, name and type both stay
        // null.
        PsiNamedElement psiNamedElement = PsiTreeUtil.getChildOfType(psiDeclarationStatement, PsiNamedElement.class);
        if(psiNamedElement != null){
            this.name = psiNamedElement.getName();
            // 获取字段全限定名
            if(psiNamedElement instanceof PsiLocalVariableImpl) {
                PsiLocalVariableImpl psiLocalVariable = (PsiLocalVariableImpl) psiNamedElement;
                if(psiLocalVariable.getType() instanceof PsiClassReferenceType) {
                    packageName = AiXPsiUtils.findPackageName((PsiClassReferenceType) psiLocalVariable.getType());
                }
                this.type = psiLocalVariable.getType().getCanonicalText();
                // Unlike the first three constructors, typeText is called here even when
                // packageName is null, for example for a primitive such as int.
                this.type = AiXPsiUtils.typeText(packageName, this.type);
            }
        }

    }

    public FieldEntity(PsiResourceVariable psiResourceVariable) {
        // No modifier text is read for a resource variable, so toJson reports visibility "default"
        // and static false; typeText is again called even when packageName is null.
        this.textRange = psiResourceVariable.getTextRange();
        this.name = psiResourceVariable.getName();
        this.type = psiResourceVariable.getType().getCanonicalText();
        // 获取字段全限定名
        if(psiResourceVariable.getType() instanceof PsiClassReferenceType) {
            this.packageName = AiXPsiUtils.findPackageName((PsiClassReferenceType) psiResourceVariable.getType());
        }
        this.type = AiXPsiUtils.typeText(packageName, this.type);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModifierListText() {
        return modifierListText;
    }

    public void setModifierListText(String modifierListText) {
        this.modifierListText = modifierListText;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        String visibility = "default";
        // Visibility is the first word of the modifier text when that text starts with "p":
        // "private static final" gives "private" and a lone "public" gives "public". Text such as
        // "static", an empty string, or text opening with an annotation like "@Inject private"
        // falls back to "default".
        if(this.modifierListText != null && this.modifierListText.startsWith("p")){
            visibility = this.modifierListText.substring(0, !this.modifierListText.contains(" ") ? this.modifierListText.length() : this.modifierListText.indexOf(" "));
        }
        result.put("visibility", visibility);
        // This is a substring test, so "static" anywhere in the modifier text, including inside an
        // annotation, sets the flag.
        result.put("static", this.modifierListText != null && this.modifierListText.contains("static"));
        // Always true, whichever constructor built the entity.
        result.put("isField", true);
        result.put("isEnumConstant", this.isEnumConstant);
        result.put("name", this.name);
        result.put("type", this.type);
        return result;
    }

    public JSONObject toJsonTypeDefinition(String joinStr, String pos) {
        JSONObject parameter = new JSONObject();
        // This is plain concatenation with no separator between joinStr and pos: joinStr "a.B",
        // pos "#run" and name "x" give "a.B#run/x".
        String fqName = new StringBuilder(joinStr).append(pos).append("/").append(this.name).toString();
        parameter.put("fqName", fqName);
        parameter.put("data_type", this.type);
        // Null for an entity made with the no-argument constructor, since nothing else assigns
        // textRange.
        parameter.put("textRange", this.textRange);
        return parameter;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public boolean isEnumConstant() {
        return isEnumConstant;
    }

    public void setEnumConstant(boolean enumConstant) {
        isEnumConstant = enumConstant;
    }

    public TextRange getTextRange() {
        return textRange;
    }

}
