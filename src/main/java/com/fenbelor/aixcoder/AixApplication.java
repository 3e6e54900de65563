/*
 * Application component that holds process-wide static state: a project root, an IDE UUID that
 * becomes fixed once it is non-blank, a lazily read properties map and an IDE type string. On init
 * it registers a project listener that posts BusCacheConfig when AnalysisBus is enabled, obtains
 * the code-sync executor and installs AiXEventDispatcher for this component's lifetime. On
 * disposal it sends a stop notice to the local service and closes that executor. It also provides
 * helpers that run work inside read actions.
 */
package com.fenbelor.aixcoder;

import com.intellij.ide.IdeEventQueue;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Computable;
import com.fenbelor.aixcoder.core.PluginStart;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.listener.StatCodeListener;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.fenbelor.aixcoder.module.common.bus.BusCacheConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;

public class AixApplication implements BaseComponent, Disposable {

    /**
     * Fixed at true, and isRun returns it unchanged.
     */
    private static final boolean service = true;

    /**
     * Starts as a single space rather than an empty string. setProjectRoot overwrites it without
     * any check.
     */
    public static String projectRoot = " ";

    /**
     * Can be replaced only while blank. Once it holds non-blank text, setIdeUUID ignores later
     * values.
     */
    public static String ideUUID = "";

    /**
     * Shared by all the static accessors. An empty map is the signal for getProperty to trigger a
     * read through PluginStart.
     */
    static Map<String, String> applicationProperties = new HashMap<>();

    static String ide_type;

    private final Logger logger = Logger.getInstance(AixApplication.class);

    /**
     * 强制开启修复错误功能
     */
    public static boolean isRun() {
        return service;
    }


    static public void setProjectRoot(String projectRoot) {
        AixApplication.projectRoot = projectRoot;
    }

    static public void setIdeUUID(String ideUUID) {
        // Write-once guard: after "abc" is stored, a later call with "xyz" returns here. A null or
        // blank value can still be stored, which leaves the slot open.
        if (StringUtils.isNotBlank(AixApplication.ideUUID)) {
            return;
        }
        AixApplication.ideUUID = ideUUID;
    }

    public static boolean isPropertiesEmpty() {
        return applicationProperties.isEmpty();
    }

    public static void setApplicationProperties(Map<String, String> applicationProperties) {
        // Assigns the given map itself, so the caller and this class share one map.
        AixApplication.applicationProperties = applicationProperties;
    }

    /**
     * 获取应用配置，配置为空时先读取
     */
    public static String getProperty(String key) {
        // Only an empty map triggers the read. If the read leaves the map empty, every later call
        // reads again.
        if (isPropertiesEmpty()) {
            PluginStart.readApplicationProperties();
        }
        // A missing key yields an empty string, not null.
        return applicationProperties.getOrDefault(key, "");
    }

    public static Optional<String> getPropertyNew(String key) {
        // Unlike getProperty, this never triggers a read, and it returns empty for a missing key.
        if (applicationProperties.containsKey(key)) {
            return Optional.of(applicationProperties.get(key));
        }
        return Optional.empty();
    }

    public static Map<String, String> getApplicationProperties() {
        // Returns a copy, so callers cannot change the shared map through it.
        return new HashMap<>(applicationProperties);
    }

    /**
     * 通知服务 type = 0 --stop
     * 其他 --start
     */
    public static void notificationService(int type) {
        // Does nothing unless the local service is enabled.
        if (!CommonUtil.isLocalServiceEnabled()) {
            return;
        }
        try {
            String defaultLocalEndpoint = ModuleConfig.getDefaultLocalEndpoint();
            Map<String, String> body = new HashMap<>();
            body.put("uuid", ideUUID);
            // Any type other than 0 counts as a start, so 1 and -1 both send "start".
            body.put("type", type == 0 ? "stop" : "start");
            String post = HttpUtils.getInstance().post(
                    new URIBuilder(defaultLocalEndpoint).setPath("/register"), body);
            System.out.printf("notificationService type:%d--status:%s%n", type, post);

        } catch (Exception e) {
            // Errors are printed and swallowed, so a failed notice never reaches the caller, such
            // as disposeComponent.
            e.printStackTrace();
        }
    }

    public static String getIde_type() {
        return ide_type;
    }

    public static void setIde_type(String ide_type) {
        AixApplication.ide_type = ide_type;
    }

    @Override
    public void initComponent() {
        /*
          注册项目监听，发送缓存配置事件
         */
        if (AnalysisBus.getInstance().isEnable()) {
            // Registered only if the bus is enabled at init time. Each callback posts a
            // BusCacheConfig for the project and returns true.
            ProjectManager.getInstance()
                    .addProjectManagerListener(
                            project -> {
                                AnalysisBus.getInstance().getBus().post(new BusCacheConfig(project));
                                return true;
                            });
        }
        // Obtains the sync executor singleton at startup and discards the result. disposeComponent
        // later closes the instance returned by the same getInstance.
        StatCodeListener.StatCodeSyncExec.getInstance();
        dispatchIdeEvent();
    }

    /**
     * 注册全局ide事件监听得到分发器
     */
    private void dispatchIdeEvent() {
        // Passing this component as the parent Disposable ties the dispatcher's registration to
        // this component's lifetime.
        IdeEventQueue.getInstance().addDispatcher(new AiXEventDispatcher(), this);
    }

    /**
     * 通知服务停止并关闭代码同步
     */
    @Override
    public void disposeComponent() {
        //资源释放
        notificationService(0);

        // Runs after the stop notice. An IOException from close is printed and not rethrown.
        try {
            StatCodeListener.StatCodeSyncExec.getInstance().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void dispose() {
    }


    /**
     * Runs the computation under the IDE read lock on the calling thread and returns its value.
     */
    public static <T> T runReadAction(@NotNull Computable<T> computable) {
        return ApplicationManager.getApplication().runReadAction(computable);
    }

    /**
     * Runs r inside a read action on a pooled thread. The returned Future lets callers wait for
     * the work or cancel it.
     */
    public static Future<?> runReadActionOnPooledThread(@NotNull final Runnable r) {
        return ApplicationManager.getApplication().executeOnPooledThread(() -> {
            ApplicationManager.getApplication().runReadAction(r);
        });
    }
}
