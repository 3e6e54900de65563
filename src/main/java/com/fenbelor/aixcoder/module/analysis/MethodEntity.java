/*
 * Captures one PSI method's name, parameters, generic type-parameter names, return type, modifier
 * text, text range and body into a serializable value, then renders it into JSON and string
 * identifiers for static analysis. The PSI constructor reads everything once, and every later
 * method works only from the stored fields. The same signature string is built by all
 * toJsonParameterList, toJsonParameterListLambda and toScope overloads: owner name, "/", return
 * type, "!", method name, then "#" plus each parameter type. sign() builds that string without the
 * owner part. Block statements of the body receive this prefix, the "/@" separator and a counter
 * that starts at 1.
 */
package com.fenbelor.aixcoder.module.analysis;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.impl.source.PsiClassReferenceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The no-argument constructor leaves every field null, so parameterList and methodBodyEntity must
 * be set through setters before any toJson, toScope, sign or toJsonParameterList call.
 */
public class MethodEntity implements Serializable {
    private String name;
    private List<Parameter> parameterList;
    private String returnType;
    private MethodBodyEntity methodBodyEntity;
    private String returnPackageName; //返回值包名
    /**
     * Stays null rather than empty when the method declares no type parameters, and toJson then
     * leaves the "genericParameters" key out.
     */
    private List<String> genericParameters; //泛型参数
    private TextRange textRange;
    private String modifierListText;

    public MethodEntity() {
    }

    /**
     * count is not read here; it is only passed on to the MethodBodyEntity constructor.
     */
    public MethodEntity(PsiMethod psiMethod, AtomicInteger count) {
        this.name = psiMethod.getName();
        this.textRange = psiMethod.getTextRange();
        this.parameterList = Arrays.stream(psiMethod.getParameterList()
                .getParameters())
                .map(Parameter::new)
                .collect(Collectors.toList());
        // requireNonNull throws NullPointerException if PSI reports no type-parameter list; for a
        // method declared as <K, V> the list becomes ["K", "V"].
        for(PsiTypeParameter typeParameter:Objects.requireNonNull(psiMethod.getTypeParameterList()).getTypeParameters()){
            if(genericParameters==null){
                genericParameters = new ArrayList<>();
            }
            genericParameters.add(typeParameter.getName());
        }

        // In the IntelliJ PSI getReturnType is null for constructors, which leaves returnType
        // null, and the signature builders then write an empty segment between "/" and "!".
        PsiType psiType = psiMethod.getReturnType();
        if (psiType != null) {
            this.returnType = psiType.getCanonicalText();
        }
        // Only class reference types get a package lookup; when one is found, returnType is
        // replaced by AiXPsiUtils.typeText applied to the package and the canonical text.
        if (psiType instanceof PsiClassReferenceType) {
            returnPackageName = AiXPsiUtils.findPackageName((PsiClassReferenceType) psiType);
            if (returnPackageName != null) {
                returnType = AiXPsiUtils.typeText(returnPackageName, returnType);
            }
        }
        methodBodyEntity = new MethodBodyEntity(psiMethod.getBody(), count);
        // The raw modifier text is kept so that toJson can work out visibility and the static flag
        // from it later.
        modifierListText = psiMethod.getModifierList().getText();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Parameter> getParameterList() {
        return this.parameterList;
    }

    public void setParameterList(List<Parameter> parameterList) {
        this.parameterList = parameterList;
    }

    public String getReturnType() {
        return this.returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public MethodBodyEntity getMethodBodyEntity() {
        return this.methodBodyEntity;
    }

    public void setMethodBodyEntity(MethodBodyEntity methodBodyEntity) {
        this.methodBodyEntity = methodBodyEntity;
    }

    /**
     * Produces the member descriptor: visibility, isField fixed to false, the static flag, the
     * name, the return type under "type", and the parameter types.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        String visibility = "default";
        if (modifierListText != null) {
            // Each line of the modifier text is trimmed, and every line starting with "p"
            // overwrites visibility, so the last matching line wins; "@Override\npublic static"
            // yields "public", and with no such line the value stays "default".
            String[] strings = modifierListText.split("\n");
            for (String string : strings) {
                string = string.trim();
                if (string.startsWith("p")) {
                    // Takes the text up to the first space, or the whole line when it has no
                    // space, so "public static" becomes "public" and "private" stays "private".
                    visibility = string.substring(0, !string.contains(" ") ? string.length() : string.indexOf(" "));
                }
            }
        }
        if(genericParameters!=null){
            result.put("genericParameters",genericParameters);
        }
        result.put("visibility", visibility);
        result.put("isField", false);
        // A substring test on the whole modifier text; "public static" gives true, and null
        // modifier text gives false.
        result.put("static", modifierListText != null && modifierListText.contains("static"));
        result.put("name", name);
        result.put("type", returnType);
        // Only the parameter types are emitted, in declaration order; parameter names are not part
        // of this descriptor.
        result.put("parameters", parameterList.stream().map(Parameter::getType).collect(Collectors.toList()));
        return result;
    }

    /**
     * Output order is one entry per parameter, then one per field entity of the body, then each
     * block statement's definitions. For owner a.B and method int f with a parameter s of type
     * text String, a parameter's fqName is "a.B/int!f#String/s".
     */
    public List<JSONObject> toJsonParameterList(ClassEntity classEntity) {
        StringBuilder joinStr = new StringBuilder(classEntity.toFullyQualifiedName())
                .append("/")
                .append((returnType == null ? "" : returnType))
                .append("!")
                .append(name);

        for (Parameter parameter : parameterList) {
            joinStr.append("#")
                    .append(parameter.getType());
        }
        List<JSONObject> collect = parameterList.stream().map(e -> {
            JSONObject parameterJson = new JSONObject();
            String fqName = joinStr + "/" + e.getName();
            String data_type = e.getType();
            parameterJson.put("fqName", fqName);
            parameterJson.put("data_type", data_type);
            return parameterJson;
        }).collect(Collectors.toList());

        List<FieldEntity> fieldEntities = methodBodyEntity.getFieldEntities();
        for (FieldEntity fieldEntity : fieldEntities) {
            // Field entities get the bare signature as their prefix and an empty suffix, unlike
            // parameters, which append "/" and their name.
            collect.add(fieldEntity.toJsonTypeDefinition(joinStr.toString(), ""));
        }

        List<BlockStatement> blockStatements = methodBodyEntity.getBlockStatements();
        // j is shared with each toTypeDefinition call and raised by one after every block; each
        // block also gets a fresh list seeded with its own text range.
        AtomicInteger j = new AtomicInteger(1);
        for (BlockStatement blockStatement : blockStatements) {
            List<TextRange> textRanges = new ArrayList<>();
            textRanges.add(blockStatement.getTextRange());
            collect.addAll(blockStatement.toTypeDefinition(joinStr.toString(), "/@", j, textRanges));
            j.addAndGet(1);
        }
        return collect;
    }

    /**
     * Lambda variant: the same signature prefix, but no parameter or field entries, only what each
     * block statement reports through toTypeDefinitionLambda, with its own counter starting at 1.
     */
    public List<JSONObject> toJsonParameterListLambda(ClassEntity classEntity) {
        StringBuilder joinStr = new StringBuilder(classEntity.toFullyQualifiedName())
                .append("/")
                .append((returnType == null ? "" : returnType))
                .append("!")
                .append(name);
        for (Parameter parameter : parameterList) {
            joinStr.append("#")
                    .append(parameter.getType());
        }
        List<JSONObject> collect = new ArrayList<>();

        List<BlockStatement> blockStatements = methodBodyEntity.getBlockStatements();
        AtomicInteger lambda_j = new AtomicInteger(1);
        for (BlockStatement blockStatement : blockStatements) {
            collect.addAll(blockStatement.toTypeDefinitionLambda(joinStr.toString(), "/@", lambda_j));
            lambda_j.addAndGet(1);
        }
        return collect;
    }

    /**
     * Same output as the ClassEntity overload, except that the caller's qualifiedName replaces
     * classEntity.toFullyQualifiedName() as the first segment.
     */
    public List<JSONObject> toJsonParameterList(String qualifiedName) {
        StringBuilder joinStr = new StringBuilder(qualifiedName)
                .append("/")
                .append((returnType == null ? "" : returnType))
                .append("!")
                .append(name);

        for (Parameter parameter : parameterList) {
            joinStr.append("#")
                    .append(parameter.getType());
        }

        List<JSONObject> collect = parameterList.stream().map(e -> {
            JSONObject parameterJson = new JSONObject();
            String fqName = joinStr + "/" + e.getName();
            String data_type = e.getType();
            parameterJson.put("fqName", fqName);
            parameterJson.put("data_type", data_type);
            return parameterJson;
        }).collect(Collectors.toList());

        List<FieldEntity> fieldEntities = methodBodyEntity.getFieldEntities();
        for (int i = 0; i < fieldEntities.size(); i++) {
            FieldEntity fieldEntity = fieldEntities.get(i);
            collect.add(fieldEntity.toJsonTypeDefinition(joinStr.toString(), ""));
        }

        List<BlockStatement> blockStatements = methodBodyEntity.getBlockStatements();
        AtomicInteger j = new AtomicInteger(1);
        for (int i = 0; i < blockStatements.size(); i++) {
            BlockStatement blockStatement = blockStatements.get(i);
            List<TextRange> textRanges = new ArrayList<>();
            textRanges.add(blockStatement.getTextRange());
            collect.addAll(blockStatement.toTypeDefinition(joinStr.toString(), "/@", j, textRanges));
            j.addAndGet(1);
        }
        return collect;
    }

    /**
     * Same as the ClassEntity lambda overload, with the caller-supplied qualified name as the
     * first segment.
     */
    public List<JSONObject> toJsonParameterListLambda(String qualifiedName) {
        StringBuilder joinStr = new StringBuilder(qualifiedName)
                .append("/")
                .append((returnType == null ? "" : returnType))
                .append("!")
                .append(name);
        for (Parameter parameter : parameterList) {
            joinStr.append("#")
                    .append(parameter.getType());
        }
        List<JSONObject> collect = new ArrayList<>();

        List<BlockStatement> blockStatements = methodBodyEntity.getBlockStatements();
        AtomicInteger lambda_j = new AtomicInteger(1);
        for (BlockStatement blockStatement : blockStatements) {
            collect.addAll(blockStatement.toTypeDefinitionLambda(joinStr.toString(), "/@", lambda_j));
            lambda_j.addAndGet(1);
        }
        return collect;
    }

    /**
     * Returns the signature as extended by the block statements, which append into the same
     * builder using offset. Any exception is printed and swallowed, so the string holds whatever
     * was appended before the failure.
     */
    public String toScope(ClassEntity classEntity, int offset) {
        StringBuilder joinStr = new StringBuilder(classEntity.toFullyQualifiedName());
        joinStr.append("/");
        if (returnType != null) {
            joinStr.append(returnType);
        }
        joinStr.append("!")
                .append(name);
        for (Parameter parameter : parameterList) {
            joinStr.append("#")
                    .append(parameter.getType());
        }

        List<BlockStatement> blockStatements = methodBodyEntity.getBlockStatements();
        try {
            AtomicInteger j = new AtomicInteger(1);
            for (BlockStatement blockStatement : blockStatements) {
                blockStatement.toScope(joinStr, "/@", j, offset);
                j.addAndGet(1);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return joinStr.toString();
    }

    /**
     * Same as the ClassEntity overload, with a caller-supplied qualified name as the first
     * segment.
     */
    public String toScope(String qualifiedName, int offset) {
        StringBuilder joinStr = new StringBuilder(qualifiedName);
        joinStr.append("/");
        if (returnType != null) {
            joinStr.append(returnType);
        }
        joinStr.append("!")
                .append(name);
        for (Parameter parameter : parameterList) {
            joinStr.append("#")
                    .append(parameter.getType());
        }

        List<BlockStatement> blockStatements = methodBodyEntity.getBlockStatements();
        try {
            AtomicInteger j = new AtomicInteger(1);
            for (BlockStatement blockStatement : blockStatements) {
                blockStatement.toScope(joinStr, "/@", j, offset);
                j.addAndGet(1);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return joinStr.toString();
    }

    public String getModifierListText() {
        return modifierListText;
    }

    public void setModifierListText(String modifierListText) {
        this.modifierListText = modifierListText;
    }

    public String getReturnPackageName() {
        return returnPackageName;
    }

    public void setReturnPackageName(String returnPackageName) {
        this.returnPackageName = returnPackageName;
    }

    /**
     * Signature without the owner: a void method run with no parameters gives "void!run", and int
     * f with a parameter typed String gives "int!f#String".
     */
    public String sign() {
        StringBuilder joinStr = new StringBuilder()
                .append((returnType == null ? "" : returnType))
                .append("!")
                .append(name);
        for (Parameter parameter : parameterList) {
            joinStr.append("#")
                    .append(parameter.getType());
        }
        return joinStr.toString();
    }
    public List<String> getGenericParameters() {
        return genericParameters;
    }

    public void setGenericParameters(List<String> genericParameters) {
        this.genericParameters = genericParameters;
    }

    public TextRange getTextRange() {
        return textRange;
    }

    public void setTextRange(TextRange textRange) {
        this.textRange = textRange;
    }
}
