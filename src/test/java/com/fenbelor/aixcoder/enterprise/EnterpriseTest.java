package com.fenbelor.aixcoder.enterprise;

import com.fenbelor.aixcoder.completionContributor.online.predict.OnlinePredict;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.listener.StatCodeListener;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.module.stat.RemotePredictionExitCode;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.RemoteType;
import com.fenbelor.aixcoder.toolWindow.listener.DebugButtonV2Listener;
import com.fenbelor.aixcoder.toolWindow.listener.UpdateDataButtonV2Listener;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.intellij.notification.Notifications;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.DialogWrapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.host.HostFixture;
import stubs.host.PluginSettings;
import stubs.server.CloudService;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Enterprise sign-in, router and code statistics: the license server and the router of the enterprise config point at
 * the cloud stand-in, whose license server refuses every sign-in and whose predictors answer signed-in users only.
 */
class EnterpriseTest {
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

    static String config(String credentials) {
        return "{\"version\":\"1.0.0\",\"endpoint\":\"" + url + "\",\"licenseServer\":\"" + url + "/\"" + credentials + "}";
    }

    @Test
    void loginDialogKeepsRefusedCredentialsOutAndStaysOpen() throws Exception {
        try (AutoCloseable c = PluginSettings.enterpriseConfig(config(""))) {
            EnterpriseLogin dialog = HostFixture.onEdt(EnterpriseLogin::new);
            List<Component> all = components(dialog.$$$getRootComponent$$$());
            String refused = AixStringUtils.getGlobalString("enterprise.login.invalid_auth_alert");

            HostFixture.onEdt(() -> {
                dialog.getOKAction().actionPerformed(null);
                return null;
            });
            // blank fields: both are marked as required and no sign-in is tried (no refusal shown)
            assertEquals(2, all.stream().filter(x -> x instanceof JLabel && x.isVisible()
                    && ((JLabel) x).getText().equals(AixStringUtils.getGlobalString("enterprise.login.required_field_alert"))).count());
            assertFalse(all.stream().anyMatch(x -> x instanceof JLabel && ((JLabel) x).getText().equals(refused)));

            all.stream().filter(x -> x instanceof JTextField && !(x instanceof JPasswordField)).forEach(x -> ((JTextField) x).setText("user1"));
            all.stream().filter(x -> x instanceof JPasswordField).forEach(x -> ((JPasswordField) x).setText("secret"));
            HostFixture.onEdt(() -> {
                dialog.getOKAction().actionPerformed(null);
                return null;
            });
            assertTrue(all.stream().anyMatch(x -> x instanceof JLabel && ((JLabel) x).getText().equals(refused)));
            assertFalse(dialog.isAuthed());
            assertEquals(DialogWrapper.CANCEL_EXIT_CODE, dialog.getExitCode());
            assertNull(EnterpriseAuthenticator.getInstance().getToken());
            assertNull(EnterpriseAuthenticator.getInstance().getUsername());
        }
    }

    @Test
    void storedCredentialsTheLicenseServerRefusesAreDroppedAndTheSignInNoticeShown() throws Exception {
        EnterpriseAuthenticator auth = EnterpriseAuthenticator.getInstance();
        Field authed = EnterpriseAuthenticator.class.getDeclaredField("authed");
        authed.setAccessible(true);
        Object before = authed.get(auth);
        int shown = Notifications.Bus.all().size();
        try (AutoCloseable c = PluginSettings.enterpriseConfig(config(",\"enterpriseUserName\":\"user1\",\"enterpriseToken\":\"old-token\""))) {
            AixAppServiceConfig.getInstance().setUserPredictAuthNotification(true);
            authed.set(auth, null);
            assertFalse(auth.isAuthed(10));
            assertNull(auth.getToken());
            assertFalse(AixConfig.getConfig().has("enterpriseToken"));
            assertFalse(Files.readString(AixConfig.getEnterpriseConfigPath()).contains("old-token"));
            assertTrue(AixAppServiceConfig.getInstance().getUserPredictAuth().isEmpty());
            HostFixture.await(5000, () -> Notifications.Bus.all().stream().skip(shown)
                    .anyMatch(n -> n.getContent().equals(AixStringUtils.getGlobalString("requiresLogIn"))));
        } finally {
            authed.set(auth, before);
        }
    }

    @Test
    void routerSupportedModelsAddBlockAndFunctionEndpoints() throws Exception {
        try (AutoCloseable c = PluginSettings.enterpriseConfig(config(""))) {
            AixConfig.getConfig().remove("blockLevelEndpoint");
            AixConfig.getConfig().remove("functionLevelEndpoint");
            AixConfig.getInstance().updateConfigByRemote();
            assertEquals(url + "/xl", AixConfig.getInstance().getValue("blockLevelEndpoint"));
            assertEquals(url + "/nl2code", AixConfig.getInstance().getValue("functionLevelEndpoint"));
        }
    }

    @Test
    void withoutASignedInUserTheCloudPredictorAnswersNothingAndNoSuggestionShows() throws Exception {
        HostFixture.start().run("open src/demo/Hello.java");
        Editor editor = HostFixture.onEdt(() -> {
            Editor e = FileEditorManager.getInstance(ProjectManager.getInstance().getOpenProjects()[0]).getSelectedTextEditor();
            e.getCaretModel().moveToOffset(e.getDocument().getText().indexOf("        cou") + 11);
            return e;
        });
        OnlinePredict predictor = new OnlinePredict(new CurrentEditorImpl(editor));
        predictor.setEndpoint(url);
        RemotePredictionTracker tracker = RemotePredictionTracker.track(editor, RemoteType.L);
        Field exit = RemotePredictionTracker.class.getDeclaredField("exitCode");
        exit.setAccessible(true);

        OnlinePredict.predict(editor, predictor, false);

        HostFixture.await(10000, () -> exit.get(tracker) == RemotePredictionExitCode.NO_ENTERPRISE_USER_INFO);
        assertEquals(0, (int) HostFixture.onEdt(() -> editor.getInlayModel().getInlineElementsInRange(0, editor.getDocument().getTextLength()).size()));
    }

    @Test
    void editsReachTheStatCodeHelperWhichAnswersTheStatisticsButtons() throws Exception {
        AixAppServiceConfig service = AixAppServiceConfig.getInstance();
        Field enterprise = AixAppServiceConfig.class.getDeclaredField("enterpriseFlag");
        Field codeStat = CommonUtil.class.getDeclaredField("codeStatEnabled");
        Field helper = StatCodeListener.StatCodeSyncExec.class.getDeclaredField("statCodeSyncExec");
        for (Field f : List.of(enterprise, codeStat, helper)) {
            f.setAccessible(true);
        }
        Object wasEnterprise = enterprise.get(service);
        Object wasCodeStat = codeStat.get(null);
        Path snapshot = LocalService.getPathInAiXcoderHome("stat-code-snapshot.json");
        Files.writeString(HostFixture.project.resolve("src/demo/Stat.java"), "class Stat {\n}\n");
        try (AutoCloseable c = PluginSettings.enterpriseConfig(config(""))) {
            // enterprise mode with code statistics on; the helper is started again to be given this endpoint
            enterprise.set(service, true);
            codeStat.set(null, true);
            StatCodeListener.StatCodeSyncExec.getInstance().close();
            helper.set(null, null);
            StatCodeListener.StatCodeSyncExec.getInstance();
            HostFixture.start().run("open src/demo/Stat.java");
            HostFixture.host.run("caret 13");
            HostFixture.host.run("type int n;");

            // the plugin writes each line from a pooled thread, so a command may overtake the last edits: press again
            HostFixture.await(10000, () -> press(new DebugButtonV2Listener()) && Files.exists(snapshot)
                    && Files.readString(snapshot).contains("\"code_all\":6,"));
            press(new UpdateDataButtonV2Listener());
            HostFixture.await(10000, () -> cloud.received.getOrDefault("/api/v2/insertMergeLog", List.of()).stream()
                    .anyMatch(r -> r.contains("\"code_all\":6,") && r.contains("Stat.java")));
            HostFixture.await(10000, () -> press(new DebugButtonV2Listener()) && Files.readString(snapshot).equals("[]"));
        } finally {
            StatCodeListener.StatCodeSyncExec.getInstance().close();
            helper.set(null, null);
            enterprise.set(service, wasEnterprise);
            codeStat.set(null, wasCodeStat);
        }
    }

    static boolean press(ActionListener button) throws InterruptedException {
        button.actionPerformed(null);
        Thread.sleep(200);
        return true;
    }

    static List<Component> components(Component c) {
        List<Component> list = new ArrayList<>(List.of(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                list.addAll(components(child));
            }
        }
        return list;
    }
}
