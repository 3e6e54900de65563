// Stand-in for the IntelliJ Platform API: the set of files a search looks in.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

public abstract class GlobalSearchScope {
    private final Project project;

    protected GlobalSearchScope(Project project) {
        this.project = project;
    }

    public static GlobalSearchScope allScope(Project project) {
        return new GlobalSearchScope(project) {
        };
    }
}
