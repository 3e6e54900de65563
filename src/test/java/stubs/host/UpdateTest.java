/*
 * Runs the plugin's update paths against a CloudService whose data directory serves as a release
 * site. BeforeAll publishes version v3.1.0 with build number 7, a server archive holding a version
 * file and model weights, and a java model file. Tests point the plugin at that site through
 * application properties, localconfig settings (closed by try-with-resources) or reflection, and
 * put the old values back afterwards. Asynchronous outcomes are polled: file contents,
 * notifications added past a count taken beforehand, or a LocalService inner-class run still on a
 * thread stack. The last tests call private rules by reflection to pin version comparison and
 * cancellation.
 */
package stubs.host;

import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.lib.AiXUpdater;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.module.download.models.ModelsDownload;
import com.fenbelor.aixcoder.module.impl.VersionUpdateModule;
import com.fenbelor.aixcoder.module.update.plugin.enterprise.AiXcoderEnterpriseChannelStartupActivity;
import com.fenbelor.aixcoder.module.update.plugin.enterprise.AiXcoderPluginUpdater;
import com.fenbelor.aixcoder.toolWindow.IndexApi;
import com.fenbelor.aixcoder.util.ApplicationUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.updateSettings.impl.UpdateSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.CloudService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Local-service update, plugin new-version notice, enterprise plugin update, model download. */
class UpdateTest {
    /**
     * Release server shared by all tests; stopped in AfterAll.
     */
    static CloudService cloud;
    /**
     * Served directory; tests also write files into it while running.
     */
    static Path data;
    /**
     * Base URL of the release server, with no trailing slash.
     */
    static String url;

    @BeforeAll
    static void startServers() throws Exception {
        HostFixture.start();
        // the plugin's own start rewrites localconfig2.json: change settings only once it is done
        PluginSettings.awaitLocalService();
        data = Files.createTempDirectory("aixcloud");
        // The same directory is passed for both directories of the service.
        cloud = CloudService.start(0, data, data);
        url = "http://127.0.0.1:" + cloud.server.getAddress().getPort();
        Files.createDirectories(data.resolve("releases/v3.1.0"));
        Files.writeString(data.resolve("releases/version"), "v3.1.0");
        Files.writeString(data.resolve("releases/buildnumber"), "7");
        // The archive's version file and lib/model.bin are what the local-service test checks
        // after unpacking.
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
        // Version 3.0.0 is older than the published v3.1.0, so the check must decide to update.
        Files.writeString(server.resolve("version"), "3.0.0");
        // the update stops "the running service" by the pid in .router2.lock: let that be a process of this test
        Path lock = LocalService.getPathInAiXcoderHome(".router2.lock");
        // The current lock content is kept so the finally block can restore it; it stays null when
        // there was no lock file.
        byte[] oldLock = Files.exists(lock) ? Files.readAllBytes(lock) : null;
        // The update kills the process whose pid is in the lock file, so a sleep process of this
        // test is recorded there and later expected to be dead.
        Process running = new ProcessBuilder("sleep", "300").start();
        Files.writeString(lock, String.valueOf(running.pid()));
        Map<String, String> props = AixApplication.getApplicationProperties();
        // A copy is changed so that the untouched original can be set back in finally.
        Map<String, String> changed = new HashMap<>(props);
        changed.put("version.endpoint", url + "/releases/version");
        changed.put("buildnumber.endpoint", url + "/releases/buildnumber");
        // The two %s slots have to resolve to releases/v3.1.0/server-linux.tar.gz for the download
        // to reach the published archive.
        changed.put("download.endpoint", url + "/releases/%s/%s");
        // Notifications already shown are counted so newNotifications returns only the ones this
        // check adds.
        int shown = Notifications.Bus.all().size();
        AixApplication.setApplicationProperties(changed);
        try (AutoCloseable c = PluginSettings.localConfig("serverPath", server.toString())) {
            VersionUpdateModule.checkForUpdates();
            // Waits for both the unpacked version file and a notification ending in the new
            // version.
            HostFixture.await(30000, () -> Files.readString(server.resolve("version")).equals("3.1.0")
                    && newNotifications(shown).stream().anyMatch(n -> n.getContent().endsWith("3.1.0")));
            // Waits until the update thread has finished before checking files and restoring
            // settings.
            HostFixture.await(10000, () -> !updateTaskRunning());
            assertEquals("weights", Files.readString(server.resolve("lib/model.bin")));
            assertFalse(running.isAlive());
        } finally {
            AixApplication.setApplicationProperties(props);
            // destroy ends the sleep process even when an assertion failed; the lock is written
            // back only if it existed before.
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
            // init starts the check that reads remoteVersionUrl; the notice shows the display
            // version and description joined as in the expected string.
            new VersionUpdateModule().init();
            HostFixture.await(20000, () -> newNotifications(shown).stream().anyMatch(n -> n.getContent().contains("1.0.1：faster")));
        }
    }

    @Test
    void enterpriseUpdateCheckInstallsANewerPluginFromTheRepositoryFileAndNothingElse() throws Exception {
        String repository = url + "/releases/updatePlugins.xml";
        Path plugins = Path.of(PathManager.getPluginsPath());
        // The archive the enterprise repository offers as version 1.1.
        zip(data.resolve("releases/aixcoder-1.1.zip"), Map.of("aixcoder/lib/aixcoder.jar", "1.1"));
        // enterpriseFlag is private, so it is set by reflection and its old value kept in was.
        Field enterprise = AixAppServiceConfig.class.getDeclaredField("enterpriseFlag");
        enterprise.setAccessible(true);
        Object was = enterprise.get(AixAppServiceConfig.getInstance());
        try (AutoCloseable c = PluginSettings.enterpriseConfig("{\"version\":\"1.0.0\",\"endpoint\":\"" + url + "\",\"repositorys\":{\"201\":\"" + repository + "\"}}")) {
            // the enterprise channel is added at the project's start in enterprise mode
            enterprise.set(AixAppServiceConfig.getInstance(), true);
            // The flag is true only while the startup activity runs, which registers the
            // repository as a plugin host.
            new AiXcoderEnterpriseChannelStartupActivity().runActivity(HostFixture.host.project);
            enterprise.set(AixAppServiceConfig.getInstance(), was);
            int shown = Notifications.Bus.all().size();

            repositoryLists("1.1");
            new AiXcoderPluginUpdater.CheckUpdatesTask(HostFixture.host.project).run(new ProgressIndicatorBase());
            // The plugin archive must arrive in the plugins directory byte for byte.
            assertArrayEquals(Files.readAllBytes(data.resolve("releases/aixcoder-1.1.zip")), Files.readAllBytes(plugins.resolve("aixcoder-1.1.zip")));
            HostFixture.await(5000, () -> newNotifications(shown).stream().anyMatch(n -> n.getContent().contains(" 1.1;")));

            // the installed version (1.0) is not offered
            repositoryLists("1.0");
            int before = Notifications.Bus.all().size();
            new AiXcoderPluginUpdater.CheckUpdatesTask(HostFixture.host.project).run(new ProgressIndicatorBase());
            assertFalse(Files.exists(plugins.resolve("aixcoder-1.0.zip")));
            assertEquals(before, Notifications.Bus.all().size());
        } finally {
            enterprise.set(AixAppServiceConfig.getInstance(), was);
            // The repository host added by the startup activity is removed so it does not leak
            // into later tests.
            UpdateSettings.getInstance().getStoredPluginHosts().remove(repository);
        }
    }

    /**
     * Writes a one-plugin repository file, using the plugin's own id and an archive name built
     * from the given version.
     */
    static void repositoryLists(String version) throws Exception {
        Files.writeString(data.resolve("releases/updatePlugins.xml"), "<plugins><plugin id=\"" + ApplicationUtil.getPluginId()
                + "\" url=\"aixcoder-" + version + ".zip\" version=\"" + version + "\"/></plugins>");
    }

    @Test
    void missingModelIsDownloadedFromTheWarmupWhichThenRunsAgain() throws Exception {
        Path server = Files.createTempDirectory("aixserver");
        List<String> warmups = new CopyOnWriteArrayList<>();
        // Records each warmup reply, in the order of the calls, while keeping the real behaviour.
        IndexApi api = new IndexApi() {
            @Override
            public String warmup(String ext, Project project) {
                String reply = super.warmup(ext, project);
                warmups.add(reply);
                return reply;
            }
        };
        try (AutoCloseable c = PluginSettings.localConfig("serverPath", server.toString());
             AutoCloseable r = PluginSettings.localConfig("remoteVersionUrl", url + "/releases/remote-version.json")) {
            // The first warmup finds no model in the empty server directory and replies "need
            // download"; after the download the warmup runs again, which makes two replies.
            api.warmup("java(Java)", HostFixture.host.project);
            HostFixture.await(20000, () -> warmups.size() == 2);
        }
        assertTrue(warmups.stream().anyMatch(w -> w.contains("need download")), warmups.toString());
        assertTrue(warmups.stream().anyMatch(w -> w.startsWith("{\"err\":\"0\"")), warmups.toString());
        // The model published under releases/models ends up in the server's models directory.
        assertEquals("java model", Files.readString(server.resolve("models/java.bin")));
    }

    @Test
    void modelFileTheReleasesLackIsReported() throws Exception {
        // none.bin is not published, so the download has to fail.
        Path to = Files.createTempDirectory("aixmodels").resolve("none.bin");
        int shown = Notifications.Bus.all().size();
        ModelsDownload.getInstance().downloadModels("{\"files\":[{\"from\":\"" + url + "/releases/models/none.bin\",\"to\":\""
                + to + "\"}]}", HostFixture.host.project);
        HostFixture.await(10000, () -> newNotifications(shown).stream().anyMatch(n -> n.getContent().equals("Model files could not be downloaded.")));
        // A failed download must not leave a file at the target path.
        assertFalse(Files.exists(to));
    }

    // ---- rules the update rests on ----

    @Test
    void versionsCompareNumericallyPerSegmentWithPrefixAndSuffix() throws Exception {
        // versionCompare is private and static, so it is invoked with a null receiver.
        Method compare = VersionUpdateModule.class.getDeclaredMethod("versionCompare", String.class, String.class);
        compare.setAccessible(true);
        // A leading "v" is ignored: 3.0.0 is below 3.1.0, and "3.1.0" equals "v3.1.0".
        assertEquals(-1, compare.invoke(null, "3.0.0", "v3.1.0"));
        // Segments compare as numbers, so 10 beats 9 even though "10" sorts before "9" as text.
        assertEquals(1, compare.invoke(null, "1.10", "1.9"));
        assertEquals(0, compare.invoke(null, "3.1.0", "v3.1.0"));
        // A suffix such as beta or rc1 ranks below the plain release it is attached to.
        assertEquals(-1, compare.invoke(null, "3.1beta", "3.1"));
        assertEquals(-1, compare.invoke(null, "3.1rc1", "3.1"));
    }

    @Test
    void cancelledDownloadStopsBeforeAnythingIsUnpacked() throws Exception {
        Path dir = Files.createTempDirectory("aixcancel");
        AiXUpdater.CancellationToken token = new AiXUpdater.CancellationToken();
        AtomicBoolean stopped = new AtomicBoolean();
        // The progress callback cancels on its first report, so simplePatch must throw
        // CancellationException.
        assertThrows(CancellationException.class, () -> AiXUpdater.simplePatch(dir.toString(), new String[0],
                new String[]{url + "/releases/v3.1.0/server-linux.tar.gz"}, (total, done, speed) -> token.cancel("user cancel"),
                () -> stopped.set(true), token));
        // The fifth argument's callback must not have run, and no version file may be unpacked
        // into the target.
        assertFalse(stopped.get());
        assertFalse(Files.exists(dir.resolve("version")));
    }

    static List<Notification> newNotifications(int from) {
        List<Notification> all = Notifications.Bus.all();
        // Math.min keeps subList valid when the list has become shorter than the earlier count.
        return all.subList(Math.min(from, all.size()), all.size());
    }

    /** The local-service update task (an inner class of LocalService) is still running on some thread. */
    static boolean updateTaskRunning() {
        // Matches frames of any thread whose class is LocalService followed by $ and digits, with
        // method run.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
                f -> f.getClassName().matches(Pattern.quote(LocalService.class.getName()) + "\\$\\d+") && f.getMethodName().equals("run")));
    }

    /**
     * Each map entry becomes one archive entry holding the value's bytes in the default charset;
     * Map.of gives no fixed entry order.
     */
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
