// Stand-in for the IntelliJ Platform API: a project's file encodings.
package com.intellij.openapi.vfs.encoding;

import com.intellij.openapi.project.Project;

public class EncodingProjectManager extends EncodingRegistry {
    private static final EncodingProjectManager INSTANCE = new EncodingProjectManager();

    protected EncodingProjectManager() {
    }

    public static EncodingProjectManager getInstance(Project project) {
        // The project is ignored here; the platform keeps one manager per project.
        return INSTANCE;
    }
}
