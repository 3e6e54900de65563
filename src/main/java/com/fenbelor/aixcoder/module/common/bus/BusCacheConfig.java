package com.fenbelor.aixcoder.module.common.bus;

import com.intellij.openapi.project.Project;

/**
 * Event posted when a project closes, so analysis caches kept for it can be released.
 */
public class BusCacheConfig {

    private final Project project;

    public BusCacheConfig(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
