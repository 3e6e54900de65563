/*
 * Builds the enterprise home tab and keeps its sign-in line in step with EnterpriseAuthenticator.
 * init wires the controls and registers a refresh with the authenticator, so an auth change
 * redraws the user line on the UI thread. getContent fills the texts and icon, shows the current
 * user at once and then re-checks authentication from a pooled thread. The model list is read from
 * the switchModel array of AixConfig, and a choice is saved in ConfigState before AixConfig is
 * told to re-apply its settings. init has to run before the tab is used, or the links stay inert.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.fasterxml.jackson.databind.JsonNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.Config;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.enterprise.EnterpriseAuthenticator;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.fenbelor.aixcoder.util.AixSwingUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Home tab of the enterprise edition: the signed-in user of the license server with sign in and
 * sign out, the model to use (when model switching is on), code search, the running model and
 * settings.
 */
public class EnterpriseHome implements IAIXHome {

    private JPanel content;
    private JLabel title;
    private JLabel user;
    private JLabel signInOut;
    private JLabel modelLabel;
    private JComboBox<String> models;
    private JButton openSearchEngineButton;
    private JLabel current_running_model;
    private JLabel settings;
    private JPanel debugPanel;
    private final Project project;
    private final ToolWindow toolWindow;
    private final EnterpriseAuthenticator authenticator = EnterpriseAuthenticator.getInstance();

    public EnterpriseHome(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        this.project = project;
        this.toolWindow = toolWindow;
        $$$setupUI$$$();
    }

    @Override
    public void init() {
        AixSwingUtils.setJLabelAsLink(signInOut, e -> {
            // A null username means signed out, so the same link opens either the sign-in or the
            // sign-out dialog.
            if (authenticator.getUsername() == null) {
                authenticator.showLoginDialog();
            } else {
                authenticator.showLogoutDialog();
            }
        });
        // showUser is posted with invokeLater, so it touches Swing only on the UI thread whichever
        // thread runs the callback.
        Runnable refresh = () -> ApplicationManager.getApplication().invokeLater(this::showUser);
        // The same refresh is passed as both tasks.
        authenticator.addPostAuthChangeTask(refresh, refresh);
        openSearchEngineButton.addActionListener(e -> IAIXHome.onSearchButtonTriggered(project));
        AixSwingUtils.setJLabelAsButton(settings, e -> ShowSettingsUtil.getInstance().showSettingsDialog(project, Config.class));
        initModels();
    }

    /**
     * The names of the configured switchModel entries; choosing one makes the cloud predictions use
     * its url.
     */
    private void initModels() {
        // get returns null when the key is missing, which the check below treats as switching off.
        JsonNode switchModel = AixConfig.getConfig().get("switchModel");
        // Switching needs both the app setting and an array; an object or a string under
        // switchModel hides the picker as well.
        boolean switching = AixAppServiceConfig.getInstance().isModelSwitchingEnabled() && switchModel != null && switchModel.isArray();
        modelLabel.setVisible(switching);
        models.setVisible(switching);
        if (!switching) {
            return;
        }
        // Example: [{"name":"a"},{"other":1},{"name":" "}] adds only a; path and asText("") turn a
        // missing name into empty text instead of null.
        for (JsonNode node : switchModel) {
            String name = node.path("name").asText("");
            if (StringUtils.isNotBlank(name)) {
                models.addItem(name);
            }
        }
        // Restored before the listener is added, so showing the saved choice does not save it
        // again or re-apply the config. On this non-editable combo box a name missing from the
        // list leaves the selection on the first name added.
        if (ConfigState.getInstance().selectedModel != null) {
            models.setSelectedItem(ConfigState.getInstance().selectedModel);
        }
        models.addActionListener(e -> {
            // Each change stores the chosen name and then re-applies the config, in that order, so
            // the re-apply sees the new name.
            ConfigState.getInstance().selectedModel = (String) models.getSelectedItem();
            AixConfig.getInstance().afterConfigApplied();
        });
    }

    private void showUser() {
        String username = authenticator.getUsername();
        // Fixed English texts, unlike the bundle texts set in getContent.
        user.setText(username == null ? "Not signed in" : "Signed in as " + username);
        signInOut.setText(username == null ? "Sign in" : "Sign out");
    }

    @Override
    public JPanel getDebugPanel() {
        return debugPanel;
    }

    @Override
    public JLabel getCurrentRunningModelLabel() {
        return current_running_model;
    }

    @Override
    public AixToolWindowContent getContent() {
        ResourceBundle bundle = ApplicationConfig.getInstance().getGlobalization();
        openSearchEngineButton.setText(bundle.getString("aix_home_button"));
        settings.setText(bundle.getString("aix_home_button_settings"));
        // The icon is chosen once per getContent call; a later theme switch does not change it
        // here.
        title.setIcon(CommonUtil.findIcon("Dark".equals(AiXcoderWindow.getSysTheme()) ? "/icons/8.18/home_title/title_dark.png" : "/icons/8.18/home_title/title.png"));
        CommonUtil.setActiveModel(project, CommonUtil.getExt(), "");
        // Shows what the authenticator already knows, before the background check below can change
        // it.
        showUser();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // The blocking check stays off the UI thread; its result is ignored and the user line
            // is redrawn from getUsername afterwards.
            authenticator.isAuthed(10);
            ApplicationManager.getApplication().invokeLater(this::showUser);
        });
        return new AixToolWindowContent(AixStringUtils.getGlobalString("home.tab_title"), toolWindow, content, true);
    }

    /**
     * Built in the layout of the other home tabs.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        content = new JPanel();
        content.setLayout(new BorderLayout(0, 0));
        final JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new GridLayoutManager(2, 1, new Insets(20, 0, 0, 0), -1, -1, false, false));
        content.add(titlePanel, BorderLayout.NORTH);
        title = new JLabel();
        titlePanel.add(title, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, new Dimension(330, -1), 0, false));
        titlePanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 30), null, 0, false));
        final JPanel panel = new JPanel();
        // Nine rows: user, sign link, spacer, model label, model picker, search button, running
        // model, settings, and a growing spacer that pushes the rest to the top.
        panel.setLayout(new GridLayoutManager(9, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(panel, BorderLayout.CENTER);
        user = label("Not signed in", 15);
        panel.add(user, cell(0));
        signInOut = label("Sign in", 14);
        panel.add(signInOut, cell(1));
        panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 30), null, 0, false));
        modelLabel = label("Model:", 14);
        panel.add(modelLabel, cell(3));
        models = new JComboBox<>();
        // Preferred width 330 pixels, the same as the title and the search button.
        panel.add(models, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(330, -1), null, 0, false));
        openSearchEngineButton = new JButton();
        openSearchEngineButton.setFont(openSearchEngineButton.getFont().deriveFont(Font.PLAIN, 16f));
        openSearchEngineButton.setText("Code Search Engine");
        openSearchEngineButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        panel.add(openSearchEngineButton, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(330, 40), new Dimension(330, -1), 0, false));
        current_running_model = label("Current Model: java(Java)", 14);
        panel.add(current_running_model, cell(6));
        settings = label("Settings", 15);
        panel.add(settings, cell(7));
        panel.add(new Spacer(), new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        debugPanel = new JPanel();
        debugPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(debugPanel, BorderLayout.SOUTH);
    }

    private static JLabel label(String text, int size) {
        JLabel label = new JLabel(text);
        // Only the size changes; the style is kept.
        label.setFont(label.getFont().deriveFont((float) size));
        return label;
    }

    private static GridConstraints cell(int row) {
        // Centred and fixed in both directions, so each row keeps its component's preferred size.
        return new GridConstraints(row, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return content;
    }
}
