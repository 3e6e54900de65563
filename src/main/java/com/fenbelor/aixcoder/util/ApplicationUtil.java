/*
 * Finds IDE projects the plugin can use and reads plugin metadata from bundled resources. A
 * project counts as usable when it is non-null, not disposed and not the default project.
 * findCurrentProject prefers the last focused frame's project and falls back to the first usable
 * open one. The plugin id is parsed from plugin.xml once and cached in a static field, while build
 * info is reread on every call.
 */
package com.fenbelor.aixcoder.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;
import com.fenbelor.aixcoder.AixApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public final class ApplicationUtil {

    private ApplicationUtil() {
        //utility class
    }

    @Nullable
    public static Project findCurrentProject() {
        // get the last focused project
        IdeFrame frame = IdeFocusManager.getGlobalInstance().getLastFocusedFrame();
        Project project = frame != null ? frame.getProject() : null;
        if (isValidProject(project))
            return project;

        // fall back to the first valid open project
        for (final Project p : ProjectManager.getInstance().getOpenProjects()) {
            if (isValidProject(p))
                return p;
        }

        return null;
    }

    public static Iterable<Project> findValidProjects() {
        return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                .filter(ApplicationUtil::isValidProject)
                .collect(Collectors.toList());
    }

    private static boolean isValidProject(@Nullable Project project) {
        return project != null && !project.isDisposed() && !project.isDefault();
    }

    private static String pluginId;

    public static String getPluginId() {
        if (null == pluginId) {
            try (InputStream is = AixApplication.class.getResourceAsStream("/META-INF/plugin.xml")) {
                assert is != null;
                List<String> lines = IOUtils.readLines(is, "utf-8");
                for (String line : lines) {
                    // The whole line must be spaces, then <id>…</id>, with nothing after. For "
                    // <id>a.b</id>", the text between the first '>' and the last '<' gives a.b.
                    // Tab indentation does not match.
                    if (line.matches("^ *<id>.+</id>$")) {
                        pluginId = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
                        break;
                    }
                }
                if (null == pluginId) {
                    throw new RuntimeException("未获取插件 id ");
                }
            } catch (IOException e) {
                throw new RuntimeException("无法获取插件 id", e);
            }
        }
        return pluginId;
    }

    public static String getBuildInfo(String join) {
        StringBuilder info = new StringBuilder();
        // Output is "V:" plus the version, then each build.txt line, with every part followed by
        // join. With join ", " and lines x and y, that gives "V:<version>, x, y, ". A missing
        // build.txt leaves only the version part.
        info.append("V:").append(AixApplication.getProperty("plugin_version")).append(join);
        try (InputStream is = AixApplication.class.getResourceAsStream("/build.txt")) {
            if (is != null) {
                List<String> lines = IOUtils.readLines(is, "utf-8");
                lines.forEach(l -> info.append(l).append(join));
            }
        } catch (IOException e) {
            throw new RuntimeException("无法获取 build info", e);
        }
        return info.toString();
    }
}
