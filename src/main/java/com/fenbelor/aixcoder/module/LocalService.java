/*
 * Manages a local server process for the plugin: it finds the install folder under the user's
 * home, makes the server files executable, launches the server in a background task and waits
 * until its endpoint answers. It also warms the server up, reads its version files, downloads
 * updates, and kills it by the PIDs stored in lock files. Every path is built from the static
 * homedir, which on macOS points into Library/Application Support. The lastOpenFailed flag is
 * shared by openurl, launchLocalServer and forceUpdate. openurl sets it to 1 and skips any request
 * while it stays 1; the launch and update paths set it back to 0 on start failure, on success, and
 * after an update attempt. An update that succeeds runs closeLocalService and then
 * AutoHint_local.startLocalServer.
 */
package com.fenbelor.aixcoder.module;

import com.alibaba.fastjson.JSONObject;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.PluginStart;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.AiXUpdater;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.impl.VersionUpdateModule;
import com.fenbelor.aixcoder.toolWindow.IndexApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LocalService {
    /**
     * Works as a 0/1 gate rather than a counter. While it is 1, openurl returns at once, so a
     * launch requested while another is under way, or while forceUpdate is stopping the server to
     * unpack files, is dropped. Because it is volatile, writes from background tasks and pooled
     * threads are seen by the thread that calls openurl. The check against 1 unboxes the Integer.
     */
    public static volatile Integer lastOpenFailed = 0;
    /**
     * Base directory for every aiXcoder path in this class. The static block below rewrites it on
     * macOS, and static initialisers run in order before any method can use it.
     */
    static String homedir = System.getProperty("user.home");

    static {
        // On macOS the data lives under Library/Application Support instead of directly in the
        // home folder, e.g. /Users/u becomes /Users/u/Library/Application Support.
        if (OsCheck.getOperatingSystemType() == OSType.MacOS)
            homedir = Paths.get(homedir, "Library", "Application Support").toAbsolutePath().toString();
    }

    /**
     * aiXcoder/installer
     */
    private static String getDefaultInstallerPath() {
        // Creates the installer folder as a side effect, so the default branch of getServerPath
        // can create directories even when it only needs a path string.
        Path path = Paths.get(homedir, "aiXcoder", "installer");
        if (!path.toFile().exists()) {
            path.toFile().mkdirs();
        }
        return path.toString();
    }

    /**
     * Resolves each segment in order under the aiXcoder folder, e.g. ("a", "b") gives
     * <homedir>/aiXcoder/a/b. Only the aiXcoder root is created, not the segments, and with no
     * arguments the root itself is returned.
     */
    public static Path getPathInAiXcoderHome(String... subPaths) {
        Path path = getAiXcoderPath();
        for (String subPath : subPaths) {
            path = path.resolve(subPath);
        }
        return path;
    }

    public static Path getAiXcoderPath() {
        Path path = Paths.get(homedir, "aiXcoder");
        if (!path.toFile().exists()) {
            path.toFile().mkdirs();
        }
        return path;
    }

    public static String getStringAiXcoderPath() {
        return getAiXcoderPath().toString();
    }

    public static boolean isMacOS() {
        return OsCheck.getOperatingSystemType() == OSType.MacOS;
    }

    public static boolean isWindows() {
        return OsCheck.getOperatingSystemType() == OSType.Windows;
    }

    public static boolean isAppleM1() {
        return OsCheck.isAppleM1();
    }


    /**
     * Marks the whole server tree as executable with chmod -R 755 before a launch. Windows,
     * detected by a lower-cased os.name containing "win", is skipped. The call blocks until chmod
     * exits, and a failure is only printed, so openurl still goes on to launch.
     */
    public static void authorize() {
        String osName = System.getProperty("os.name");
        if (!osName.toLowerCase().contains("win")) {
            ProcessBuilder processBuilder = new ProcessBuilder("chmod", "-R", "755", getServerPath());
            try {
                Process process = processBuilder.start();
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the OS tool whether a process with this PID is running and returns the PID text it
     * reports. Null comes back for a null input, on systems other than Windows and macOS, and when
     * the command throws before a result is set.
     */
    public static String getActivePid(String pid) {
        if (pid == null) return null;

        String result = null;
        try {
            Process p;
            BufferedReader input;
            switch (OsCheck.getOperatingSystemType()) {
                case Windows:
                    // The where clause names the PID, and the loop below still skips lines, such
                    // as the column header, that lack the PID text.
                    p = Runtime.getRuntime().exec(String.format("wmic process where processid=%s get executablepath, name, processid", pid));
                    // wmic only exits once its stdin is closed.
                    p.getOutputStream().close();
                    input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String tmpLine;
                    while ((tmpLine = input.readLine()) != null) {
                        if (!tmpLine.contains(pid))
                            continue;
                        // Takes the last whitespace-separated token of the first matching row that
                        // has at least two tokens, e.g. a row ending in 1234 yields "1234".
                        String[] resultSplits = tmpLine.trim().split("\\s+");
                        if (resultSplits.length >= 2) {
                            result = resultSplits[resultSplits.length - 1].trim();
                            break;
                        }
                    }
                    p.waitFor();
                    break;
                case MacOS:
                    // The pid= format prints only the PID column with an empty header, so the
                    // output is just the number when the process is alive.
                    p = Runtime.getRuntime().exec(new String[]{"ps", "-p", pid, "-o", "pid="});
                    input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    StringBuilder output = new StringBuilder();
                    while ((tmpLine = input.readLine()) != null) {
                        output.append(tmpLine).append("\n");
                    }

                    // The first token is the result. When ps prints nothing, the trimmed text is
                    // empty and split returns a single empty token, so a process that is not
                    // running yields an empty string rather than null.
                    String[] resultSplits = output.toString().trim().split("\\s+", 2);
                    if (resultSplits.length > 0) {
                        result = resultSplits[0].trim();
                    }

                    p.waitFor();
                    break;
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the PID written to .router.lock and checks it with getActivePid. A missing or
     * unreadable lock file prints the error and returns null. This path is built straight from
     * homedir, so the aiXcoder folder is not created here.
     */
    public static String getLocalServerPid() {
        Path lockfile = Paths.get(homedir, "aiXcoder", ".router.lock");
        try {
            String startPid = new String(Files.readAllBytes(lockfile), "UTF-8").trim();
            return getActivePid(startPid);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A non-blank serverPath in the local config wins. Otherwise the result is
     * <installer>/localserver2/current/server, joined with FilenameUtils.concat, and
     * getDefaultInstallerPath creates the installer folder along the way. getExePath, getVersion,
     * getBuildNumber, authorize and forceUpdate all resolve against this path.
     */
    public static String getServerPath() {
        JSONObject localConfig = AixAppServiceConfig.getInstance().getLocalConfig();
        String serverPath = localConfig.getString("serverPath");
        String p = StringUtils.isBlank(serverPath) ? null : serverPath;
        if (p == null) {
            p = FilenameUtils.concat(FilenameUtils.concat(FilenameUtils.concat(getDefaultInstallerPath(), "localserver2"), "current"), "server");
        }
        return p;
    }

    /**
     * True only when the config supplies its own serverPath, meaning getServerPath is not falling
     * back to the default folder.
     */
    public static boolean isServerPath() {
        JSONObject localConfig = AixAppServiceConfig.getInstance().getLocalConfig();
        String serverPath = localConfig.getString("serverPath");
        return !StringUtils.isBlank(serverPath);
    }


    /**
     * Windows runs aiXcoder.exe; every other system runs the aixcoder.sh script, which authorize
     * makes executable.
     */
    public static String getExePath() {
        if (OsCheck.getOperatingSystemType() == OSType.Windows)
            return Paths.get(getServerPath(), "aiXcoder.exe").toString();
        return Paths.get(getServerPath(), "aixcoder.sh").toString();
    }

    /**
     * Starts the server executable without waiting for it to exit. A cancellable background task
     * then polls the default local endpoint for up to 60 seconds. On contact it runs a warmup call
     * and then PluginStart.isProfessional; on timeout it offers a restart. AutoHint_local.predict
     * is 1 while the task runs and is reset to 0 in finally.
     */
    public static void launchLocalServer(Project project) {
        if (!CommonUtil.isLocalServiceEnabled()) {
            return;
        }
        String exePath = getExePath();
        // Neither this return nor the disabled return above resets lastOpenFailed. After openurl
        // has set it to 1, later openurl calls are therefore ignored.
        if (!new File(exePath).exists()) {
            System.out.println("还未下载本地服务");
            return;
        }
        String javaHome = System.getProperty("java.home");
        String[] commands;
        // The localconsole request parameter opens the server in a visible terminal window for the
        // current OS (cmd start, Terminal via open, or gnome-terminal). Without it the executable
        // is started directly, with no window.
        if (ApplicationConfig.getInstance().getRequestParameters().containsKey("localconsole")) {
            if (OsCheck.getOperatingSystemType() == OSType.Windows) {
                commands = new String[]{"cmd", "/C", "start", exePath};
            } else if (OsCheck.getOperatingSystemType() == OSType.MacOS) {
                commands = new String[]{"open", "-a", "Terminal", exePath};
            } else {
                commands = new String[]{"gnome-terminal", "--", exePath};
            }
        } else {
            commands = new String[]{exePath};
        }
        // The third argument makes the task cancellable, and the wait loop below reads that cancel
        // flag.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, ApplicationConfig.getInstance().getGlobalization().getString("service_is_starting_title"), true) {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                try {
                    AutoHint_local.predict = 1;
                    ProcessBuilder pb = new ProcessBuilder(commands);
                    Map<String, String> env = pb.environment();
                    // The child process gets the running JVM's bin folder appended to its Path
                    // variable, using the ';' separator of Windows path lists.
                    env.put("Path", env.get("Path") + ";" + Paths.get(javaHome, "bin"));
                    try {
                        // start returns once the process is spawned. Whether the server is ready
                        // is judged only by the polling loop that follows.
                        pb.start();
                    } catch (Exception e) {
                        // A spawn failure resets the gate, shows an error naming the endpoint for
                        // the current extension, and cancels the indicator. The message check
                        // looks for the Windows Chinese text for a missing file, but only to
                        // choose which console line to print.
                        lastOpenFailed = 0;
                        String message = e.getMessage();
                        if (message.indexOf("系统找不到指定的文件") != -1) {
                            System.out.println("没有本地服务");
                        } else {
                            System.out.println("本地服务故障");
                        }
                        e.printStackTrace();
                        PluginConfig.notification(0, "aiXcoder", String.format(ApplicationConfig.getInstance().getGlobalization().getString("local_service_does_not_respond_to_prompts"), ApplicationConfig.getInstance().getEndpoint(ApplicationConfig.getInstance().getExt())), NotificationType.ERROR);
                        progressIndicator.cancel();
                        return;
                    }
                    boolean succeed = false;
                    long startTime = System.currentTimeMillis();
                    // Checks over and over, with no pause, until the endpoint answers, the user
                    // cancels, or 60000 ms pass; each try passes 50 to CommonUtil.isConnection. A
                    // cancel also sets succeed, so a cancelled wait takes the warmup branch.
                    while (true) {
                        if (System.currentTimeMillis() - startTime < 60000) {
                            boolean connection = CommonUtil.isConnection(ModuleConfig.getDefaultLocalEndpoint(), 50, null);
                            if (connection || progressIndicator.isCanceled()) {
                                succeed = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    if (succeed) {
                        lastOpenFailed = 0;
                        int time = 5;
                        // Warmup runs on a pooled thread against the endpoint for the current
                        // extension. This task waits for it for at most time minutes, i.e. 5. A
                        // timeout or error from get is swallowed, so isProfessional below still
                        // runs.
                        Future<Void> voidFuture = ApplicationManager.getApplication().executeOnPooledThread(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                ApplicationConfig instance = ApplicationConfig.getInstance();
                                String ext = instance.getExt();
                                IndexApi indexApi = new IndexApi(instance.getEndpoint(ext));
                                String warmup = indexApi.warmup(ext, project);
                                System.out.println("warmup:" + warmup);
                                return null;
                            }
                        });

                        try {
                            voidFuture.get(time, TimeUnit.MINUTES);
                        } catch (Exception e) {
                        }
                        PluginStart.isProfessional(ModuleConfig.getDefaultLocalEndpoint());
                    } else {
                        // After 60 s with no contact the user gets a timeout notice with two
                        // actions. Restart resets the gate and calls
                        // AutoHint_local.startLocalServer; cancel only hides the notice. On this
                        // path lastOpenFailed stays 1 until restart is chosen.
                        PluginConfig.notification(0, ApplicationConfig.getInstance().getGlobalization().getString("local_service_startup_timeout_header"),
                                ApplicationConfig.getInstance().getGlobalization().getString("local_service_startup_timeout_content"), NotificationType.ERROR, new NotificationAction(ApplicationConfig.getInstance().getGlobalization().getString("restart")) {
                            @Override
                            public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                PluginConfig.notification(0, "aiXcoder", ApplicationConfig.getInstance().getGlobalization().getString("restartlocalserviceprompt"), NotificationType.INFORMATION);
                                // 这里设置一下 失败次数
                                lastOpenFailed = 0;
                                notification.hideBalloon();
                                AutoHint_local.startLocalServer(project);
                            }
                        }, new NotificationAction(ApplicationConfig.getInstance().getGlobalization().getString("cancel")) {
                            @Override
                            public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                notification.hideBalloon();
                            }
                        });
                    }
                } catch (Exception exxx) {
                    // Any other failure inside the task also reopens the gate.
                    lastOpenFailed = 0;
                    exxx.printStackTrace();
                } finally {
                    AutoHint_local.predict = 0;
                }
            }
        });
    }

    /**
     * Sends the current gate value as a developer notification. Only the local-server URL string
     * checked below triggers anything, and only while the gate is 0. The gate is closed before
     * authorize and launchLocalServer run, so a second call before a launch path resets it is
     * ignored.
     */
    public static void openurl(String url, Project project) {
        PluginConfig.devNotification("lastOpenFailed:" + lastOpenFailed);
        if (lastOpenFailed == 1) return;
        if (url.equals("aixcoder://localserver")) {
            lastOpenFailed = 1;
            authorize();
            launchLocalServer(project);
        }
    }

    /**
     * 获取版本
     */
    public static String getVersion() {
        // Prefers the version file and falls back to .version. If the chosen file cannot be read,
        // the result is "0.0.0", the same text forceUpdate treats as a failed update result.
        Path aixcoderPath = Paths.get(getServerPath(), "version");
        if (!aixcoderPath.toFile().exists()) {
            aixcoderPath = Paths.get(getServerPath(), ".version");
        }
        String version;
        try {
            version = new String(Files.readAllBytes(aixcoderPath), "UTF-8").trim();
        } catch (IOException e) {
            version = "0.0.0";

        }
        return version;
    }

    /**
     * 获取build版本
     */
    public static int getBuildNumber() {
        // Looks for .buildnumber first and buildnumber second, the reverse of getVersion's order.
        // A missing file, or text that Integer.parseInt rejects after trimming, gives 0; a file
        // holding 17 and a newline gives 17.
        Path aixcoderPath = Paths.get(getServerPath(), ".buildnumber");
        if (!aixcoderPath.toFile().exists()) {
            aixcoderPath = Paths.get(getServerPath(), "buildnumber");
        }
        int version = 0;
        if (aixcoderPath.toFile().exists()) {
            try {
                version = Integer.parseInt(new String(Files.readAllBytes(aixcoderPath), "UTF-8").trim());
            } catch (Exception e) {

            }
        }
        return version;
    }

    /**
     * Streams the response body to target in 4096-byte reads. Before each chunk is written,
     * updateProgress gets the Content-Length (-1 when the server sends none), the chunk size,
     * elapsed milliseconds and the URL. If target is an existing directory, the file is named
     * after the last URL segment, e.g. a URL ending in server.zip gives target/server.zip. Any
     * exception goes to onErr instead of being thrown.
     */
    private static void download(String httpEndpoint, String target, ProgressListener updateProgress, ErrorListener onErr) {
        try {
            long time = System.currentTimeMillis();
            URL url = new URL(httpEndpoint);
            HttpURLConnection httpConnection = (HttpURLConnection) (url.openConnection());
            //设置连接和读取超时的时间为10秒
            httpConnection.setConnectTimeout(10_000);
            httpConnection.setReadTimeout(10_000);
            //获取网络端响应的内容大小
            long completeFileSize = httpConnection.getContentLength();
            BufferedInputStream in = new BufferedInputStream(
                    httpConnection.getInputStream());
            //如果传入的接收程序为文件目录便以下载的文件名称来设置
            if (new File(target).isDirectory()) {
                target = target + File.separator + httpEndpoint.substring(httpEndpoint.lastIndexOf("/") + 1);
            }
            FileOutputStream fos = new FileOutputStream(target);
            BufferedOutputStream bout = new BufferedOutputStream(
                    fos, 64 * 1024);
            byte[] data = new byte[4096];
            int x = 0;
            //从网络端读取数据
            while ((x = in.read(data, 0, 4096)) >= 0) {
                //updateProgress在写入本块数据之前调用
                updateProgress.update(completeFileSize, x, System.currentTimeMillis() - time, httpEndpoint);
                bout.write(data, 0, x);
            }

            bout.close();
            in.close();
        } catch (Exception ex) {
            onErr.onError(ex, httpEndpoint);
        }
    }

    /**
     * Formats a byte count in binary units with one decimal. Long.MIN_VALUE maps to Long.MAX_VALUE
     * because Math.abs cannot negate it, and the sign survives because bytes, not b, is formatted.
     * For example, 500 prints "500 B", and 1536 is at least 1024 but under the first threshold, so
     * it prints 1536/1024, which is "1.5 KiB" in an English locale. The PiB and EiB branches shift
     * bytes first so the divisor stays 2^40.
     */
    public static String humanReadableByteCountBin(long bytes) {
        long b = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        return b < 1024L ? bytes + " B"
                : b <= 0xfffccccccccccccL >> 40 ? String.format("%.1f KiB", bytes / 0x1p10)
                : b <= 0xfffccccccccccccL >> 30 ? String.format("%.1f MiB", bytes / 0x1p20)
                : b <= 0xfffccccccccccccL >> 20 ? String.format("%.1f GiB", bytes / 0x1p30)
                : b <= 0xfffccccccccccccL >> 10 ? String.format("%.1f TiB", bytes / 0x1p40)
                : b <= 0xfffccccccccccccL ? String.format("%.1f PiB", (bytes >> 10) / 0x1p40)
                : String.format("%.1f EiB", (bytes >> 20) / 0x1p40);
    }

    /**
     * Downloads and installs a new server build in a cancellable background task hosted by the
     * first open project, so at least one project must be open. The archive URLs are picked by OS,
     * may be overridden by config-update or enterprise URLs, and are handed to
     * AiXUpdater.simplePatch together with a progress listener, a callback and a cancellation
     * token. The returned version, compared with localVersion and localBuildNumber, decides
     * between a failure notice with retry and a success notice followed by restarts.
     */
    public static void forceUpdate(String localVersion, String remoteVersion, boolean dowAll, int localBuildNumber) {
        if (!CommonUtil.isLocalServiceEnabled()) {
            return;
        }
        final ResourceBundle resourceBundle = ApplicationConfig.getInstance().getGlobalization();
        ProgressManager.getInstance().run(new Task.Backgroundable(ProjectManager.getInstance().getOpenProjects()[0], ApplicationConfig.getInstance().getGlobalization().getString("download_local_service_title"), true) {
            @Override
            public void run(@NotNull final ProgressIndicator progressIndicator) {
                final String aixcoderPath = getServerPath();
                new File(aixcoderPath).mkdirs();
                // Only the patch file name drops a leading v. For example, local 2.1.0 and remote
                // v2.2.0 on Linux give linux-patch_2.1.0_2.2.0_full.tar.gz, while the download URL
                // below keeps v2.2.0 as its version segment.
                String rawRemoteVersion = remoteVersion.startsWith("v") ? remoteVersion.substring(1) : remoteVersion;
                String patchball;
                String ball;
                if (OsCheck.getOperatingSystemType() == OSType.Windows) {
                    ball = "server-win.zip";
                    patchball = String.format("win-patch_%s_%s_full.zip", localVersion, rawRemoteVersion);
                } else if (OsCheck.getOperatingSystemType() == OSType.MacOS) {
                    if (OsCheck.isAppleM1()) {
                        ball = "server-osx-m1.zip";
                        patchball = String.format("osx-m1-patch_%s_%s_full.zip", localVersion, rawRemoteVersion);
                    } else {
                        ball = "server-osx.zip";
                        patchball = String.format("osx-patch_%s_%s_full.zip", localVersion, rawRemoteVersion);
                    }
                } else {
                    ball = "server-linux.tar.gz";
                    patchball = String.format("linux-patch_%s_%s_full.tar.gz", localVersion, rawRemoteVersion);
                }
                // Keeping the future lets the catch block and the success path fetch the
                // downloading balloon later and hide it.
                ScheduledFuture<Notification> downloadingHint = PluginConfig.notification(0, "aiXcoder", ApplicationConfig.getInstance().getGlobalization().getString("local_service_is_downloading_prompt"), NotificationType.INFORMATION, new NotificationAction(ApplicationConfig.getInstance().getGlobalization().getString("to_understanding")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                        notification.hideBalloon();
                    }
                });
                String updatedVersion;
                try {
                    final AiXUpdater.CancellationToken token = new AiXUpdater.CancellationToken();
                    // download.endpoint is a format string that takes the remote version, then the
                    // file name. Each URL sits in a one-element array, so the branches below can
                    // empty the patch list or replace the full-archive URL.
                    final String downloadEndpoint = AixApplication.getProperty("download.endpoint");
                    String[] patchballUrl = new String[]{String.format(downloadEndpoint, remoteVersion, patchball)};
                    String[] ballUrl = new String[]{String.format(downloadEndpoint, remoteVersion, ball)};

                    AixAppServiceConfig instance = AixAppServiceConfig.getInstance();
                    // When config update is on and the remote config carries a url, that url
                    // replaces the full archive and the patch list is emptied. The enterprise
                    // check below does the same with AixConfig and, because it runs second, wins
                    // when both set a url.
                    if (instance.isConfigUpdate()) {
                        JSONObject localserver = instance.getLocalServer2(instance.getConfigUpdateRemoteVersionUrl());
                        if (localserver.containsKey("url")) {
                            patchballUrl = new String[0];
                            ballUrl[0] = localserver.getString("url");
                        }
                    }

                    /*
                     * 如果是企业版
                     * */
                    if (AixAppServiceConfig.getInstance().isEnterprise()) {
                        JSONObject localserver = AixConfig.getInstance().getLocalserver();
                        if (localserver.containsKey("url")) {
                            patchballUrl = new String[0];
                            ballUrl[0] = localserver.getString("url");
                        }
                    }

                    // Emptying the patch list leaves only the full archive; this happens when
                    // dowAll is set and always on macOS.
                    if (dowAll || OsCheck.getOperatingSystemType() == OSType.MacOS) {
                        patchballUrl = new String[0];
                    }


                    // The listener adds chunk sizes into totalDone and refreshes the indicator at
                    // most once every 100 ms. On cancel it cancels the token, stops the indicator,
                    // pauses 1 s and shows a cancel notice.
                    updatedVersion = AiXUpdater.simplePatch(aixcoderPath, patchballUrl, ballUrl, new AiXUpdater.ProgressListener() {
                        boolean started = false;
                        int totalDone = 0;
                        long lastUpdated = 0;

                        @Override
                        public void update(long total, int done, long speed) {
                            if (progressIndicator.isCanceled()) {
                                token.cancel("user cancel");
                                try {
                                    if (progressIndicator.isRunning()) {
                                        progressIndicator.stop();
                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                } finally {
                                    PluginConfig.notification(0, "aiXcoder", ApplicationConfig.getInstance().getGlobalization().getString("download_cancel_tip"), NotificationType.INFORMATION);
                                }
                                return;
                            }
                            if (!started) {
                                started = true;
                            }
                            totalDone += done;
                            if ((System.currentTimeMillis() - lastUpdated) > 100) {
                                lastUpdated = System.currentTimeMillis();
                                // Progress is held as percent times 1000 in an int. For example,
                                // 50000 of 200000 bytes gives 25000, printed as 25.00% and set as
                                // fraction 25000/100000 = 0.25.
                                int currentProgress = (int) ((totalDone / (double) total) * 100 * 1000);
                                System.out.printf("progress: %d/%d +%d %.2f%%%n", totalDone, total, done, currentProgress / 1000.0);

                                progressIndicator.setIndeterminate(false);
                                progressIndicator.setFraction(currentProgress / 100000.0d);
                                progressIndicator.setText(ApplicationConfig.getInstance().getGlobalization().getString("download_local_service_title") + " " + humanReadableByteCountBin(speed) + "/s");

                            }
                        }
                    }, () -> {
                        // This callback closes the gate before stopping the running server, so
                        // openurl ignores launch requests from here until the gate is reset after
                        // simplePatch returns. The indicator text then switches to the unzip
                        // title.
                        lastOpenFailed = 1;
                        closeLocalService();
                        progressIndicator.setText(ApplicationConfig.getInstance().getGlobalization().getString("unzip_the_title"));

                    }, token);
                    // 重置下载状态
                    lastOpenFailed = 0;
                } catch (Exception e) {
                    // Handles a failed download or install. Only while the indicator still runs (a
                    // user cancel has already stopped it in the listener) is the downloading
                    // balloon hidden and a failure notice shown. Its retry action reruns
                    // VersionUpdateModule.checkForUpdates on a pooled thread, and its
                    // manual-install action opens the install page for the locale; the text key
                    // depends on isZhaoHang.
                    if (progressIndicator.isRunning()) {
                        progressIndicator.stop();

                        try {
                            Notification notification = downloadingHint.get();
                            if (notification != null) {
                                notification.hideBalloon();
                            }
                        } catch (InterruptedException | ExecutionException e1) {
                            e1.printStackTrace();
                        }
                        String language = Locale.getDefault().getLanguage();
                        String installPage = language.equals("zh") ? "https://aixcoder.example/#/localServer" : "https://aixcoder.example/en/#/localServer";
                        ResourceBundle globalization = ApplicationConfig.getInstance().getGlobalization();

                        String downloadFailedContent = globalization.getString(AixAppServiceConfig.getInstance().isZhaoHang() ? "download_failed_content_cmb" : "download_failed_content");
                        PluginConfig.notification(0, globalization.getString("download_failed_title"), String.format(downloadFailedContent, installPage, aixcoderPath), NotificationType.ERROR, new NotificationAction(globalization.getString("retry_name")) {
                            @Override
                            public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                notification.hideBalloon();
                                ApplicationManager.getApplication().executeOnPooledThread(() -> VersionUpdateModule.checkForUpdates());
                            }
                        }, new NotificationAction(globalization.getString("manual_install_name")) {
                            @Override
                            public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                notification.hideBalloon();
                                CommonUtil.openUrl(installPage);
                            }
                        });
                    }
                    updatedVersion = null;
                    e.printStackTrace();
                }
                // Reset after both outcomes, so openurl can launch again after any update attempt.
                lastOpenFailed = 0;

                // A cancelled task shows nothing more, and a null result from the catch block
                // skips straight to stopping the indicator.
                if (!progressIndicator.isCanceled()) {
                    if (updatedVersion != null) {

                        try {
                            Notification notification = downloadingHint.get();
                            if (notification != null) {
                                notification.hideBalloon();
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }

                        // The update counts as not applied when simplePatch returns "0.0.0", or
                        // the same version with an unchanged non-zero build. For example, local
                        // 2.1.0 build 15 with result 2.1.0 and getBuildNumber() 15 fails. With
                        // localBuildNumber 0 the build test is skipped, and a same-version result
                        // is reported as success.
                        if (updatedVersion.equals("0.0.0") || (localVersion.equals(updatedVersion) && localBuildNumber != 0 && (localBuildNumber == getBuildNumber()))) {
                            String language = Locale.getDefault().getLanguage();
                            String installPage = language.equals("zh") ? "https://aixcoder.example/#/localServer" : "https://aixcoder.example/en/#/localServer";
                            ResourceBundle globalization = ApplicationConfig.getInstance().getGlobalization();
                            String updateFailedContent = globalization.getString(AixAppServiceConfig.getInstance().isZhaoHang() ? "update_failed_content_cmb" : "update_failed_content");

                            PluginConfig.notification(0, ApplicationConfig.getInstance().getGlobalization().getString("update_failed_header"), String.format(updateFailedContent, installPage), NotificationType.INFORMATION, new NotificationAction(globalization.getString("retry_name")) {
                                @Override
                                public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                    notification.hideBalloon();
                                    ApplicationManager.getApplication().executeOnPooledThread(() -> VersionUpdateModule.checkForUpdates());
                                }
                            }, new NotificationAction(globalization.getString("manual_install_name")) {
                                @Override
                                public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                    notification.hideBalloon();
                                    CommonUtil.openUrl(installPage);
                                }
                            });
                        } else {
                            // On success, the notice's changelog action opens /changelog on the
                            // default local endpoint with lang zh or en. The old server is then
                            // killed and started again for the first open project.
                            PluginConfig.notification(0, resourceBundle.getString("update_successful_title"), resourceBundle.getString("update_successful_content") + updatedVersion, NotificationType.INFORMATION, new NotificationAction(resourceBundle.getString("to_understanding")) {
                                @Override
                                public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                    notification.hideBalloon();
                                }
                            }, new NotificationAction(resourceBundle.getString("showChangeLog")) {
                                @Override
                                public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                    String lang = Locale.getDefault().getLanguage().equals("zh") ? "zh" : "en";
                                    CommonUtil.openUrl(ModuleConfig.getDefaultLocalEndpoint() + "/changelog?lang=" + lang);
                                    notification.hideBalloon();

                                }
                            });

                            // 关闭本地服务
                            closeLocalService();
                            // 重启本地服务
                            AutoHint_local.startLocalServer(ProjectManager.getInstance().getOpenProjects()[0]);

                            // Sleeps 30 s on a pooled thread, off the task's thread, then starts
                            // the server once more with a null project.
                            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                                try {
                                    Thread.sleep(30000);
                                    // 30s之后再重启一次
                                    AutoHint_local.startLocalServer(null);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            });

                        }


                    }
                }

                // Stops the indicator if neither the cancel path nor the catch block already has.
                if (progressIndicator.isRunning()) {
                    progressIndicator.stop();
                }

            }

            @Override
            public void onSuccess() {
                super.onSuccess();
            }
        });
    }

    /**
     * 关闭本地服务
     */
    public static void closeLocalService() {
        // Kills the PIDs stored in .router2.lock, which is a different file from the .router.lock
        // read by getLocalServerPid. The whole file text is decoded with the default charset and
        // passed to kill as one argument. A missing or empty file does nothing.
        try {
            Path aixcoder = Paths.get(homedir, "aiXcoder", ".router2.lock");
            if (aixcoder.toFile().exists()) {
                byte[] bytes = Files.readAllBytes(aixcoder);
                if (bytes.length > 0) {
                    String pids = new String(bytes);
                    LocalService.kill(pids);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Force-kills each PID in turn. When os.name contains "Win" it runs taskkill with /t and -f,
     * which also ends child processes; elsewhere it runs kill -9. Each command is awaited, and a
     * failure on one PID is printed before moving to the next. An empty array returns at once.
     */
    public static void kill(String... pids) {
        if (pids.length == 0) {
            return;
        }
        String osName = System.getProperty("os.name");
        for (String pid : pids) {
            try {
                if (osName.contains("Win")) {
                    Process exec = Runtime.getRuntime().exec(new String[]{"taskkill", "/pid", pid, "-t", "-f"});
                    exec.waitFor();
                } else {
                    //executes the kill command for Unix/Linux systems
                    Process exec = Runtime.getRuntime().exec(new String[]{"kill", "-9", pid});
                    exec.waitFor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
