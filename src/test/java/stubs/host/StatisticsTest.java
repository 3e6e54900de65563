package stubs.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.eventBus.log.CodeLog;
import com.fenbelor.aixcoder.eventBus.log.CodeType;
import com.fenbelor.aixcoder.module.stat.Statistician;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.wm.ToolWindowManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import stubs.server.CloudService;

import javax.swing.JButton;
import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Statistics upload (typed and adopted code counted) and the uninstall report, to the cloud stand-in named by statUrl / endpoint. */
// by name: the upload a refresh starts goes on after its test, so the periodic upload's test comes first
@TestMethodOrder(MethodOrderer.MethodName.class)
class StatisticsTest {
    /**
     * One server serves every test in the class, and its received map collects request bodies by
     * path across tests, so the helpers below pick records by content or by time.
     */
    static CloudService cloud;
    static String url;

    @BeforeAll
    static void startServers() throws Exception {
        HostFixture.start();
        // the plugin's own start rewrites localconfig2.json: change settings only once it is done
        PluginSettings.awaitLocalService();
        // Port 0 lets the system choose a free port; the real port is read back for url.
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
            // The statistics files live in the event bus directory for the current enabled state.
            Path dir = Path.of(AixEventBus.getInstance().getPath(ConfigState.getInstance().enabled));
            Statistician.REQUEST_DURATION.write(new JSONObject().fluentPut("duration", 4242));
            CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.INSERT, "probe-context", "Hello.java", 3, "cou");
            // Both entries must be on disk before sendServer, or the upload could leave them out.
            HostFixture.await(5000, () -> contains(dir.resolve("requestDuration.txt"), "4242") && contains(dir.resolve("logfile.txt"), "probe-context"));

            AixEventBus.getInstance().sendServer();
            // The merged-log upload is only checked for being present; its records are inspected
            // by the next test.
            HostFixture.await(60000, () -> received("/api/v2/timeDelay", "4242") && received("/api/logHistory", "probe-context")
                    && cloud.received.containsKey("/api/v2/insertMergeLog"));
        }
    }

    @Test
    void typedAndAdoptedJavaCodeShowsInTheStatisticsTabAndTheNextUpload() throws Exception {
        try (AutoCloseable ft = PluginSettings.fineTune("statUrl=" + url)) {
            Host host = HostFixture.host;
            Files.writeString(HostFixture.project.resolve("src/demo/Tally.java"), String.join("\n", "package demo;", "",
                    "public class Tally {", "    private int total;", "", "    void add() {", "        ", "    }", "}", ""));
            Files.writeString(HostFixture.project.resolve("src/demo/notes.txt"), "notes\n");
            host.run("toolwindow aiXcoder");
            // The baseline is taken after the tool window is open and before anything is typed.
            long before = refreshedCodeAll();

            // Typing in notes.txt must add nothing: only the Java characters count toward the
            // total.
            host.run("open src/demo/notes.txt");
            host.run("type abc");
            host.run("open src/demo/Tally.java");
            // The caret goes to the end of the 8-space blank line inside add(), where the
            // indentation ends.
            host.run("caret " + (HostFixture.onEdt(() -> host.editor.getDocument().getText()).indexOf("        \n") + 8));
            host.run("type tot");
            // Completion is asked for again every second, for up to 20 s, until "total" is
            // offered.
            HostFixture.await(20000, () -> {
                host.run("complete");
                Thread.sleep(1000);
                return HostFixture.lookupItems().contains("total");
            });
            // Choosing "total" after "tot" inserts the remaining "al", which is the adopted part.
            host.run("choose " + HostFixture.lookupItems().indexOf("total"));
            // the adoption is logged on a pooled thread, after the typed characters
            Path coderLog = Path.of(AixEventBus.getInstance().getPath(), "coderLog", "coderLog.data");
            HostFixture.await(5000, () -> contains(coderLog, "\"content\":\"al\""));

            long after = refreshedCodeAll();
            // Typed plus adopted characters are counted: a baseline of 10 must become 10 + 3 + 2 =
            // 15.
            assertEquals(before + "tot".length() + "al".length(), after);
            HostFixture.await(5000, () -> HostFixture.onEdt(() -> AiXcoderWindow.stringAiXcoderTarget.get(host.project.getBasePath())
                    .getAix_user_teps().getText().contains("当前进度:" + after + "字符")));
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

    /**
     * Clicks the Statistics tab's refresh button and returns code_all of the first aiXcoder-mode record computed
     * after the click that reaches the statistics server.
     */
    static long refreshedCodeAll() throws Exception {
        // Taken before the click, so records computed earlier, such as those of the periodic
        // upload, are skipped.
        long clicked = System.currentTimeMillis();
        Component tab = ToolWindowManager.getInstance(HostFixture.host.project).getToolWindow("aiXcoder").getContentManager()
                .getContents().stream().filter(c -> "Statistics".equals(c.getDisplayName())).findFirst().orElseThrow().getComponent();
        // The button is clicked only once it is found enabled, and exactly once: the map ends the
        // search on the first match.
        HostFixture.await(10000, () -> HostFixture.onEdt(() -> ToolWindowTest.find(tab, JButton.class).stream()
                .filter(b -> "刷新数据".equals(b.getText()) && b.isEnabled()).findFirst().map(b -> {
                    b.doClick();
                    return true;
                }).orElse(false)));
        HostFixture.await(20000, () -> uploaded(clicked) != null);
        return uploaded(clicked).getLongValue("code_all");
    }

    static JSONObject uploaded(long since) {
        // Each body is a JSON array of records; if nothing was posted to the path yet, the result
        // is null.
        return cloud.received.getOrDefault("/api/v2/insertMergeLog", List.of()).stream()
                .flatMap(body -> JSON.parseArray(body, JSONObject.class).stream())
                .filter(r -> r.getBooleanValue("openAixcoder") && r.getLongValue("time") >= since).findFirst().orElse(null);
    }

    static boolean contains(Path file, String text) throws Exception {
        // A file that does not exist yet counts as not containing the text, so the awaits keep
        // polling.
        return Files.exists(file) && Files.readString(file).contains(text);
    }

    static boolean received(String path, String text) {
        return cloud.received.getOrDefault(path, List.of()).stream().anyMatch(body -> body.contains(text));
    }
}
