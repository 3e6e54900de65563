/*
 * Caches the repository details (url, name, email) that a local endpoint reports for this project,
 * and refreshes them in the background. getProjectRepository never blocks: it returns whatever is
 * cached, possibly null. When no fetch is running and the cache is empty or over an hour old, it
 * starts a pooled-thread fetch that later stores its result through setProjectRepository. The
 * urlStatus flag is shared with that task; once a task ends with it at -1, no more fetches are
 * started.
 */
package com.fenbelor.aixcoder.config;

import com.alibaba.fastjson.JSON;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.module.ModuleConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AixProjectConfig implements Disposable {
    final Project project;
    /**
     * Set when a fetch is started, not when it completes.
     */
    long projectRepositoryLastUpdateTime = 0;
    private ProjectRepository projectRepository;

    /**
     * 1 lets getProjectRepository schedule fetches; -1 is written by the background task after a
     * failed request and makes the getter return the cache only.
     */
    private int urlStatus = 1;


    /**
     * Handle of the latest background fetch, checked only so that a second fetch is not started
     * while one is running.
     */
    Future<?> projectRoot;

    public AixProjectConfig(Project project) {
        this.project = project;
    }

    public static AixProjectConfig getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, AixProjectConfig.class);
    }

    /**
     * 规约
     * 1、总是异步，缓存
     * 2、可以becomeOutDate
     */
    public ProjectRepository getProjectRepository() {
        // Only the background task resets this flag, and none is started from here while it is -1,
        // so this state is permanent.
        if (urlStatus == -1) return projectRepository;
        if (projectRoot == null || projectRoot.isDone()) {
            long l = System.currentTimeMillis();
            // 1小时
            if (projectRepository == null || l - projectRepositoryLastUpdateTime > 36 * 100000L) {
                projectRepositoryLastUpdateTime = l;
                projectRoot = ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    // An unreachable endpoint marks -1, but the GET below is still tried, and if
                    // it returns normally it sets the flag back to 1.
                    if (!CommonUtil.isConnection(ModuleConfig.getDefaultLocalEndpoint(), 50, null)) {
                        // 不重新回升repository
                        urlStatus = -1;
                    }
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("projectRoot", project.getBasePath());
                    try {
                        String content =
                                HttpUtils.getInstance().get(ModuleConfig.getDefaultLocalEndpoint(), "/getRepositoryUrl", parameters, 50, 100);
                        // Only text that looks like a JSON object is parsed; blank or other
                        // replies leave the cache as it was.
                        if (StringUtils.isNotBlank(content)
                                && content.startsWith("{")
                                && content.endsWith("}")) {
                            getInstance(project).setProjectRepository(JSON.parseObject(content, ProjectRepository.class));
                        }
                        urlStatus = 1;
                    } catch (Exception e) {
                        urlStatus = -1;
                    }
                });
            }
            // A fetch started in this call is not reflected in the value returned here.
            return projectRepository;
        }
        return projectRepository;
    }

    public void setProjectRepository(ProjectRepository projectRepository) {
        this.projectRepository = projectRepository;
    }

    @Override
    public void dispose() {

    }

    /**
     * Immutable value built from the endpoint's JSON reply.
     */
    public static class ProjectRepository {
        private final String url;
        private final String name;
        private final String email;

        public ProjectRepository(String url, String name, String email) {
            this.url = url;
            this.name = name;
            this.email = email;
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

    }
}
