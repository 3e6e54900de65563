package stubs.host;

import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.lib.AiXUpdater;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.module.download.models.ModelsDownload;
import com.fenbelor.aixcoder.module.impl.VersionUpdateModule;
import com.fenbelor.aixcoder.module.update.plugin.enterprise.AiXcoderPluginUpdater;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.CloudService;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 16-19: local-service update, plugin new-version notice, plugin update check, model download. */
class UpdateTest {
    static CloudService cloud;
    static Path data;
    static String url;

    @BeforeAll
    static void startServers() throws Exception {
        HostFixture.start();
        // the plugin's own start rewrites localconfig2.json: change settings only once it is done
        PluginSettings.awaitLocalService();
        data = Files.createTempDirectory("aixcloud");
        cloud = CloudService.start(0, data, data);
        url = "http://127.0.0.1:" + cloud.server.getAddress().getPort();
        Files.createDirectories(data.resolve("releases/v3.1.0"));
        Files.writeString(data.resolve("releases/version"), "v3.1.0");
        Files.writeString(data.resolve("releases/buildnumber"), "7");
        zip(data.resolve("releases/v3.1.0/server-linux.tar.gz"), Map.of("version", "3.1.0", "lib/model.bin", "weights"));
        Files.writeString(Files.createDirectories(data.resolve("releases/models")).resolve("java.bin"), "java model");
    }

    @AfterAll
    static void stopServers() {
        cloud.server.stop(0);
    }

    @Test
    void outdatedLocalServiceIsStoppedReplacedByTheDownloadedPackageAndReported() throws Exception {
        Path server = Files.createTempDirectory("aixserver");
        Files.writeString(server.resolve("version"), "3.0.0");
        // the update stops "the running service" by the pid in .router2.lock: let that be a process of this test
        Path lock = LocalService.getPathInAiXcoderHome(".router2.lock");
        byte[] oldLock = Files.exists(lock) ? Files.readAllBytes(lock) : null;
        Process running = new ProcessBuilder("sleep", "300").start();
        Files.writeString(lock, String.valueOf(running.pid()));
        Map<String, String> props = AixApplication.getApplicationProperties();
        Map<String, String> changed = new HashMap<>(props);
        changed.put("version.endpoint", url + "/releases/version");
        changed.put("buildnumber.endpoint", url + "/releases/buildnumber");
        changed.put("download.endpoint", url + "/releases/%s/%s");
        int shown = Notifications.Bus.all().size();
        AixApplication.setApplicationProperties(changed);
        try (AutoCloseable c = PluginSettings.localConfig("serverPath", server.toString())) {
            VersionUpdateModule.checkForUpdates();
            HostFixture.await(30000, () -> Files.readString(server.resolve("version")).equals("3.1.0")
                    && newNotifications(shown).stream().anyMatch(n -> n.getContent().endsWith("3.1.0")));
            HostFixture.await(10000, () -> !updateTaskRunning());
            assertEquals("weights", Files.readString(server.resolve("lib/model.bin")));
            assertFalse(running.isAlive());
        } finally {
            AixApplication.setApplicationProperties(props);
            running.destroy();
            if (oldLock != null) {
                Files.write(lock, oldLock);
            }
        }
    }

    @Test
    void newerPluginVersionCodeInTheRemoteVersionFileGivesANotice() throws Exception {
        Files.writeString(data.resolve("releases/remote-version.json"),
                "{\"linux\":{\"jetbrains2021\":{\"java\":{\"versionCode\":101,\"displayversion\":\"1.0.1\",\"description\":\"faster\"}}}}");
        int shown = Notifications.Bus.all().size();
        try (AutoCloseable c = PluginSettings.localConfig("remoteVersionUrl", url + "/releases/remote-version.json")) {
            new VersionUpdateModule().init();
            HostFixture.await(20000, () -> newNotifications(shown).stream().anyMatch(n -> n.getContent().contains("1.0.1：faster")));
        }
    }

    @Test
    void pluginUpdateCheckUsesTheUpdateCheckerApiOfThisIdeBuild() {
        ProgressIndicatorBase indicator = new ProgressIndicatorBase();
        new AiXcoderPluginUpdater.CheckUpdatesTask(HostFixture.host.project).run(indicator);
        // build 213: the 2021.2+ API (getInternalPluginUpdates) is the one asked, which names the hosts it checks
        assertTrue(String.valueOf(indicator.getText()).startsWith("Checking plugin updates in"), indicator.getText());
    }

    @Test
    void modelFilesNamedByTheServiceAreDownloadedAndAMissingOneIsReported() throws Exception {
        Path to = Files.createTempDirectory("aixmodels").resolve("java.bin");
        AtomicBoolean done = new AtomicBoolean();
        ModelsDownload.getInstance().downloadModles("{\"err\":\"need download\",\"files\":[{\"from\":\"" + url
                + "/releases/models/java.bin\",\"to\":\"" + to + "\"}]}", HostFixture.host.project, () -> done.set(true));
        HostFixture.await(20000, () -> done.get() && Files.exists(to) && Files.readString(to).equals("java model"));

        int shown = Notifications.Bus.all().size();
        ModelsDownload.getInstance().downloadModles("{\"files\":[{\"from\":\"" + url + "/releases/models/none.bin\",\"to\":\""
                + to.resolveSibling("none.bin") + "\"}]}", HostFixture.host.project);
        HostFixture.await(10000, () -> newNotifications(shown).stream().anyMatch(n -> n.getContent().equals("Model files could not be downloaded.")));
        assertFalse(Files.exists(to.resolveSibling("none.bin")));
    }

    // ---- rules the update rests on ----

    @Test
    void versionsCompareNumericallyPerSegmentWithPrefixAndSuffix() throws Exception {
        Method compare = VersionUpdateModule.class.getDeclaredMethod("versionCompare", String.class, String.class);
        compare.setAccessible(true);
        assertEquals(-1, compare.invoke(null, "3.0.0", "v3.1.0"));
        assertEquals(1, compare.invoke(null, "1.10", "1.9"));
        assertEquals(0, compare.invoke(null, "3.1.0", "v3.1.0"));
        assertEquals(-1, compare.invoke(null, "3.1beta", "3.1"));
    }

    @Test
    void cancelledDownloadStopsBeforeAnythingIsUnpacked() throws Exception {
        Path dir = Files.createTempDirectory("aixcancel");
        AiXUpdater.CancellationToken token = new AiXUpdater.CancellationToken();
        AtomicBoolean stopped = new AtomicBoolean();
        assertThrows(CancellationException.class, () -> AiXUpdater.simplePatch(dir.toString(), new String[0],
                new String[]{url + "/releases/v3.1.0/server-linux.tar.gz"}, (total, done, speed) -> token.cancel("user cancel"),
                () -> stopped.set(true), token));
        assertFalse(stopped.get());
        assertFalse(Files.exists(dir.resolve("version")));
    }

    static List<Notification> newNotifications(int from) {
        List<Notification> all = Notifications.Bus.all();
        return all.subList(Math.min(from, all.size()), all.size());
    }

    /** The local-service update task (an inner class of LocalService) is still running on some thread. */
    static boolean updateTaskRunning() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
                f -> f.getClassName().matches(Pattern.quote(LocalService.class.getName()) + "\\$\\d+") && f.getMethodName().equals("run")));
    }

    static void zip(Path file, Map<String, String> entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes());
                out.closeEntry();
            }
        }
    }
}
