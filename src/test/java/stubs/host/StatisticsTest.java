package stubs.host;

import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.eventBus.log.CodeLog;
import com.fenbelor.aixcoder.eventBus.log.CodeType;
import com.fenbelor.aixcoder.module.stat.Statistician;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.CloudService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 22 and 23: statistics upload and the uninstall report, to the cloud stand-in named by statUrl / endpoint. */
class StatisticsTest {
    static CloudService cloud;
    static String url;

    @BeforeAll
    static void startServers() throws Exception {
        HostFixture.start();
        // the plugin's own start rewrites localconfig2.json: change settings only once it is done
        PluginSettings.awaitLocalService();
        cloud = CloudService.start(0, Files.createTempDirectory("aixsearch"), Files.createTempDirectory("aixdata"));
        url = "http://127.0.0.1:" + cloud.server.getAddress().getPort();
    }

    @AfterAll
    static void stopServers() {
        cloud.server.stop(0);
    }

    @Test
    void periodicUploadSendsMergedStatsDelaysAndTheCodeLog() throws Exception {
        try (AutoCloseable ft = PluginSettings.fineTune("statUrl=" + url);
             AutoCloseable ent = PluginSettings.enterpriseConfig("{\"version\":\"1.0.0\",\"endpoint\":\"" + url + "\"}")) {
            Path dir = Path.of(AixEventBus.getInstance().getPath(ConfigState.getInstance().enabled));
            Statistician.REQUEST_DURATION.write(new JSONObject().fluentPut("duration", 4242));
            CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.INSERT, "probe-context", "Hello.java", 3, "cou");
            HostFixture.await(5000, () -> contains(dir.resolve("requestDuration.txt"), "4242") && contains(dir.resolve("logfile.txt"), "probe-context"));

            AixEventBus.getInstance().sendServer();
            HostFixture.await(60000, () -> received("/api/v2/timeDelay", "4242") && received("/api/logHistory", "probe-context")
                    && cloud.received.containsKey("/api/v2/insertMergeLog"));
        }
    }

    @Test
    void uninstallIsReportedToTheStatisticsServerWhenConfigUpdated() throws Exception {
        try (AutoCloseable ft = PluginSettings.fineTune("statUrl=" + url);
             AutoCloseable lc = PluginSettings.localConfig("remoteVersionUrl", url + "/releases/remote-version.json")) {
            PluginInstaller.prepareToUninstall(PluginManagerCore.getPlugin(PluginManager.getPluginByClassName(AixApplication.class.getName())));
            HostFixture.await(5000, () -> received("/api/uninstall", "plugin_version=1.0.0")
                    && received("/api/uninstall", "ide_version=IntelliJ+IDEA+2021.3"));
        }
    }

    static boolean contains(Path file, String text) throws Exception {
        return Files.exists(file) && Files.readString(file).contains(text);
    }

    static boolean received(String path, String text) {
        return cloud.received.getOrDefault(path, List.of()).stream().anyMatch(body -> body.contains(text));
    }
}
