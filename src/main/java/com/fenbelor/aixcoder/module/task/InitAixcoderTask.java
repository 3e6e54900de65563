/*
 * Performs the plugin's one-time startup work as an IntelliJ background task. run() executes on a
 * background thread with a progress indicator and calls, one after another, property loading, IDE
 * id generation, event-bus status, cache and module setup, listener registration, an optional
 * local-server check, locale selection and registration of completion callbacks. The task is also
 * the parent Disposable of the editor factory listener, so that listener is removed when the task
 * is disposed.
 */
package com.fenbelor.aixcoder.module.task;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.core.LdCache;
import com.fenbelor.aixcoder.core.PluginStart;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.listener.AixEditorFactoryListener;
import com.fenbelor.aixcoder.listener.ItemSelectedListener;
import com.fenbelor.aixcoder.listener.KeyListenerFactory;
import com.fenbelor.aixcoder.listener.SteppingListener;
import com.fenbelor.aixcoder.module.DataMaskingGo;
import com.fenbelor.aixcoder.module.ItemSelectedOnlineResultClean;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.impl.DefHideTrayIconModule;
import com.fenbelor.aixcoder.module.nl2code.PredictionDispatcher;
import com.fenbelor.aixcoder.toolWindow.view.CommunityHome;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InitAixcoderTask extends Task.Backgroundable implements Disposable {

    private final Project project;

    /**
     * project may be null; in that case the task is not tied to a project and startLocalServerMap
     * receives null.
     */
    public InitAixcoderTask(@Nullable Project project, @NotNull String title) {
        super(project, title);
        this.project = project;
    }

    @Override
    public void run(@NotNull ProgressIndicator progressIndicator) {
        PluginStart.readApplicationProperties();
        // A new random UUID is generated each time run() executes, so the IDE identifier differs
        // between runs.
        AixApplication.setIdeUUID(UUID.randomUUID().toString());
        CommonUtil.getIcon();
        AixEventBus.getInstance().onStatus();
        LdCache.createCache("systemNotification", new LdCache(1000));
        new DefHideTrayIconModule().init();
        // Passing this as the parent Disposable makes IntelliJ remove the listener when this task
        // is disposed.
        EditorFactory.getInstance().addEditorFactoryListener(new AixEditorFactoryListener(), this);
        ModuleConfig moduleConfig = new ModuleConfig();
        moduleConfig.init();
        PluginStart.initEditorListeners();
        Map<String, String> startLocalServerMap = ModuleConfig.startLocalServerMap(this.project);
        // Objects.equals tolerates a missing status key: a null value fails the comparison and the
        // professional check is skipped.
        if (Objects.equals("1", startLocalServerMap.get("status"))) {
            PluginStart.isProfessional(ModuleConfig.getDefaultLocalEndpoint());
        }
        Map<String, String> fineTunes = CommonUtil.getFineTunes();
        // Locale.setDefault changes the JVM-wide default locale: "en" selects English, an empty
        // value selects Chinese, and any other value leaves the locale unchanged.
        if (fineTunes.containsKey("language")) {
            String language = fineTunes.get("language");
            if (language.equals("en")) {
                Locale.setDefault(Locale.ENGLISH);
            } else if (language.equals("")) {
                Locale.setDefault(Locale.CHINESE);
            }
        }
        CommunityHome.monitorVerificationOpen();
        CommunityHome.monitorVerificationClose();
        ItemSelectedListener.getInstance().addItemSelectedCall(new ItemSelectedOnlineResultClean());
        // After a completion item is chosen, a newline completion char only turns on the yellow
        // light, while any other char also starts a multi-line prediction on a pooled thread so
        // the selecting thread does not wait for it.
        ItemSelectedListener.getInstance().addItemSelectedCall(lu -> {
            if (lu.getCompletionChar() == '\n') PredictionDispatcher.turnOnYellowLight();
            else {
                PredictionDispatcher.turnOnYellowLight();
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    PredictionDispatcher.getInstance().predictMultiLine();
                });
            }
        });
        KeyListenerFactory.getInstance().addKeyListener(new SteppingListener());
        DataMaskingGo.getInstance().findings("xxx");
    }


    @Override
    public void dispose() {

    }
}
