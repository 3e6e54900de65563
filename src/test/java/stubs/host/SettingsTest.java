package stubs.host;

import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.Config;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.components.impl.StateStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings page, the persistence of its state, and the plugin's notifications. */
class SettingsTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = HostFixture.start();
    }

    @Test
    void settingsPageOpensAndApplyWritesTheFormIntoConfigState() throws Exception {
        host.run("settings com.fenbelor.aixcoder.config.Config");
        boolean longSort = ConfigState.getInstance().longSort;
        try {
            HostFixture.onEdt(() -> {
                Config page = new Config();
                JComponent form = page.createComponent();
                page.reset();
                assertFalse(page.isModified());
                box(form, "Put longer recommendations first").doClick();
                assertTrue(page.isModified());
                page.apply();
                assertEquals(!longSort, ConfigState.getInstance().longSort);
                assertFalse(page.isModified());
                return null;
            });
        } finally {
            ConfigState.getInstance().longSort = longSort;
        }
    }

    @Test
    void resetDiscardsEditsThatWereNotApplied() throws Exception {
        boolean tips = ConfigState.getInstance().tips;
        HostFixture.onEdt(() -> {
            Config page = new Config();
            JComponent form = page.createComponent();
            JCheckBox box = box(form, "Recommend long code");
            box.doClick();
            assertTrue(page.isModified());
            page.reset();
            assertFalse(page.isModified());
            assertEquals(tips, box.isSelected());
            return null;
        });
        assertEquals(tips, ConfigState.getInstance().tips);
    }

    @Test
    void turningThePluginOffGreysItsOptionsAndTypoFixNeedsTheLocalService() throws Exception {
        HostFixture.onEdt(() -> {
            JComponent form = new Config().createComponent();
            JCheckBox enabled = box(form, "Enable aiXcoder");
            JCheckBox local = box(form, "Use the local model service");
            JCheckBox typo = box(form, "Fix typos with the local model");
            if (!enabled.isSelected()) {
                enabled.doClick();
            }
            if (!local.isSelected()) {
                local.doClick();
            }
            assertTrue(typo.isEnabled());
            local.doClick();
            assertFalse(typo.isEnabled());
            local.doClick();
            enabled.doClick();
            assertFalse(box(form, "Recommend long code").isEnabled());
            assertFalse(typo.isEnabled());
            enabled.doClick();
            assertTrue(box(form, "Recommend long code").isEnabled());
            return null;
        });
    }

    @Test
    void aStoredChoiceThatIsNotInTheListIsShownAndKept() throws Exception {
        String theme = ConfigState.getInstance().theme;
        try {
            ConfigState.getInstance().theme = "Solarized";
            HostFixture.onEdt(() -> {
                Config page = new Config();
                page.createComponent();
                assertFalse(page.isModified());
                page.apply();
                return null;
            });
            assertEquals("Solarized", ConfigState.getInstance().theme);
        } finally {
            ConfigState.getInstance().theme = theme;
        }
    }

    @Test
    void anUnreadableUpdateCheckTimeLoadsAsNeverCheckedAndTheRestStillLoads() throws Exception {
        Path dir = Files.createTempDirectory("aixoptions");
        Files.writeString(dir.resolve("AiXCoderConfig_local.xml"), "<application><component name=\"ConfigState\">"
                + "<option name=\"lastUpdateCheck\" value=\"2024-05-06 07:08\"/><option name=\"performance\" value=\"77\"/>"
                + "</component></application>");
        ConfigState fresh = new ConfigState();
        new StateStore(dir.toFile()).load(fresh);
        assertNull(fresh.getState().lastUpdateCheck);
        assertEquals(77, fresh.getState().performance);
    }

    @Test
    void pluginNoticesReachTheNotificationBusAndTheirActionsRun() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        Notification notice = PluginConfig.notificationWarning("check the notice",
                NotificationAction.createSimpleExpiring("Open", () -> ran.set(true))).get(5, TimeUnit.SECONDS);
        assertEquals(List.of("", "aiXcoder", NotificationType.WARNING), List.of(notice.getGroupId(), notice.getTitle(), notice.getType()));
        host.run("notification " + Notifications.Bus.all().indexOf(notice) + " 0");
        assertTrue(ran.get());
        assertTrue(notice.isExpired());
    }

    @Test
    void whileOffOnlyOneEnablePromptLivesAndTurningOnExpiresIt() throws Exception {
        AiXCoderConfig c = ConfigState.getInstance();
        boolean enabled = c.enabled;
        boolean pro = c.isProEnable;
        try {
            int before = Notifications.Bus.all().size();
            c.enabled = false;
            HostFixture.onEdt(() -> {
                AiXcoderWindow.onConfigApplied(host.project);
                AiXcoderWindow.onConfigApplied(host.project);
                return null;
            });
            List<Notification> prompts = enablePrompts(before);
            assertEquals(1, prompts.size());
            c.enabled = true;
            HostFixture.onEdt(() -> { AiXcoderWindow.onConfigApplied(host.project); return null; });
            assertTrue(prompts.get(0).isExpired());
        } finally {
            restore(enabled, pro);
        }
    }

    // ---- helpers ----

    private static List<Notification> enablePrompts(int from) {
        List<Notification> all = Notifications.Bus.all();
        return all.subList(from, all.size()).stream().filter(n -> "The service is disabled.".equals(n.getContent())).toList();
    }

    private static void restore(boolean enabled, boolean pro) throws Exception {
        AiXCoderConfig c = ConfigState.getInstance();
        c.enabled = enabled;
        if (c.isProEnable != pro) {
            c.isProEnable = pro;
            AixAppServiceConfig.getInstance().rePro();
        }
        HostFixture.onEdt(() -> { AiXcoderWindow.onConfigApplied(host.project); return null; });
    }

    private static JCheckBox box(JComponent form, String text) {
        return ToolWindowTest.find(form, JCheckBox.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }
}
