/*
 * Builds and refreshes the community home tab, and keeps process-wide static state about the
 * license of the local service. isCheckTrail asks the local endpoint over HTTP and stores the
 * answer in trail; through fetchLogin it also caches the signed-in user in login, and a back-off
 * limits requests after failures. Two periodic tasks on one daemon thread re-run the check, and
 * when the answer changes they call rePro and push the new style to every open home through
 * setProEnableStyle, which hops to the UI thread. Each tab shows the cached state at once in
 * getContent and then refreshes it from a pooled thread, since the HTTP calls block.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.Config;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.fenbelor.aixcoder.util.AixSwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Home tab of the community edition: code search, the pro (online service) state and switch, the
 * running model, settings and links. The pro state comes only from the license check of the local
 * service; nothing here grants it.
 */
public class CommunityHome implements IAIXHome {

    /**
     * Last answer of the license check: -1 not known (the local service did not answer), 0 no
     * license or nobody signed in, 1 license expired, 2 pro.
     */
    private static volatile int trail = -1;
    /**
     * Time of the last request that threw; while trail is still -1 it holds off further requests
     * for RETRY_MILLIS.
     */
    private static volatile long lastFailedCheck = 0;
    private static final long RETRY_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * The pro user of the local service ("pro_username", "pro_token"); empty when nobody is signed
     * in or the service did not answer.
     */
    private static volatile JSONObject login = new JSONObject();
    /**
     * When login was last fetched; 0 means never, so the first readLogin always fetches.
     */
    private static volatile long loginTime = 0;
    private static final long LOGIN_TTL_MILLIS = TimeUnit.MINUTES.toMillis(1);

    /**
     * One daemon thread runs both periodic checks, so those two never overlap each other and the
     * thread does not keep the JVM alive.
     */
    private static final ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "aiXcoder license check");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Each flag is set once its schedule is registered, so repeated calls add no second task.
     */
    private static final AtomicBoolean openMonitored = new AtomicBoolean();
    private static final AtomicBoolean closeMonitored = new AtomicBoolean();

    private JPanel content;
    private JLabel title;
    private JLabel profile;
    private JButton openSearchEngineButton;
    private JLabel proState;
    private JLabel onlineService;
    private JLabel current_running_model;
    private JLabel settings;
    private JLabel support;
    private JLabel about;
    private JPanel debugPanel;
    private final Project project;
    private final ToolWindow toolWindow;
    /**
     * Last theme applied by setTheme; null until the first call, so the first call always applies
     * colours.
     */
    private String upTheme;

    public CommunityHome(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        this.project = project;
        this.toolWindow = toolWindow;
        $$$setupUI$$$();
    }

    /**
     * Asks the local service for the license (/isProfessional: passed, expireDate) and the signed-in
     * user (/userLogin). Returns 2 only when the license passed, has not expired and a user with a
     * token is signed in. After a failed request the service is not asked again for 30 s.
     */
    public static int isCheckTrail() {
        // Back-off: after a failure at t=0, a call at t=10 s returns -1 at once and a call at t=31
        // s asks again. A known answer (0, 1 or 2) never blocks a request.
        if (trail == -1 && System.currentTimeMillis() - lastFailedCheck < RETRY_MILLIS) {
            return -1;
        }
        int state;
        try {
            String response = HttpUtils.getInstance().get(ModuleConfig.getDefaultLocalEndpoint(), "/isProfessional", null, 1000, 3000);
            JSONObject license = JSON.parseObject(response);
            // A JSON null body and passed=false both give 0; the expiry and the user are then not
            // looked at.
            if (license == null || !license.getBooleanValue("passed")) {
                state = 0;
            } else if (isExpired(license.getString("expireDate"))) {
                state = 1;
            } else {
                // Reached only with a passed, unexpired license; fetchLogin also refreshes the
                // cached login, and a blank or missing token drops the state to 0.
                state = StringUtils.isBlank(fetchLogin().getString("pro_token")) ? 0 : 2;
            }
        } catch (Exception e) {
            // Any exception, including one from fetchLogin or the JSON parse, becomes -1 and
            // starts the back-off.
            lastFailedCheck = System.currentTimeMillis();
            state = -1;
        }
        // Written once the request has finished, so readers see either the old answer or the new
        // one.
        trail = state;
        return state;
    }

    /**
     * A missing or unreadable date counts as expired. Example: "2030-01-01T00:00:00.000Z".
     */
    private static boolean isExpired(String expireDate) {
        if (StringUtils.isBlank(expireDate)) {
            return true;
        }
        try {
            // A fresh formatter on each call keeps the non-thread-safe SimpleDateFormat unshared
            // between the monitor and pooled threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
            // The trailing Z becomes a named zone the pattern's Z field can parse:
            // "2030-01-01T00:00:00.000Z" turns into "2030-01-01T00:00:00.000 UTC". A date equal to
            // now counts as expired.
            return format.parse(expireDate.replace("Z", " UTC")).getTime() <= System.currentTimeMillis();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The local service answers the text "null" when nobody is signed in, else result and token.
     */
    private static JSONObject fetchLogin() throws Exception {
        String response = HttpUtils.getInstance().get(ModuleConfig.getDefaultLocalEndpoint(), "/userLogin", null, 1000, 3000);
        JSONObject user = new JSONObject();
        // A blank body and the literal text null both leave user empty, which callers read as
        // signed out.
        if (StringUtils.isNotBlank(response) && !"null".equals(response.trim())) {
            JSONObject json = JSON.parseObject(response);
            user.put("pro_username", json.getString("result"));
            user.put("pro_token", json.getString("token"));
        }
        // The cache is replaced, not merged, so a sign-out clears the old token.
        login = user;
        loginTime = System.currentTimeMillis();
        return user;
    }

    /**
     * The signed-in pro user, asked again when the last answer is older than a minute.
     */
    public static JSONObject readLogin() {
        // Example: fetched at t=0, a call at t=30 s uses the cache and one at t=61 s fetches
        // again.
        if (System.currentTimeMillis() - loginTime > LOGIN_TTL_MILLIS) {
            try {
                fetchLogin();
            } catch (Exception e) {
                // On failure the cache becomes empty but loginTime is left as it was, so the next
                // call tries again.
                login = new JSONObject();
            }
        }
        return new JSONObject(login);
    }

    /**
     * Shows the pro state on every community home tab.
     */
    public static void setProEnableStyle(boolean isProEnable) {
        // Safe to call from any thread in the sense that each home's update is posted to the UI
        // thread through invokeLater.
        AiXcoderWindow.foreachCommunityHome(home ->
                ApplicationManager.getApplication().invokeLater(() -> home.applyProStyle(isProEnable)));
    }

    /**
     * While there is no pro license, checks again every minute, so a license bought or a sign-in
     * made in the local service takes effect.
     */
    public static void monitorVerificationOpen() {
        // Skipped in the enterprise edition; the compare-and-set lets only the first call
        // schedule, even with concurrent callers.
        if (AixAppServiceConfig.getInstance().isEnterprise() || !openMonitored.compareAndSet(false, true)) {
            return;
        }
        // First run one minute after scheduling; while trail is 2 the task does nothing.
        monitor.scheduleWithFixedDelay(() -> {
            if (trail != 2) {
                reverify();
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    /**
     * While pro is on, checks again every ten minutes, so an expired license or a sign-out ends it.
     */
    public static void monitorVerificationClose() {
        if (AixAppServiceConfig.getInstance().isEnterprise() || !closeMonitored.compareAndSet(false, true)) {
            return;
        }
        // Ten-minute fixed delay; when both tasks are scheduled, exactly one of them does work for
        // any value of trail.
        monitor.scheduleWithFixedDelay(() -> {
            if (trail == 2) {
                reverify();
            }
        }, 10, 10, TimeUnit.MINUTES);
    }

    private static void reverify() {
        try {
            // Read before isCheckTrail overwrites trail, so the comparison sees the change; an
            // unchanged answer costs no UI update.
            int before = trail;
            int now = isCheckTrail();
            if (now != before) {
                AixAppServiceConfig.getInstance().rePro();
                // The badge turns on only with both a pro answer and the switch on.
                setProEnableStyle(now == 2 && ConfigState.getInstance().isProEnable);
            }
        } catch (Exception e) {
            // Catching here keeps an exception from cancelling the fixed-delay schedule, which
            // stops for good after an uncaught exception.
            ConsoleWindow.error(e, "license check");
        }
    }

    /**
     * Switches the online (pro) service on or off; the license is checked again either way.
     */
    public static void toggleOnlineService(Project project) {
        AiXCoderConfig config = ConfigState.getInstance();
        // The flag flips at once, before any license check; the check result only affects what the
        // tabs show.
        config.isProEnable = !config.isProEnable;
        AixAppServiceConfig.getInstance().rePro();
        ConsoleWindow.consoleLog(project, "online service " + (config.isProEnable ? "on" : "off"));
        // The HTTP check runs on a pooled thread so the click handler returns at once. When the
        // switch is now off, && skips the check and the badge goes off directly.
        ApplicationManager.getApplication().executeOnPooledThread(() ->
                setProEnableStyle(config.isProEnable && isCheckTrail() == 2));
    }

    @Override
    public void init() {
        // Handlers are wired here rather than in the constructor, so init must run before the
        // links and button react.
        AixSwingUtils.setJLabelAsLink(onlineService, e -> toggleOnlineService(project));
        openSearchEngineButton.addActionListener(e -> IAIXHome.onSearchButtonTriggered(project));
        AixSwingUtils.setJLabelAsButton(settings, e -> ShowSettingsUtil.getInstance().showSettingsDialog(project, Config.class));
        AixSwingUtils.setJLabelAsButton(support, e -> CommonUtil.openUrl(CommonUtil.isEnglish() ? "https://codehelper.example/en/#/Support" : "https://codehelper.example/#/Support"));
        AixSwingUtils.setJLabelAsButton(about, e -> CommonUtil.openUrl(CommonUtil.isEnglish() ? "https://codehelper.example/en" : "https://codehelper.example/"));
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
        profile.setText(bundle.getString("aix_home_profile"));
        openSearchEngineButton.setText(bundle.getString("aix_home_button"));
        settings.setText(bundle.getString("aix_home_button_settings"));
        support.setText(bundle.getString("aix_home_button_support"));
        about.setText(bundle.getString("aix_home_button_about"));
        // Any property change on the panel re-runs setTheme, which returns early while the theme
        // is unchanged.
        content.addPropertyChangeListener(event -> setTheme());
        CommonUtil.setActiveModel(project, CommonUtil.getExt(), "");
        setTheme();
        // Shows the cached answer immediately, for example "not checked" while trail is -1, before
        // the fresh check below replaces it.
        applyProStyle(trail == 2 && ConfigState.getInstance().isProEnable);
        // Once the blocking check returns, every home is refreshed, not just this one.
        ApplicationManager.getApplication().executeOnPooledThread(() ->
                setProEnableStyle(isCheckTrail() == 2 && ConfigState.getInstance().isProEnable));
        return new AixToolWindowContent(AixStringUtils.getGlobalString("home.tab_title"), toolWindow, content, true);
    }

    private void applyProStyle(boolean proOn) {
        // The turn-on/turn-off link follows the switch alone, while the state text also depends on
        // the license answer.
        boolean switchedOn = ConfigState.getInstance().isProEnable;
        ResourceBundle bundle = ApplicationConfig.getInstance().getGlobalization();
        String state;
        // Order matters: proOn wins; otherwise 2 reads off, 1 expired, 0 not signed in, and -1 not
        // checked. Example: trail 2 with the switch off gives home.pro_state.off.
        if (proOn) {
            state = "home.pro_state.on";
        } else if (trail == 2) {
            state = "home.pro_state.off";
        } else if (trail == 1) {
            state = "home.pro_state.expired";
        } else if (trail == 0) {
            state = "home.pro_state.not_signed_in";
        } else {
            state = "home.pro_state.not_checked";
        }
        proState.setText(bundle.getString(state));
        // Bold only while pro is on.
        proState.setFont(proState.getFont().deriveFont(proOn ? Font.BOLD : Font.PLAIN));
        onlineService.setText(bundle.getString(switchedOn ? "home.online_service.turn_off" : "home.online_service.turn_on"));
    }

    private void setTheme() {
        String theme = AiXcoderWindow.getSysTheme();
        // Same theme as last time: the icon is not reloaded and nothing is recoloured.
        if (theme.equals(upTheme)) {
            return;
        }
        upTheme = theme;
        boolean dark = "Dark".equals(theme);
        // Near-white text on the dark theme, near-black otherwise; only the theme named Dark
        // counts as dark.
        Color color = dark ? new Color(253, 254, 254) : new Color(23, 32, 42);
        title.setIcon(CommonUtil.findIcon(dark ? "/icons/8.18/home_title/title_dark.png" : "/icons/8.18/home_title/title.png"));
        // onlineService is left out of this recolouring.
        for (JComponent c : new JComponent[]{profile, openSearchEngineButton, proState, current_running_model, settings, support, about}) {
            c.setForeground(color);
        }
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
        title.setText("");
        titlePanel.add(title, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, new Dimension(330, -1), 0, false));
        titlePanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 30), null, 0, false));
        final JPanel panel = new JPanel();
        // Nine rows: profile, search button, spacer, pro state, service link, running model,
        // spacer, the three tool links, and a growing spacer that pushes the rest to the top.
        panel.setLayout(new GridLayoutManager(9, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(panel, BorderLayout.CENTER);
        profile = label("Search Open Source Code by:", 15);
        panel.add(profile, cell(0));
        openSearchEngineButton = new JButton();
        openSearchEngineButton.setFont(openSearchEngineButton.getFont().deriveFont(Font.PLAIN, 16f));
        openSearchEngineButton.setMargin(new Insets(0, 0, 0, 0));
        openSearchEngineButton.setText("Code Search Engine");
        openSearchEngineButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Minimum height 40 pixels and preferred width 330, the same width as the title.
        panel.add(openSearchEngineButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(330, 40), new Dimension(330, -1), 0, false));
        panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 30), null, 0, false));
        proState = label("", 14);
        panel.add(proState, cell(3));
        onlineService = label("", 14);
        panel.add(onlineService, cell(4));
        current_running_model = label("Current Model: java(Java)", 14);
        panel.add(current_running_model, cell(5));
        panel.add(new Spacer(), new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 30), null, 0, false));
        final JPanel tools = new JPanel();
        tools.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel.add(tools, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        settings = label("Settings", 15);
        tools.add(settings, cell(0));
        support = label("User Guide", 15);
        tools.add(support, cell(1));
        about = label("About", 15);
        tools.add(about, cell(2));
        panel.add(new Spacer(), new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        // Empty here; getDebugPanel exposes it.
        debugPanel = new JPanel();
        debugPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        content.add(debugPanel, BorderLayout.SOUTH);
    }

    private static JLabel label(String text, int size) {
        JLabel label = new JLabel(text);
        // deriveFont(float) changes only the size and keeps the style.
        label.setFont(label.getFont().deriveFont((float) size));
        return label;
    }

    private static GridConstraints cell(int row) {
        // Centred, not stretched and fixed in both directions, so each row keeps its component's
        // preferred size.
        return new GridConstraints(row, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return content;
    }
}
