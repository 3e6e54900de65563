package com.fenbelor.aixcoder.enterprise;

import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.intellij.notification.Notifications;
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 20 and 21 without enterprise mode: the licence server and the router of the enterprise config point at the
 * cloud stand-in, whose licence server refuses every sign-in.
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
    void storedCredentialsTheLicenceServerRefusesAreDroppedAndTheSignInNoticeShown() throws Exception {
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
