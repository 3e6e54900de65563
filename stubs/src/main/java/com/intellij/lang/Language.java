// Stand-in for the IntelliJ Platform API: a language, found by its id in a small registry.
package com.intellij.lang;

import com.intellij.openapi.util.UserDataHolderBase;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language extends UserDataHolderBase {
    private static final Map<String, Language> REGISTRY = new ConcurrentHashMap<>();

    static {
        for (String id : new String[] {"JAVA", "Python", "JavaScript", "TypeScript", "go", "ObjectiveC", "PHP", "kotlin", "C#", "HTML", "TEXT"}) {
            new Language(id) {
            };
        }
    }

    private final String id;

    protected Language(String id) {
        this.id = id;
        // A second language with an id already in use is dropped here, while the platform's
        // constructor throws.
        REGISTRY.putIfAbsent(id, this);
    }

    public static Language findLanguageByID(String id) {
        return id == null ? null : REGISTRY.get(id);
    }

    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return "Language: " + id;
    }
}
