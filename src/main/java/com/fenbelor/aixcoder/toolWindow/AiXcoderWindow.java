/*
 * Acts as the IDE tool-window factory for the plugin and as a static registry of per-project UI
 * state. createToolWindowContent picks a home view by edition, adds optional similar-code, target
 * and parameter tabs, and ties tab selection to the title actions. Each project base path maps to
 * an Operator, a home view and a target view; the operator is created on first use, and all three
 * entries are dropped when the project is disposed. Operator keeps the tool-window icon and
 * similar-code tab in step with the enabled setting, shows the enable and online-service
 * notifications, and builds an optional debug panel. Static helpers re-apply configuration across
 * open projects and choose a dark or light theme from the editor background.
 */
package com.fenbelor.aixcoder.toolWindow;

import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.DottedBorder;
import com.intellij.ui.JBColor;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;
import com.fenbelor.aixcoder.AiXcoderNotifications;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.console.AixLogger;
import com.fenbelor.aixcoder.module.console.LogType;
import com.fenbelor.aixcoder.module.console.LoggerMemoryKey;
import com.fenbelor.aixcoder.toolWindow.view.AIXHome;
import com.fenbelor.aixcoder.toolWindow.view.AiXcoderTarget;
import com.fenbelor.aixcoder.toolWindow.view.AixToolWindowContent;
import com.fenbelor.aixcoder.toolWindow.view.CommunityHome;
import com.fenbelor.aixcoder.toolWindow.view.EnterpriseHome;
import com.fenbelor.aixcoder.toolWindow.view.IAIXHome;
import com.fenbelor.aixcoder.toolWindow.view.SimilarCodeTab;
import com.fenbelor.aixcoder.toolWindow.view.SuperParamTab;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.fenbelor.aixcoder.util.AixSwingUtils;
import com.fenbelor.aixcoder.util.ApplicationUtil;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AiXcoderWindow implements DumbAware, ToolWindowFactory {

    /**
     * Tool-window id; the static lookups elsewhere in this class pass the same literal instead of
     * this constant.
     */
    public static final String ID = "aiXcoder";
    /**
     * Home view per project, keyed by base path; filled by createToolWindowContent and cleared by
     * the dispose hook registered in updateToolWindow. Projects that report the same base path
     * share one entry.
     */
    private static final Map<String, IAIXHome> projectToolWindowMap = new HashMap<>();
    /**
     * Target view per project base path; only filled when the target tab is enabled, and removed
     * together with the operator on project disposal.
     */
    public static final Map<String, AiXcoderTarget> stringAiXcoderTarget = new HashMap<>();

    /**
     * Operator per project base path; the first insertion registers the cleanup that empties all
     * three maps for that key.
     */
    private static final Map<String, Operator> operatorMap = new HashMap<>();

    /**
     * The project is taken from whatever component currently holds focus, resolved asynchronously;
     * if focus is in no project, nothing is re-applied.
     */
    public static void afterConfigApplied() {
        DataManager.getInstance().getDataContextFromFocusAsync().then(dataContext -> {

            Project project = dataContext.getData(CommonDataKeys.PROJECT);
            if (project != null) {
                onConfigApplied(project);
            }
            return null;
        });

    }

    public static IAIXHome getProjectToolWindow(Project project) {
        return projectToolWindowMap.get(project.getBasePath());
    }

    /**
     * Only community-edition homes are passed on; enterprise homes are skipped. The consumer runs
     * while the map is being iterated, so it must not add or remove homes.
     */
    public static void foreachCommunityHome(Consumer<CommunityHome> consumer) {
        projectToolWindowMap.forEach((k, v) -> {
            if (v instanceof CommunityHome) {
                consumer.accept(((CommunityHome) v));
            }
        });
    }

    public static Operator findOperator(Project project) {
        return operatorMap.get(project.getBasePath());
    }

    /**
     * Reuses the project's operator, or creates one and registers a dispose hook on the project so
     * the three maps lose that key when the project closes. The operator is then re-pointed at the
     * given tool window, which may be null, and the debug panel is refreshed.
     */
    private static Operator updateToolWindow(Project project, ToolWindow toolWindow) {
        Operator operator = operatorMap.computeIfAbsent(project.getBasePath(), k -> {
            Disposer.register(project, () -> {
                operatorMap.remove(k);
                projectToolWindowMap.remove(k);
                stringAiXcoderTarget.remove(k);
            });
            return new Operator(project, toolWindow);
        });
        operator.update(project, toolWindow);
        operator.displayDebugInfo();
        return operator;
    }

    /**
     * The tool window may not exist yet, in which case the operator holds null and switchOnOff
     * does nothing. The second computeIfAbsent only returns the operator that updateToolWindow has
     * just stored.
     */
    public static void initProject(Project project) {
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("aiXcoder");
        updateToolWindow(project, toolWindow);
        Operator operator = operatorMap.computeIfAbsent(project.getBasePath(), k -> new Operator(project, toolWindow));
        operator.notifyUserOnlineServiceWasClosed();
    }

    /**
     * Every open project is refreshed, not just the given one, so icons and tabs follow the new
     * enabled flag everywhere; only the given project gets the enable prompt.
     */
    public static void onConfigApplied(Project project) {
        for (Project p : ProjectManager.getInstance().getOpenProjects()) {
            updateToolWindow(p, ToolWindowManager.getInstance(p).getToolWindow("aiXcoder"));
        }
        operate(project, operator -> operator.notifyUserToEnable());
    }

    /**
     * Does nothing for a project whose tool window was never set up, because it has no operator.
     */
    private static void operate(@NotNull Project project, Consumer<Operator> operation) {
        String basePath = project.getBasePath();
        Operator operator = operatorMap.get(basePath);
        if (operator != null) {
            operation.accept(operator);
        }
    }

    public static void showToolWindow(Project project) {
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ID);
        if (toolWindow != null) {
            toolWindow.show(null);
        }
    }

    public static String getSysTheme() {

        return isSysBgDark() ? "Dark" : "Light";
    }

    /**
     * Weighted luminance of the editor background on a 0–255 scale; below 125 counts as dark.
     * Example: RGB (100,100,100) gives 100000/1000 = 100, which is dark, while (128,128,128) gives
     * 128, which is light.
     */
    public static boolean isSysBgDark() {
        Color bgColor = EditorColorsManager.getInstance().getGlobalScheme().getDefaultBackground();
        return (bgColor.getRed() * 299 + bgColor.getGreen() * 587 + bgColor.getBlue() * 114) / 1000 < 125;
    }

    /**
     * When the theme setting equals the localized "automatic" value, this uses the same luminance
     * test as isSysBgDark; otherwise it is dark only when the setting equals the localized dark
     * value, so any other value reads as light.
     */
    public static boolean isBgDark() {
        if (ApplicationConfig.getInstance().getGlobalization().getString("automatic_value").equals(ConfigState.getInstance().theme)) {
            Color bgColor = EditorColorsManager.getInstance().getGlobalScheme().getDefaultBackground();
            return (bgColor.getRed() * 299 + bgColor.getGreen() * 587 + bgColor.getBlue() * 114) / 1000 < 125;
        }
        return ApplicationConfig.getInstance()
                .getGlobalization().getString("dark_theme_value").equals(ConfigState.getInstance()
                        .theme);

    }

    @Override
    public void init(@NotNull ToolWindow window) {
        // Sets a process-wide system property, so it applies to every project in the IDE, not just
        // this window.
        System.setProperty("jxbrowser.ipc.external", "true");
    }

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // The operator must exist before the home is built, so that the similar-code and parameter
        // tabs can be attached to it below.
        String basePath = project.getBasePath();
        Operator operator = updateToolWindow(project, toolWindow);

        final List<AixToolWindowContent> contents = new ArrayList<>();

        boolean enterprise = AixAppServiceConfig.getInstance().isEnterprise();
        // Enterprise builds use EnterpriseHome when the new enterprise home is enabled and AIXHome
        // otherwise; every other build uses CommunityHome.
        final IAIXHome home = enterprise
                ? CommonUtil.isNewEnterpriseHome() ? new EnterpriseHome(project, toolWindow) : new AIXHome(project, toolWindow)
                : new CommunityHome(project, toolWindow);
        home.init();
        projectToolWindowMap.put(basePath, home);
        // Repeated here because the displayDebugInfo inside updateToolWindow ran before the home
        // was in the map and so returned early.
        operator.displayDebugInfo();

        ContentFactory contentFactory = findContentFactory();

        AixToolWindowContent homeContent = home.getContent();
        // The home tab is always added first, so it sits at index 0 in both the content manager
        // and the contents list.
        addContent(toolWindow, contentFactory, contents, homeContent);
        if (CommonUtil.isSimilarCodeTabEnabled()) {
            SimilarCodeTab similarCodeTab = new SimilarCodeTab(project, toolWindow);
            addContent(toolWindow, contentFactory, contents, similarCodeTab.getContent());
            // Attaching the tab syncs it with the enabled flag and runs any task that was waiting
            // for a similar-code tab.
            operator.update(similarCodeTab);
        }
        if (CommonUtil.isOpenTarget()) {
            AiXcoderTarget aiXcoderTarget = new AiXcoderTarget(toolWindow);
            stringAiXcoderTarget.put(basePath, aiXcoderTarget);
            // The target view subscribes to the event bus, and it is only dropped from
            // stringAiXcoderTarget when the project is disposed.
            AixEventBus.getInstance().register(aiXcoderTarget);
            addContent(toolWindow, contentFactory, contents, aiXcoderTarget.getRoot());
        }
        if ("true".equals(CommonUtil.getFineTune("display-plugin-info"))) {
            SuperParamTab superParamTab = new SuperParamTab(toolWindow);
            addContent(toolWindow, contentFactory, contents, superParamTab.getContent());
            operator.update(superParamTab);
        }

        ToolWindowEx toolWindowEx = ((ToolWindowEx) toolWindow);
        ContentManager contentManager = toolWindow.getContentManager();
        contentManager.addContentManagerListener(new ContentManagerListener() {
            @Override
            public void selectionChanged(@NotNull ContentManagerEvent event) {
                // Relies on addContent adding to the content manager and to the contents list in
                // the same order, so the event index also addresses the contents list.
                AixToolWindowContent aixToolWindowContent = contents.get(event.getIndex());
                toolWindowEx.setTitleActions(aixToolWindowContent.getAnActionsArray());
                aixToolWindowContent.getOnSelected().run();
            }
        });

        // Stretches by the difference from the current width so the window ends up 300 pixels
        // wide; a width of 250 gives a stretch of 50, and a width of 400 gives -100.
        toolWindowEx.stretchWidth(300 - toolWindow.getComponent().getWidth());

        if (contents.size() == 1) {
            // With only the home tab present, its title is blanked so the tool window shows no tab
            // label.
            homeContent.getToolWindowContent().setDisplayName("");
        }

        // Runs once more after the tabs are attached, so the icon and similar-code tab match the
        // current enabled flag.
        operator.switchOnOff();
    }

    /**
     * Wraps the view's panel in an IDE Content, adds it to the window, and keeps both directions
     * linked: the view remembers its Content, and the list records the view at the same index.
     */
    private void addContent(ToolWindow toolWindow, ContentFactory contentFactory, List<AixToolWindowContent> projectContents, AixToolWindowContent newContent) {
        Content toolWindowContent = contentFactory.createContent(newContent.getPanel(), newContent.getTitle(), newContent.isLockable());
        toolWindow.getContentManager().addContent(toolWindowContent);
        newContent.setToolWindowContent(toolWindowContent);
        projectContents.add(newContent);
    }

    private ContentFactory findContentFactory() {
//兼容不同版本：优先使用ContentFactory.getInstance()，否则使用ContentFactory.SERVICE.getInstance()
        Class<ContentFactory> contentFactoryClass = ContentFactory.class;
        try {
            // The static factory method is invoked with a null receiver. If neither lookup works,
            // the wrapped RuntimeException aborts content creation.
            Method declaredMethod = contentFactoryClass.getDeclaredMethod("getInstance");
            return (ContentFactory) declaredMethod.invoke(null);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Class<?> forName = null;
            try {
                forName = Class.forName("com.intellij.ui.content.ContentFactory$SERVICE");
                Method declaredMethod = forName.getDeclaredMethod("getInstance");
                return (ContentFactory) declaredMethod.invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * Per-project controller that tracks the current tool window, the optional tabs, the enable
     * notice and the debug-panel state; it is created only through updateToolWindow or
     * initProject.
     */
    public static class Operator {
        private Project project;
        private ToolWindow toolWindow;
        private SimilarCodeTab similarCodeTab;
        private Notification enablingNotice;
        /**
         * One-shot callback that waits for the next similar-code tab to be attached; it runs once
         * in update(SimilarCodeTab) and is then cleared.
         */
        private Consumer<SimilarCodeTab> postSimilarCodeTabTask;
        private SuperParamTab superParamTab;
        /**
         * Together with lastDebugPanel, records whether the debug content has already been built
         * into the current home's debug panel, so it is not added twice.
         */
        boolean debugInfoInitiated;
        JPanel lastDebugPanel;

        private Operator(@NotNull Project project, ToolWindow toolWindow) {
            debugInfoInitiated = false;
            lastDebugPanel = null;
            update(project, toolWindow);
        }

        /**
         * Switching is re-applied on every update, so a null window is allowed and simply skipped.
         */
        private void update(@NotNull Project project, ToolWindow toolWindow) {
            this.project = project;
            this.toolWindow = toolWindow;
            switchOnOff();
        }

        /**
         * A task set after a tab is already attached waits until the next tab is attached, because
         * it only runs here.
         */
        private void update(SimilarCodeTab similarCodeTab) {
            this.similarCodeTab = similarCodeTab;
            similarCodeTab.switchOnOff(ConfigState.getInstance().enabled);
            if (postSimilarCodeTabTask != null) {
                postSimilarCodeTabTask.accept(similarCodeTab);
                postSimilarCodeTabTask = null;
            }
        }

        public void update(SuperParamTab superParamTab) {
            this.superParamTab = superParamTab;
        }

        public SuperParamTab getSuperParamTab() {
            return superParamTab;
        }

        public void setPostSimilarCodeTabTask(Consumer<SimilarCodeTab> postSimilarCodeTabTask) {
            this.postSimilarCodeTabTask = postSimilarCodeTabTask;
        }

        /**
         * A different debug panel instance, such as one from a rebuilt home, resets the built flag
         * so the content is built again in the new panel. When the fine-tune flag is not "true"
         * the panel is only hidden, and its previous contents are kept.
         */
        private void displayDebugInfo() {
            IAIXHome home = getProjectToolWindow(project);
            if (home == null) {
                return;
            }

            JPanel debugPanel = home.getDebugPanel();
            // 防止重复添加debug信息。
            if (lastDebugPanel != debugPanel) {
                debugInfoInitiated = false;
                lastDebugPanel = debugPanel;
            }
            debugPanel.setLayout(new VerticalFlowLayout());

            JLabel debugLabel = new JLabel();
            if ("true".equals(CommonUtil.getFineTunes().get("display-plugin-info"))) {
                if (debugInfoInitiated) {
                    debugPanel.setVisible(true);
                    return;
                }
                debugPanel.removeAll();
                debugPanel.setBorder(new DottedBorder(JBColor.DARK_GRAY));
                String debugInfo = "<html>ID:" + ApplicationUtil.getPluginId() + "<br/>" + ApplicationUtil.getBuildInfo("<br/>") + "</html>";
                debugLabel.setText(debugInfo);
                debugPanel.add(debugLabel);
                addDebugLabelMouseListener(debugLabel);
                addCopyPredictionContextButton(debugPanel);
                debugInfoInitiated = true;
                debugPanel.setVisible(true);
            } else {
                debugPanel.setVisible(false);
            }

        }

        /**
         * The dialog opens on the fifth click in a row where each gap is at most 300 ms. For
         * example, clicks at 0, 100, 200, 300 and 400 ms open it; a 350 ms pause resets the count,
         * so the next click counts as the first. Because the count is not reset after the dialog
         * opens, a sixth rapid click does not open it again.
         */
        private void addDebugLabelMouseListener(JLabel debugLabel) {
            debugLabel.addMouseListener(new MouseAdapter() {
                private int clickCount = 0;
                private long lastClickTime = 0;

                @Override
                public void mouseClicked(MouseEvent e) {
                    long time = System.currentTimeMillis();
                    if (time - lastClickTime > 300) {
                        clickCount = 0;
                    }
                    lastClickTime = time;
                    clickCount++;
                    if (clickCount == 5) {
                        Map<String, String> applicationProperties = AixApplication.getApplicationProperties();
                        StringBuilder sb = new StringBuilder();
                        // Lists each application property as key=value on its own line, then a
                        // separator, then the enterprise configuration entries in enterprise
                        // builds only.
                        applicationProperties.forEach((k, v) -> sb.append(k).append("=").append(v).append("\n"));
                        sb.append("------");
                        if (AixAppServiceConfig.getInstance().isEnterprise()) {
                            AixConfig.getConfig().forEach((k, v) -> sb.append(k).append("=").append(v.asText()).append("\n"));
                        }
                        JOptionPane.showMessageDialog(null, sb, "aiXcoder", JOptionPane.INFORMATION_MESSAGE, CommonUtil.findIcon("/icons/logo.png"));
                    }
                }
            });
        }

        /**
         * On click, the four stored remote-prediction entries (parameters, result, continuous
         * result and error) are joined with labels and copied to the clipboard; the button shows a
         * confirmation label until the mouse leaves it.
         */
        private void addCopyPredictionContextButton(JPanel debugPanel) {
            JButton b = new JButton();
            String defaultText = "复制最后一次预测上下文";
            b.setText(defaultText);
            AixLogger logger = AixLogger.of(LogType.REMOTE_PREDICTION);
            b.addActionListener(e -> {
                String params = logger.pullMemory(LoggerMemoryKey.REMOTE_PREDICTION_PARAMS);
                String result = logger.pullMemory(LoggerMemoryKey.REMOTE_PREDICTION_RESULT);
                String continuousResult = logger.pullMemory(LoggerMemoryKey.CONTINUOUS_REMOTE_PREDICTION_RESULT);
                String error = logger.pullMemory(LoggerMemoryKey.REMOTE_PREDICTION_ERROR);
                String context = "参数：" + params + "\n结果：" + result + "\n最后结果：" + continuousResult + "\n错误：" + error;
                AixSwingUtils.copyToClipboard(context);
                b.setText("已复制");
            });
            b.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseExited(MouseEvent e) {
                    b.setText(defaultText);
                }
            });
            debugPanel.add(b);
        }

        /**
         * Once the service is enabled, any pending prompt is expired. Otherwise at most one live
         * prompt exists at a time: a new one is shown only if none was created yet or the last one
         * has expired.
         */
        private void notifyUserToEnable() {
            if (ConfigState.getInstance().enabled) {
                if (enablingNotice != null) {
                    enablingNotice.expire();
                }
                return;
            }

            if (enablingNotice == null || enablingNotice.isExpired()) {
                enablingNotice = AiXcoderNotifications.createFullContentNotification(AixStringUtils.getGlobalString("notice.title"), AixStringUtils.getGlobalString("notice.service_disabled.content"), NotificationType.INFORMATION, true)
                        .addAction(NotificationAction.createSimpleExpiring(AixStringUtils.getGlobalString("notice.enable_now_label"), () -> {

                            ConfigState.getInstance().enabled = true;
                            // Re-applying the configuration also calls back into
                            // notifyUserToEnable, which now sees enabled and expires this notice.
                            onConfigApplied(project);

                            if (!ConfigState.getInstance().isProEnable) {
                                CommunityHome.toggleOnlineService(project);
                            }
                        }))
                        .addAction(NotificationAction.createSimpleExpiring(AixStringUtils.getGlobalString("notice.later_label"), () -> {
                        }));
                enablingNotice.notify(project);
            }
        }

        /**
         * Only runs when the service is enabled and the pro option is off. Unlike the enable
         * prompt, a new notification is posted on every call.
         */
        private void notifyUserOnlineServiceWasClosed() {
            if (!ConfigState.getInstance().enabled || ConfigState.getInstance().isProEnable) {
                return;
            }
            SimilarCodeTab tab = getAvailableSimilarCodeTab();

            // The window is forced open only the first time, and only when no live similar-code
            // tab exists; once the tool window is known the flag is set so later calls never force
            // it again.
            if (!ConfigState.getInstance().toolWindowHadBeenDisplayed && tab == null && getToolWindow() != null) {
                getToolWindow().show(null);
            }
            if (getToolWindow() != null) {
                ConfigState.getInstance().toolWindowHadBeenDisplayed = true;
            }

            AiXcoderNotifications.createFullContentNotification(AixStringUtils.getGlobalString("notice.title"), AixStringUtils.getGlobalString("notice.online_service_switch_off"), NotificationType.INFORMATION, true)
                    .addAction(NotificationAction.createSimpleExpiring(AixStringUtils.getGlobalString("notice.enable_now_label"), () -> {
                        CommunityHome.toggleOnlineService(project);
                    }))
                    .addAction(NotificationAction.createSimpleExpiring(AixStringUtils.getGlobalString("notice.later_label"), () -> {
                    }))
                    .notify(project);

        }


        private void switchOnOff() {
            // Before a tool window is known there is nothing to update.
            if (toolWindow == null) {
                return;
            }

            // The flag is read once here, so the icon update that is deferred to the event thread
            // uses the value from the time of this call.
            boolean on = ConfigState.getInstance().enabled;
            if (toolWindowAvailable()) {
                // requireNonNull throws on the event thread if the icon resource cannot be found.
                SwingUtilities.invokeLater(() -> toolWindow.setIcon(Objects.requireNonNull(on ? CommonUtil.findIcon("/icons/code.png") : CommonUtil.findIcon("/icons/10.24/toolwindow/disabled.png"))));
            }
            if (similarCodeTabAvailable()) {
                similarCodeTab.switchOnOff(on);
            }
        }

        /**
         * A window that the IDE has already disposed counts as unavailable, just like a missing
         * one.
         */
        private boolean toolWindowAvailable() {
            return toolWindow != null && !toolWindow.isDisposed();
        }

        private boolean similarCodeTabAvailable() {
            return similarCodeTab != null && !similarCodeTab.isDisposed();
        }

        public ToolWindow getToolWindow() {
            return toolWindow;
        }

        @Nullable
        public SimilarCodeTab getAvailableSimilarCodeTab() {
            // Returns null when the tool window is not known yet, or when either the tool window
            // or the tab has been disposed.
            return toolWindowAvailable() && similarCodeTabAvailable() ? similarCodeTab : null;
        }
    }

}
