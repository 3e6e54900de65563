/*
 * Maps file-name extensions to three identifiers used for completion: a short language key, an
 * IntelliJ language ID string and a model name. Each constant's lowercase name is the extension it
 * matches. getBySuffix builds a lookup table from those names on first use and falls back to JAVA
 * for anything not listed. Several extensions share one triple; for example, all five C/C++
 * extensions map to the cpp key and the C language ID.
 */
package com.fenbelor.aixcoder.core;

import java.util.HashMap;
import java.util.Map;

public enum SupportedSuffix {
    JAVA(Lang.JAVA, IntellijLanguageId.JAVA, Model.JAVA),
    PY(Lang.PYTHON, IntellijLanguageId.PYTHON, Model.PYTHON),
    /**
     * Notebook files get exactly the same identifiers as .py sources.
     */
    IPYNB(Lang.PYTHON, IntellijLanguageId.PYTHON, Model.PYTHON),
    PHP(Lang.PHP, IntellijLanguageId.PHP, Model.PHP),
    H(Lang.CPP, IntellijLanguageId.C, Model.CPP),
    HPP(Lang.CPP, IntellijLanguageId.C, Model.CPP),
    C(Lang.CPP, IntellijLanguageId.C, Model.CPP),
    CPP(Lang.CPP, IntellijLanguageId.C, Model.CPP),
    CXX(Lang.CPP, IntellijLanguageId.C, Model.CPP),
    CS(Lang.CSHARP, IntellijLanguageId.CSHARP, Model.CSHARP),
    JS(Lang.JS, IntellijLanguageId.JS, Model.JAVASCRIPT),
    JSX(Lang.JS, IntellijLanguageId.JS, Model.JAVASCRIPT),
    /**
     * Vue and HTML files use the JavaScript key, ID and model. TS and TSX below keep the js
     * language key but switch to the TypeScript ID and model.
     */
    VUE(Lang.JS, IntellijLanguageId.JS, Model.JAVASCRIPT),
    HTM(Lang.JS, IntellijLanguageId.JS, Model.JAVASCRIPT),
    HTML(Lang.JS, IntellijLanguageId.JS, Model.JAVASCRIPT),
    TS(Lang.JS, IntellijLanguageId.TS, Model.TYPESCRIPT),
    TSX(Lang.JS, IntellijLanguageId.TS, Model.TYPESCRIPT),
    GO(Lang.GO, IntellijLanguageId.GOLANG, Model.GO);

    /**
     * Derived from the constant name, so CPP matches "cpp". Callers must pass a lowercase
     * extension without the dot, because the map lookup is case-sensitive.
     */
    private final String suffix = this.name().toLowerCase();
    private final String lang;
    private final String ijLanguageId;
    private final String model;

    private SupportedSuffix(String lang, String ijLanguageId, String model) {
        this.lang = lang;
        this.ijLanguageId = ijLanguageId;
        this.model = model;
    }

    /**
     * Filled on the first getBySuffix call and reused by every later call.
     */
    private static Map<String, SupportedSuffix> map = null;

    /**
     * Returns the constant whose lowercase name equals suffix. For example, "tsx" gives TSX, while
     * "rs", "CPP" or null all give JAVA, because HashMap.get returns null for an absent key.
     */
    public static SupportedSuffix getBySuffix(String suffix) {
        if (map == null) {
            map = new HashMap<>();
            for (SupportedSuffix value : values()) {
                map.put(value.suffix, value);
            }
        }
        SupportedSuffix s = map.get(suffix);
        if (s == null) {
            s = JAVA; // default java
        }
        return s;
    }


    public String getSuffix() {
        return suffix;
    }

    public String getLang() {
        return lang;
    }

    public String getIjLanguageId() {
        return ijLanguageId;
    }

    public String getModel() {
        return model;
    }

    private static class IntellijLanguageId {
        private static final String JAVA = "JAVA";
        private static final String PYTHON = "Python";
        private static final String JS = "JavaScript";
        private static final String TS = "TypeScript";
        private static final String PHP = "Php";
        private static final String C = "C";
        private static final String CSHARP = "Csharp";
        private static final String GOLANG = "GoLang";
    }

    private static class Model {
        private static final String JAVA = "java(Java)";
        private static final String PYTHON = "python(Python)";
        private static final String PHP = "php(Php)";
        private static final String CPP = "cpp(Cpp)";
        private static final String CSHARP = "csharp(Csharp)";
        private static final String JAVASCRIPT = "javascript(JavaScript)";
        private static final String TYPESCRIPT = "typescript(TypeScript)";
        private static final String GO = "go(Go)";
    }
    private static class Lang {
        private static final String JAVA = "java";
        private static final String PYTHON = "python";
        private static final String CPP = "cpp";
        private static final String CSHARP = "csharp";
        private static final String JS = "js";
        private static final String GO = "go";
        private static final String PHP = "php";
    }
}
