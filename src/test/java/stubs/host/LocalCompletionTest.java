package stubs.host;

import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Completion from the local model service, and its launch: the plugin starts the service itself, then marks the IDE's item the model's reply repeats. */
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
            return HostFixture.onEdt(() -> {
                LookupImpl lookup = (LookupImpl) LookupManager.getInstance(host.project).getActiveLookup();
                return lookup != null && lookup.getItems().stream().anyMatch(e -> e.getLookupString().equals("counter") && e.getUserData(MyKeyListener.AIX) != null);
            });
        });
        List<String> items = HostFixture.lookupItems();
        host.run("choose " + items.indexOf("counter"));
        String after = HostFixture.onEdt(() -> host.editor.getDocument().getText());
        assertTrue(after.contains("        counter\n    }"), after);
        assertEquals(text.length() + 4, after.length());
    }
}
