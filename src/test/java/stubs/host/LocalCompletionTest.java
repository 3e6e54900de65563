package stubs.host;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Completion from the local model service, and its launch: the plugin starts the service itself, then completes from the model's reply. */
class LocalCompletionTest {
    @Test
    void pluginLaunchesTheLocalServiceAndCompletesFromIt() throws Exception {
        Host host = HostFixture.start();
        PluginSettings.awaitLocalService();
        host.run("open src/demo/Hello.java");
        String text = HostFixture.onEdt(() -> host.editor.getDocument().getText());
        host.run("caret " + (text.indexOf("cou\n") + 3));
        HostFixture.await(20000, () -> {
            host.run("complete");
            Thread.sleep(1000);
            return HostFixture.lookupItems().contains("counter");
        });
        List<String> items = HostFixture.lookupItems();
        host.run("choose " + items.indexOf("counter"));
        String after = HostFixture.onEdt(() -> host.editor.getDocument().getText());
        assertTrue(after.contains("        counter\n    }"), after);
        assertEquals(text.length() + 4, after.length());
    }
}
