/*
 * Checks for, installs and updates a local completion server and the plugin that drives it, and
 * answers whether a file extension is supported. The module's init starts an hourly background
 * job, and each run calls checkForUpdates, checkPluginVersion and checkConfigPluginVersion in that
 * order, but only while the plugin is enabled. checkForUpdates first waits for an open project,
 * then reads the newest server version and build number from enterprise config, a config-update
 * URL or a preview or release endpoint. It then either starts an installed server, reports a
 * failed lookup, or asks the user where to install before handing off to download.
 */
package com.fenbelor.aixcoder.module.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.net.HttpConfigurable;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.util.AixFileUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All update logic is static, so scheduled runs, notification actions and other callers share it;
 * only init and the two plugin checks need an instance.
 */
public class VersionUpdateModule implements com.fenbelor.aixcoder.module.Module {
    private static final long up_time=0;
    private static final Map<String, Boolean> thisVersionIsNoLongerPrompt = new HashMap<>();
    private static final Long reminderTime = 0L;

    /**
     * Blocks the calling thread while it waits for projects and makes network calls, so callers
     * run it off the UI thread.
     */
    public static void checkForUpdates() {
        if (!CommonUtil.isLocalServiceEnabled()) {
            return;
        }
        // 18000 rounds of a 100 ms sleep gives 1,800,000 ms, so it waits at most 30 minutes for a
        // project. After that it goes on even if none has opened.
        int time = 180 * 100;
        for (int i = 0; i < time; i++) {
            Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
            if (openProjects.length != 0) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // A null version and a build number of 0 mean "unknown". Later steps test for exactly
        // these values.
        String v = null;
        int buildNumber = 0;
        // The enterprise setting takes precedence. Its version and build number come from the
        // already loaded localserver config object, and a missing key leaves the unknown default
        // in place.
        if (AixAppServiceConfig.getInstance().isEnterprise()) {
            JSONObject localserver = AixConfig.getInstance().getLocalserver();
            if (localserver.containsKey("version")) {
                v = localserver.getString("version");
            }
            if (localserver.containsKey("buildnum")) {
                buildNumber = localserver.getInteger("buildnum");
            }
        } else {
            AixAppServiceConfig serviceConfig = AixAppServiceConfig.getInstance();
            // In config-update mode the version object is fetched from the configured remote URL
            // rather than from the built-in endpoints.
            if (serviceConfig.isConfigUpdate()) {
                JSONObject localServer = serviceConfig.getLocalServer2(serviceConfig.getConfigUpdateRemoteVersionUrl());
                if (localServer.containsKey("version")) {
                    v = localServer.getString("version");
                }
                if (localServer.containsKey("buildnum")) {
                    buildNumber = localServer.getInteger("buildnum");
                }
            } else {
                // Preview builds read their version and build number from the dev endpoint
                // properties, and all other builds use the release endpoints. Each value comes
                // from its own request.
                if (CommonUtil.isPreview()) {
                    v = getVersion(AixApplication.getProperty("version.dev.endpoint"));
                    buildNumber = getBuildNumber(AixApplication.getProperty("buildnumber.dev.endpoint"));
                } else {
                    v = getVersion(AixApplication.getProperty("version.endpoint"));
                    buildNumber = getBuildNumber(AixApplication.getProperty("buildnumber.endpoint"));
                }
            }
        }

        // With no remote version, an installed executable is simply started. Otherwise the user is
        // told the download failed and is offered retry or manual install.
        if (v == null) {
            if (new File(LocalService.getExePath()).exists()) {
                AutoHint_local.startLocalServer(null);
            } else {
                final Locale aDefault = Locale.getDefault();
                final String language = aDefault.getLanguage();
                final String installPage;
                // Only a default locale whose language is exactly "zh" gets the first install
                // page; every other language gets the second.
                if (language.equals("zh")) {
                    installPage = "https://vendor.example/#/localServer";
                } else {
                    installPage = "https://vendor.example/en/#/localServer";
                }
                String localserver = LocalService.getServerPath();
                ResourceBundle globalization = ApplicationConfig.getInstance().getGlobalization();

                // When isZhaoHang is true the alternate message key is used. Both messages receive
                // the same two format arguments.
                String downloadFailedContent =
                        globalization.getString(
                                AixAppServiceConfig.getInstance().isZhaoHang()
                                        ? "download_failed_content_cmb"
                                        : "download_failed_content");
                // The content is formatted with the install page first and the local server path
                // second, so the resource strings must use their placeholders in that order.
                PluginConfig.notification(
                        0,
                        ApplicationConfig.getInstance().getGlobalization().getString("download_failed_title"),
                        String.format(
                                downloadFailedContent, installPage, localserver),
                        NotificationType.ERROR,
                        new NotificationAction(globalization.getString("retry_name")) {
                            @Override
                            public void actionPerformed(
                                    @NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                notification.hideBalloon();
                                // The retry runs on a pooled thread, which keeps the waiting loop
                                // and network calls of checkForUpdates off the thread that
                                // delivered the click.
                                ApplicationManager.getApplication().executeOnPooledThread(() -> checkForUpdates());
                            }
                        },
                        new NotificationAction(globalization.getString("manual_install_name")) {
                            @Override
                            public void actionPerformed(
                                    @NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                notification.hideBalloon();
                                CommonUtil.openUrl(installPage);
                            }
                        });
            }
            System.out.println("获取不到最新版本");
        } else {
            ResourceBundle globalization = ApplicationConfig.getInstance().getGlobalization();
            // The dialog appears only when there is no installed executable and no server path
            // configured. Otherwise the download decision is made at once in the else branch.
            if (!new File(LocalService.getExePath()).exists() && !LocalService.isServerPath()) {
                // The lambda can capture only effectively final locals, and v and buildNumber are
                // reassigned above, so their values are copied first.
                int finalBuildNumber = buildNumber;
                String finalV = v;
                // Dialogs and file choosers are Swing UI, so this work is queued onto the event
                // thread instead of running on the current background thread.
                ApplicationManager.getApplication().invokeLater(() -> {
                    // A modal Yes/No dialog that shows the default install location. Yes maps to
                    // OK, so showAndGet returns true for it.
                    class MessageDialogWrapper extends DialogWrapper {
                        protected MessageDialogWrapper() {
                            super(true); // use current window as parent
                            init();
                            setTitle(globalization.getString("aiXcoderInstallLocation"));
                            setOKButtonText("Yes");
                            setCancelButtonText("No");
                        }

                        @Nullable
                        @Override
                        protected JComponent createCenterPanel() {
                            // An HTML label lets the message and the path sit on two separate
                            // paragraphs inside one JLabel.
                            JPanel dialogPanel = new JPanel(new BorderLayout());
                            String format = String.format(
                                    "<html><p>%s</p><p>%s</p></html>",
                                    globalization.getString("aiXcoderInstallLocationMsg"), LocalService.getServerPath());
                            JLabel label = new JLabel(format);
                            // The fixed 500 by 50 preferred size leaves room for the two HTML
                            // paragraphs.
                            label.setPreferredSize(new Dimension(500, 50));
                            dialogPanel.add(label, BorderLayout.CENTER);
                            return dialogPanel;
                        }
                    }

                    // Yes installs into the default server path. No lets the user pick a directory
                    // instead.
                    boolean b = new MessageDialogWrapper().showAndGet();
                    if (b) {
                        download(finalV, finalBuildNumber);
                    } else {
                        boolean goOn;
                        // Only directories can be chosen. The chooser starts at the default server
                        // path when it exists, and a null directory makes JFileChooser fall back
                        // to its own default.
                        JFileChooser fileChooser = new JFileChooser();
                        fileChooser.setDialogTitle(globalization.getString("whereToInstall"));
                        File defaultServerPath = new File(LocalService.getServerPath());
                        fileChooser.setCurrentDirectory(defaultServerPath.exists() ? defaultServerPath : null);
                        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                        goOn = true;
                        // The chooser keeps reopening until the user picks an acceptable directory
                        // or cancels, and either of those clears goOn.
                        while (goOn) {
                            int option = fileChooser.showOpenDialog(null);
                            if (option == JFileChooser.APPROVE_OPTION) {
                                File selectedFile = fileChooser.getSelectedFile();
                                String selectedPath = selectedFile.getAbsolutePath();
                                String[] children = new File(selectedPath).list();
                                // File.list returns null when the path is not a readable
                                // directory. Such a path, or one that fails the permission check,
                                // is rejected and the chooser opens again.
                                if (AixFileUtils.isFullyPermittedFile(selectedFile) && children != null) {
                                    goOn = false;
                                    // A non-empty directory that does not already hold the server
                                    // executable gets a fixed subfolder appended. For example,
                                    // choosing a home folder with other files installs into a new
                                    // subfolder there, while an empty folder or an existing
                                    // install folder is used as chosen.
                                    if (children.length > 0
                                            && !Arrays.asList(children)
                                            .contains(new File(LocalService.getExePath()).getName())) {
                                        selectedPath = FilenameUtils.concat(selectedPath, "aiXcoderServer");
                                    }
                                    // The chosen path is saved as serverPath in the local config
                                    // before download, so the install location takes effect for
                                    // the download and later runs.
                                    JSONObject localConfig = AixAppServiceConfig.getInstance().getLocalConfig();
                                    localConfig.put("serverPath", selectedPath);
                                    AixAppServiceConfig.getInstance().saveLocalConfig(localConfig);
                                    download(finalV, finalBuildNumber);
                                } else {
                                    // The warning is shown over the chooser, and because goOn
                                    // stays true the loop reopens the chooser afterwards.
                                    JOptionPane.showMessageDialog(
                                            fileChooser,
                                            globalization.getString("invalid_chosen_server_path_alert.message"),
                                            globalization.getString("invalid_chosen_server_path_alert.title"),
                                            JOptionPane.WARNING_MESSAGE,
                                            CommonUtil.findIcon("/icons/logo.png"));
                                }
                            } else {
                                // Closing or cancelling the chooser ends the loop and offers a
                                // retry notification instead of downloading.
                                goOn = false;
                                cancelInstallation(globalization);
                            }
                        }
                    }
                });
            } else {
                download(v, buildNumber);
            }
        }
    }

    /**
     * Tells the user the install was cancelled. Yes reruns the full check on a pooled thread, and
     * No only hides the balloon.
     */
    private static void cancelInstallation(ResourceBundle globalization) {
        PluginConfig.notificationOneIde(
                "安装取消",
                0,
                globalization.getString("installCancelled"),
                globalization.getString("tryAgain"),
                NotificationType.WARNING,
                new NotificationAction("Yes") {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                        notification.hideBalloon();
                        ApplicationManager.getApplication().executeOnPooledThread(() -> checkForUpdates());
                    }
                },
                new NotificationAction("No") {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                        notification.hideBalloon();
                    }
                });
    }

    /**
     * Compares the remote version and build with the installed ones and calls forceUpdate only
     * when the remote copy is newer.
     */
    private static void download(String v, int buildNumber) {
        System.out.println(v);
        String localVersion = LocalService.getVersion();
        int localBuildNumber = LocalService.getBuildNumber();
        boolean doUpdate;
        boolean dowAll = false;
        // A higher remote version triggers an update with dowAll false.
        if (versionCompare(localVersion, v) < 0) {
            System.out.println("New aiXCoder version is available: " + v);
            doUpdate = true;
        } else if (versionCompare(localVersion, v) == 0 && buildNumber != 0 && buildNumber > localBuildNumber) {
            System.out.println("AiXCoder is up to date");
            doUpdate = true;
            dowAll = true;
        } else {
            System.out.println("AiXCoder is up to date");
            doUpdate = false;
        }
        if (doUpdate) {
            LocalService.forceUpdate(localVersion, v, dowAll, localBuildNumber);
        }
    }

    /**
     * Fetches the newest version tag as plain text. On any I/O failure or an unexpected body it
     * returns null, which checkForUpdates treats as "no version".
     */
    private static String getVersion(String updateURL) {
        Request get = Request.Get(updateURL);
        String versionJson = null;
        try {
            // When the IDE is set to use an HTTP proxy, the request goes through that host and
            // port, joined as host:port.
            final boolean use_http_proxy = HttpConfigurable.getInstance().USE_HTTP_PROXY;
            if (use_http_proxy) {
                final String proxy_host = HttpConfigurable.getInstance().PROXY_HOST;
                final int proxy_port = HttpConfigurable.getInstance().PROXY_PORT;
                get.viaProxy(HttpHost.create(String.join(":", proxy_host, String.valueOf(proxy_port))));
            }
            // One-second connect and socket timeouts stop an unreachable endpoint from holding up
            // the update run for long.
            versionJson = get.connectTimeout(1000).socketTimeout(1000).execute().returnContent().asString();
            // Only a body that begins with "v" is kept as a version tag; any other body becomes
            // null.
            if(!versionJson.startsWith("v")){
                versionJson=null;
            }
        } catch (IOException ignored) {
        }
        if (versionJson == null) return null;

        if (!versionJson.startsWith("{") || !versionJson.endsWith("}")) return versionJson;
        try {
            System.out.println(versionJson);
            JSONObject newVersions = JSON.parseObject(versionJson);
            return newVersions.getString("tag_name");
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Reads the build number as a plain integer body. A network error, a non-numeric body or
     * out-of-range digits all give 0.
     */
    private static int getBuildNumber(String updateURL) {
        Request get = Request.Get(updateURL);
        int versionJson = 0;
        try {
            boolean use_http_proxy = HttpConfigurable.getInstance().USE_HTTP_PROXY;
            if (use_http_proxy) {
                String proxy_host = HttpConfigurable.getInstance().PROXY_HOST;
                int proxy_port = HttpConfigurable.getInstance().PROXY_PORT;
                get.viaProxy(HttpHost.create(String.join(":", proxy_host, String.valueOf(proxy_port))));
            }
            versionJson = Integer.parseInt(get.connectTimeout(1000).socketTimeout(1000).execute().returnContent().asString());
        } catch (Exception ignored) {
        }
        return versionJson;
    }

    /**
     * An overload that ignores its argument; it checks the local-service flag and then delegates
     * to checkForUpdates.
     */
    public static void checkForUpdates(int ignored) {
        if (!CommonUtil.isLocalServiceEnabled()) {
            return;
        }
        checkForUpdates();
    }

    /**
     * Compares dotted versions segment by segment with parseVersion. Callers only test whether the
     * result is negative or zero. For example, "1.2.3" against "1.10" returns -1 because 2 is less
     * than 10, and "1.2a" sorts below "1.2" because "2a" parses to 1.9.
     */
    private static int versionCompare(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int i;

        // Only the segments both versions share are compared here, and the first difference
        // decides the result.
        for (i = 0; i < parts1.length && i < parts2.length; ++i) {
            double iv1 = parseVersion(parts1[i]);
            double iv2 = parseVersion(parts2[i]);

            if (iv1 != iv2) {
                return iv1 - iv2 < 0 ? -1 : 1;
            }
        }
        // The first version is longer, so its next segment decides. "1.2.5" against "1.2" returns
        // ceil(5) = 5, which is positive, and "1.2.0" against "1.2" returns 0, so the two count as
        // equal.
        if (i < parts1.length) {
            double iv1 = parseVersion(parts1[i]);
            return iv1 < 0 ? -1 : (int) Math.ceil(iv1);
        }
        // The second version is longer. "1.2" against "1.2.5" returns -1, and "1.2" against
        // "1.2.0" gives ceil(0) = 0, so they are equal.
        if (i < parts2.length) {
            double iv2 = parseVersion(parts2[i]);
            return -iv2 < 0 ? -1 : (int) Math.ceil(iv2);
        }
        return 0;
    }

    // Returns the numeric part of a version segment, reduced by 0.1 if a suffix follows it; -1 if it has no digits
    static double parseVersion(String v) {
        // An empty segment, as between the two dots of "1..2", counts as 0.
        if (v.isEmpty()) {
            return 0;
        }
        // The segment is optional non-digits, then digits, then any rest. A segment such as "1a2"
        // gives the digits 1 with the suffix "a2".
        // A run of digits longer than int range makes parseInt throw NumberFormatException.
        Pattern p = Pattern.compile("^(\\D*)(\\d*)(.*)$");
        Matcher m = p.matcher(v);
        //noinspection ResultOfMethodCallIgnored
        m.find();

        // A segment with no digits, such as "beta", ranks at -1, below an empty segment and below
        // any numbered one.
        if (m.group(2).isEmpty()) {
            return -1;
        }
        // Leading non-digits are dropped, so "v1" parses as 1, and a tag such as "v1.2.3" compares
        // the same as "1.2.3".
        double number = Integer.parseInt(m.group(2));
        // Any text after the digits lowers the value by 0.1, so "10rc" gives 9.9, which sorts
        // below "10" and above "9".
        if (!m.group(3).isEmpty()) {
            number -= 0.1;
        }
        return number;
    }

    /**
     * Answers from a fresh download of the language map on every call. An extension missing from
     * the map, or a failed download, gives false.
     */
    public static boolean isSupport(String ext) {
        JSONObject json = getLanguageJson();
        if (json.containsKey(ext)) {
            return json.getBoolean(ext);
        }
        return false;
    }

    /**
     * Fetches the extension-to-support map with three-second timeouts, using the IDE proxy
     * settings. Any failure is printed and yields an empty object, so lookups find no keys.
     */
    private static JSONObject getLanguageJson() {
        Request get = Request.Get("https://images.vendor.example/localservice/releases3/language.json");
        try {
            boolean use_http_proxy = HttpConfigurable.getInstance().USE_HTTP_PROXY;
            if (use_http_proxy) {
                String proxy_host = HttpConfigurable.getInstance().PROXY_HOST;
                int proxy_port = HttpConfigurable.getInstance().PROXY_PORT;
                get.viaProxy(HttpHost.create(String.join(":", proxy_host, String.valueOf(proxy_port))));
            }
            String responseText = get.connectTimeout(3000).socketTimeout(3000).execute().returnContent().asString();
            return JSON.parseObject(responseText);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Does nothing when the local service is disabled; otherwise it starts the hourly check.
     */
    @Override
    public void init() {
        if (!CommonUtil.isLocalServiceEnabled()) {
            return;
        }
        // 开启定时任务，每隔一小时执行一次
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // A fixed delay counts 60 minutes from the end of one run, so a run that waits up to 30
        // minutes for a project pushes back the next one. scheduleWithFixedDelay stops all later
        // runs once one run throws.
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            // 插件启用状态下
            if (ConfigState.getInstance().enabled) {
                checkForUpdates();
                checkPluginVersion();
                checkConfigPluginVersion();
            }
        }, 0, 60, TimeUnit.MINUTES); // 1小时执行一次
    }


    /**
     * 插件版本更新检测
     */
    private void checkPluginVersion() {
        // 如果是私有云部署
        if (AixAppServiceConfig.getInstance().isEnterprise()) {
            // Runs only for enterprise deployments and reads the version manifest URL from the
            // enterprise config.
            String remoteVersionUrl = AixConfig.getInstance().getValue("remoteVersionUrl");
            // The manifest is fetched only when the URL is non-blank and the connection probe with
            // the value 300 succeeds.
            if (StringUtils.isNotBlank(remoteVersionUrl) && CommonUtil.isConnection(remoteVersionUrl, 300, null)) {
                // 拿到远程地址的值
                try {
                    String s = null;
                    try {
                        // A failed fetch or a malformed URL is printed and ends this check.
                        s = HttpUtils.getInstance().get(new URIBuilder(remoteVersionUrl).build());
                    } catch (Exception ioException) {
                        ioException.printStackTrace();
                        return;
                    }
                    if (s != null) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(s);
                            String osType = "";
                            String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
                            // The mac and darwin test must come before the win test, because
                            // "darwin" contains "win" and would otherwise be taken as Windows.
                            if ((OS.indexOf("mac") >= 0) || (OS.indexOf("darwin") >= 0)) {
                                boolean appleM1 = LocalService.isAppleM1();
                                osType = appleM1 ? "mac-m1" : "mac";
                            } else if (OS.contains("win")) {
                                osType = "win";
                            } else if (OS.contains("nux")) {
                                osType = "linux";
                            } else {
                                // Any unrecognised operating system falls back to the Windows
                                // entry.
                                osType = "win";
                            }
                            boolean key = jsonObject.containsKey(osType);
                            if (key) {
                                // 按IDE版本年份确定对应的平台键
                                Map<String, String> userPredictInfo = ApplicationConfig.getInstance().getUserPredictInfo();
                                String ide_type = userPredictInfo.get("ide_type");
                                if (ide_type.contains("2018")) {
                                    ide_type = "jetbrains2018";
                                } else if (ide_type.contains("2019")) {
                                    ide_type = "jetbrains2019";
                                } else if (ide_type.contains("2020")) {
                                    ide_type = "jetbrains2020";
                                } else if (ide_type.contains("2021")) {
                                    ide_type = "jetbrains2021";
                                } else if (ide_type.contains("2022")) {
                                    ide_type = "jetbrains2022";
                                }
                                // The manifest is nested by OS, then IDE key, then language, and
                                // the java entry holds versionCode, description and
                                // displayversion.
                                JSONObject object = jsonObject.getJSONObject(osType);
                                // 判断对应版本
                                if (object.containsKey(ide_type)) {

                                    JSONObject jetbrains = object.getJSONObject(ide_type);
                                    // 判断对应语言版本
                                    boolean hasJava = jetbrains.containsKey("java");
                                    if (hasJava) {
                                        JSONObject javaObj = jetbrains.getJSONObject("java");
                                        int remoteVersion = 0;
                                        // The local version is the integer code.version property.
                                        // A missing or non-numeric value throws, and the
                                        // surrounding catch prints it.
                                        int localVersion = Integer.parseInt(AixApplication.getProperty("code.version"));
                                        if (javaObj.containsKey("versionCode")) {
                                            remoteVersion = javaObj.getIntValue("versionCode");
                                        }
                                        String description = "";
                                        if (javaObj.containsKey("description")) {
                                            description = javaObj.getString("description");
                                        }
                                        String displayversion = "";
                                        if (javaObj.containsKey("displayversion")) {
                                            displayversion = javaObj.getString("displayversion");
                                        }
                                        // Zero on either side means the version is unknown, so no
                                        // comparison is made.
                                        if (remoteVersion == 0 || localVersion == 0) {
                                            System.out.println("获取不到版本号");
                                            return;
                                        }
                                        // Only a strictly larger remote code shows a notice. For
                                        // example, a local 11 against a remote 12 notifies, and 12
                                        // against 12 does not.
                                        if (remoteVersion > localVersion) {
                                            PluginConfig.notification(
                                                    0, "aiXcoder",
                                                    "插件发现新版本"+ displayversion +"："+ description,
                                                    NotificationType.INFORMATION,
                                                    new NotificationAction("点击更新插件") {
                                                        @Override
                                                        public void actionPerformed(@NotNull AnActionEvent anActionEvent,
                                                                                    @NotNull Notification notification) {
                                                            notification.hideBalloon();
                                                            // The action hides the balloon and hands the custom
                                                            // URI to the system opener instead of updating in
                                                            // place.
                                                            CommonUtil.openUrl("aixcoder://open");
                                                        }
                                                    });
                                            System.out.println("有新版本提示");
                                        } else {
                                            System.out.println("没有更新的版本号");
                                        }
                                    } else {
                                        System.out.println("找不到对应语言");
                                    }
                                } else {
                                    System.out.println("找不到对应idea平台");
                                }
                            } else {
                                System.out.println("找不到对应的平台");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }

    /**
     * 插件配置版本更新检测
     */
    private void checkConfigPluginVersion() {
        // 如果是配置更新模块
        if (AixAppServiceConfig.getInstance().isConfigUpdate()) {
            // Runs only in config-update mode, and its manifest URL comes from the app service
            // config rather than the enterprise config.
            String remoteVersionUrl = AixAppServiceConfig.getInstance().getConfigUpdateRemoteVersionUrl();
            // Unlike the enterprise check, there is no reachability probe here, so an unreachable
            // URL shows up as a failed fetch.
            if (StringUtils.isNotBlank(remoteVersionUrl)) {
                // 拿到远程地址的值
                try {
                    String s = null;
                    try {
                        // A failed fetch or a malformed URL is printed and ends this check.
                        s = HttpUtils.getInstance().get(new URIBuilder(remoteVersionUrl).build());
                    } catch (Exception ioException) {
                        ioException.printStackTrace();
                        return;
                    }
                    if (s != null) {
                        try {
                            // The manifest is read through the same OS, IDE key and java nesting
                            // as in the enterprise check.
                            JSONObject jsonObject = JSON.parseObject(s);
                            String osType = "";
                            String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
                            // The mac and darwin test comes first because "darwin" also contains
                            // "win".
                            if ((OS.indexOf("mac") >= 0) || (OS.indexOf("darwin") >= 0)) {
                                boolean appleM1 = LocalService.isAppleM1();
                                osType = appleM1 ? "mac-m1" : "mac";
                            } else if (OS.contains("win")) {
                                osType = "win";
                            } else if (OS.contains("nux")) {
                                osType = "linux";
                            } else {
                                osType = "win";
                            }
                            boolean key = jsonObject.containsKey(osType);
                            if (key) {
                                // 按IDE版本年份确定对应的平台键
                                Map<String, String> userPredictInfo = ApplicationConfig.getInstance().getUserPredictInfo();
                                // The ide_type year is mapped to a key exactly as in
                                // checkPluginVersion, and a value without a known year is used as
                                // it stands.
                                String ide_type = userPredictInfo.get("ide_type");
                                if (ide_type.contains("2018")) {
                                    ide_type = "jetbrains2018";
                                } else if (ide_type.contains("2019")) {
                                    ide_type = "jetbrains2019";
                                } else if (ide_type.contains("2020")) {
                                    ide_type = "jetbrains2020";
                                } else if (ide_type.contains("2021")) {
                                    ide_type = "jetbrains2021";
                                } else if (ide_type.contains("2022")) {
                                    ide_type = "jetbrains2022";
                                }
                                JSONObject object = jsonObject.getJSONObject(osType);
                                // 判断对应版本
                                if (object.containsKey(ide_type)) {

                                    JSONObject jetbrains = object.getJSONObject(ide_type);
                                    // 判断对应语言版本
                                    boolean hasJava = jetbrains.containsKey("java");
                                    if (hasJava) {
                                        JSONObject javaObj = jetbrains.getJSONObject("java");
                                        int remoteVersion = 0;
                                        // The same integer code.version property is the local side
                                        // of the comparison.
                                        int localVersion = Integer.parseInt(AixApplication.getProperty("code.version"));
                                        if (javaObj.containsKey("versionCode")) {
                                            remoteVersion = javaObj.getIntValue("versionCode");
                                        }
                                        String description = "";
                                        if (javaObj.containsKey("description")) {
                                            description = javaObj.getString("description");
                                        }
                                        String displayversion = "";
                                        if (javaObj.containsKey("displayversion")) {
                                            displayversion = javaObj.getString("displayversion");
                                        }
                                        // Either code being 0 means it is unknown, and the check
                                        // stops without notifying.
                                        if (remoteVersion == 0 || localVersion == 0) {
                                            System.out.println("获取不到版本号");
                                            return;
                                        }
                                        // A notice appears only when the remote code is strictly
                                        // greater than the local one.
                                        if (remoteVersion > localVersion) {
                                            PluginConfig.notification(
                                                    0, "aiXcoder",
                                                    "插件发现新版本"+ displayversion +"："+ description,
                                                    NotificationType.INFORMATION,
                                                    new NotificationAction("点击更新插件") {
                                                        @Override
                                                        public void actionPerformed(@NotNull AnActionEvent anActionEvent,
                                                                                    @NotNull Notification notification) {
                                                            notification.hideBalloon();
                                                            CommonUtil.openUrl("aixcoder://open");
                                                        }
                                                    });
                                            System.out.println("有新版本提示");
                                        } else {
                                            System.out.println("没有更新的版本号");
                                        }
                                    } else {
                                        System.out.println("找不到对应语言");
                                    }
                                } else {
                                    System.out.println("找不到对应idea平台");
                                }
                            } else {
                                System.out.println("找不到对应的平台");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }

}
