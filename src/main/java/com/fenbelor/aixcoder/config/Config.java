/*
 * Settings page shown in the IDE settings dialog, with ConfigView holding the form and its load
 * and save logic. Opening the page, applying and resetting each end by calling
 * invokePostApplyingTasks. That method reloads super parameters and then calls every registered
 * ConfigAware in list order. The list is filled once, when the class is first loaded.
 */
package com.fenbelor.aixcoder.config;

import com.intellij.openapi.options.SearchableConfigurable;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.listener.MyFocusListener;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.nl2code.xl.XLTask;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.fenbelor.aixcoder.toolWindow.view.SuperParam;
import com.fenbelor.aixcoder.util.FileWordsCounter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Config implements SearchableConfigurable {

    private ConfigView gui;

    /**
     * Static and fixed after class loading; method references are adapted to ConfigAware because
     * it has a single abstract method.
     */
    private static final List<ConfigAware> configAwareList = new ArrayList<>();

    static {
        // Checked only once, at class load; a later change to the enterprise flag does not add or
        // remove this listener.
        if (AixAppServiceConfig.getInstance().isEnterprise()) {
            configAwareList.add(AixConfig.getInstance());
        }
        configAwareList.add(MyFocusListener.getInstance());
        configAwareList.add(ConsoleWindow::afterConfigApplied);
        configAwareList.add(XLTask::getEndpoint);
        configAwareList.add(AiXcoderWindow::afterConfigApplied);
        configAwareList.add(FileWordsCounter::afterConfigApplied);
        configAwareList.add(SuperParam::update);
    }

    @NotNull
    public String getId() {
        return "com.fenbelor.aixcoder.config.Config";
    }

    @Nullable
    @Override
    public Runnable enableSearch(String s) {
        return null;
    }

    @Nls
    public String getDisplayName() {
        return "aiXCoder";
    }

    @Nullable
    @Override
    public String getHelpTopic() {
        return "com.fenbelor.aixcoder.config.Config";
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        // The view is reused across openings until disposeUIResources clears it.
        if (gui == null) {
            gui = new ConfigView();
        }

        //每次都重新加载数据
        gui.loadValue();

        // Listeners run even when the page is merely opened with no changes.
        invokePostApplyingTasks();
        gui.setListener();
        return gui.getRoot();
    }

    @Override
    public boolean isModified() {
        // isModified, apply and reset use gui directly, so they depend on createComponent having
        // run since the last disposeUIResources.
        return gui.isModified();
    }

    @Override
    public void apply() {
        gui.saveValue();
        invokePostApplyingTasks();
    }

    @Override
    public void reset() {
        gui.loadValue();
        invokePostApplyingTasks();
    }

    @Override
    public void disposeUIResources() {
        gui = null;
    }

    /**
     * 重新加载超参数，并通知所有配置监听者
     */
    public static void invokePostApplyingTasks() {
        CommonUtil.reloadSuperParameters();
        // Listeners run only after the super parameters are reloaded.
        configAwareList.forEach(ConfigAware::afterConfigApplied);
    }
}
