package stubs.host;

import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.eventBus.adopt.AdoptFactory;
import com.fenbelor.aixcoder.eventBus.adopt.LatestAdoptionCache;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The completion bootstrap hooks the IDE's lookup, so choosing an item the local model predicted is recorded as an
 * aiXcoder adoption (the part after the typed prefix), both as the latest adoption and in the adoption statistics.
 */
class CompletionHookTest {
    @Test
    void choosingAModelItemIsRecordedAsAnAdoption() throws Exception {
        Host host = HostFixture.start();
        PluginSettings.awaitLocalService();
        Files.writeString(HostFixture.project.resolve("src/demo/Visits.java"), String.join("\n", "package demo;", "",
                "public class Visits {", "    private int visits;", "", "    public void visit() {", "        visits = visits + 1;",
                "    }", "", "    public void again() {", "        vis", "    }", "}", ""));
        host.run("open src/demo/Visits.java");
        String text = HostFixture.onEdt(() -> host.editor.getDocument().getText());
        host.run("caret " + (text.indexOf("vis\n") + 3));
        HostFixture.await(20000, () -> {
            host.run("complete");
            Thread.sleep(1000);
            return HostFixture.lookupItems().contains("visits");
        });
        File adoptFile = AdoptFactory.getInstance().getAdoptFile(ConfigState.getInstance().enabled);
        long before = adoptFile.length();
        LatestAdoptionCache.getAndClear();
        List<String> items = HostFixture.lookupItems();

        host.run("choose " + items.indexOf("visits"));

        AbstractMap.SimpleEntry<String, Integer> adoption = LatestAdoptionCache.getAndClear();
        assertNotNull(adoption, "the lookup listener recorded no adoption");
        assertEquals("its", adoption.getKey());
        assertTrue(adoption.getValue() >= LatestAdoptionCache.LOCAL_AIX_CODER, "recorded as an IDE item: " + adoption);
        HostFixture.await(10000, () -> adoptFile.length() > before
                && Files.readString(adoptFile.toPath()).substring((int) before).contains("its\n"));
    }
}
