/*
 * Exercises the plugin's tool windows and its similar-code search against a local search service
 * that is started once for the class. The BeforeAll step writes two Java sources into a temporary
 * directory served by a CloudService, points the application's search.url property at it, and
 * restores the old value in AfterAll. Searches are driven in two ways: by typing into the tab's
 * text field and handing Enter to its key listeners, or by running SearchCodeAction on an editor
 * selection. Results are read back by walking the Swing tree of the tab's panel, with UI reads
 * wrapped in HostFixture.onEdt and slow outcomes polled with HostFixture.await.
 */
package stubs.host;

import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.Config;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.console.LogType;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.fenbelor.aixcoder.toolWindow.view.CommunityHome;
import com.fenbelor.aixcoder.toolWindow.view.SimilarCodeTab;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.fields.ExtendableTextField;
import com.intellij.ui.content.Content;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.CloudService;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The aiXcoder, console and log tool windows, and code search from the tab and from the editor action. */
class ToolWindowTest {
    /**
     * Shared host from HostFixture.start(); the tests use its project and editor.
     */
    static Host host;
    /**
     * The search service; AfterAll stops its HTTP server.
     */
    static CloudService cloud;
    /**
     * The search.url value from before setup, written back after all tests so later test classes
     * see the original endpoint.
     */
    static String searchUrl;

    @BeforeAll
    static void startSearchService() throws Exception {
        host = HostFixture.start();
        Path searchDir = Files.createTempDirectory("aixsearch");
        // Bubble.java holds the line "static void bubbleSort(int[] a)", which the bubbleSort
        // search later expects among the result codes.
        Files.writeString(searchDir.resolve("Bubble.java"), String.join("\n", "public class Bubble {",
                "    static void bubbleSort(int[] a) {", "        for (int i = 0; i < a.length; i++) {", "        }", "    }", "}", ""));
        // Greeter.java declares a greeting field, so a search for the word "greeting" from the
        // editor should list this file.
        Files.writeString(searchDir.resolve("Greeter.java"), String.join("\n", "public class Greeter {",
                "    private String greeting = \"hi\";", "    String greet() { return greeting; }", "}", ""));
        cloud = CloudService.start(0, searchDir, Files.createTempDirectory("aixcloud"));
        // Read before setSearchUrl overwrites it, so AfterAll can put it back.
        searchUrl = AixApplication.getProperty("search.url");
        setSearchUrl("http://127.0.0.1:" + cloud.server.getAddress().getPort() + "/");
        // A JavaScript file in the project lets one test check that the action is hidden for a
        // language it does not search; AfterAll deletes it again.
        Files.writeString(HostFixture.project.resolve("src/demo/app.js"), "function run() { return 1; }\n");
    }

    @AfterAll
    static void stopSearchService() throws Exception {
        // The endpoint is restored before the server stops, so nothing keeps pointing at a closed
        // port.
        setSearchUrl(searchUrl);
        cloud.server.stop(0);
        Files.deleteIfExists(HostFixture.project.resolve("src/demo/app.js"));
    }

    /**
     * Reads the whole property map, changes only search.url and writes the map back, so the other
     * application properties keep their values.
     */
    static void setSearchUrl(String url) {
        Map<String, String> properties = AixApplication.getApplicationProperties();
        properties.put("search.url", url);
        AixApplication.setApplicationProperties(properties);
    }

    @Test
    void aiXcoderToolWindowBuildsHomeSimilarCodeAndStatisticsTabs() throws Exception {
        host.run("toolwindow aiXcoder");
        ToolWindow window = ToolWindowManager.getInstance(host.project).getToolWindow("aiXcoder");
        List<String> tabs = window.getContentManager().getContents().stream().map(Content::getDisplayName).toList();
        // Only the first three tab names are compared, so any extra tabs after them do not fail
        // the test.
        assertEquals(List.of("Home", "Similar Code", "Statistics"), tabs.subList(0, 3));
        assertInstanceOf(CommunityHome.class, AiXcoderWindow.getProjectToolWindow(host.project));
        // The target map is keyed by the project's base path and must have an entry once the
        // window is built.
        assertNotNull(AiXcoderWindow.stringAiXcoderTarget.get(host.project.getBasePath()));
        assertNotNull(tab());
    }

    @Test
    void searchBarQueryShowsTheMatchingFileFromTheSearchService() throws Exception {
        search("bubbleSort");
        // shownFiles keeps only tool tips starting with "file:", so this waits up to 10 s for a
        // result card that links to Bubble.java.
        HostFixture.await(10000, () -> shownFiles().stream().anyMatch(f -> f.contains("Bubble.java")));
        assertTrue(HostFixture.onEdt(() -> codes().stream().anyMatch(c -> c.contains("static void bubbleSort(int[] a)"))));
    }

    @Test
    void searchWithNoMatchShowsTheNoResultsNotice() throws Exception {
        // The query is chosen so that it occurs in neither served file and the service returns no
        // hits.
        search("zzqxunmatched");
        HostFixture.await(10000, () -> HostFixture.onEdt(() -> label("No similar code found.").isVisible()));
        // With no hits, no EditorTextField result cards may remain in the panel.
        assertTrue(HostFixture.onEdt(() -> codes().isEmpty()));
    }

    @Test
    void searchCodeActionSendsTheEditorSelectionToTheTab() throws Exception {
        host.run("open src/demo/Hello.java");
        HostFixture.onEdt(() -> {
            // The selection spans the 8 characters of "greeting" at its first occurrence followed
            // by a semicolon, excluding the semicolon.
            int at = host.editor.getDocument().getText().indexOf("greeting;");
            host.editor.getSelectionModel().setSelection(at, at + "greeting".length());
            return null;
        });
        // The action has to report itself visible for a Java editor before running it makes sense.
        assertTrue(updatedVisible());
        host.run("action aixcoder.SearchCodeAction");
        HostFixture.await(10000, () -> shownFiles().stream().anyMatch(f -> f.contains("Greeter.java")));
        // The search bar must show exactly the selected text.
        assertEquals("greeting", HostFixture.onEdt(() -> searchBar().getText()));
    }

    @Test
    void searchCodeActionWithoutSelectionSearchesTheWordAtTheCaret() throws Exception {
        host.run("open src/demo/Hello.java");
        HostFixture.onEdt(() -> {
            // Offset +3 puts the caret inside "counter" (after "cou"); the selection is set empty,
            // so the action has to take the word around the caret.
            int at = host.editor.getDocument().getText().indexOf("counter = counter") + 3;
            host.editor.getSelectionModel().setSelection(at, at);
            host.editor.getCaretModel().moveToOffset(at);
            return null;
        });
        host.run("action aixcoder.SearchCodeAction");
        // Only the search bar text is polled, since the word at the caret is what the action must
        // pick.
        HostFixture.await(5000, () -> "counter".equals(HostFixture.onEdt(() -> searchBar().getText())));
    }

    @Test
    void searchCodeActionIsHiddenForLanguagesItCannotSearch() throws Exception {
        host.run("open src/demo/app.js");
        assertFalse(updatedVisible());
    }

    @Test
    void consoleAndLogToolWindowsOpenAndTheConsoleLogsTheListedTypes() throws Exception {
        host.run("toolwindow aiXcoder Console");
        host.run("toolwindow aiXcoder Log");
        assertTrue(ToolWindowManager.getInstance(host.project).getToolWindow("aiXcoder Console").isVisible());
        ToolWindow log = ToolWindowManager.getInstance(host.project).getToolWindow("aiXcoder Log");
        assertTrue(log.isVisible());
        // The log window must contain at least one JTextArea somewhere in its component tree.
        assertFalse(find(log.getComponent(), JTextArea.class).isEmpty());

        // Saved so the finally block can restore the fine-tune string.
        String fineTune = ConfigState.getInstance().fineTune;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            // Appending the console-log-types parameter limits console output to the HTTP type;
            // invokePostApplyingTasks makes the change take effect.
            ConfigState.getInstance().fineTune = fineTune + "&aix-console-log-types=http";
            Config.invokePostApplyingTasks();
            // System.err is redirected only after the config is applied, so the buffer holds just
            // the two test lines; autoflush pushes each println into it.
            System.setErr(new PrintStream(captured, true));
            ConsoleWindow.info("listed-type-line", LogType.HTTP);
            ConsoleWindow.info("unlisted-type-line", LogType.SYNC_CODE);
        } finally {
            // The stream is restored first, then the config is reset and reapplied, so later tests
            // see the original logging even if info throws.
            System.setErr(err);
            ConfigState.getInstance().fineTune = fineTune;
            Config.invokePostApplyingTasks();
        }
        // The captured text is passed as the failure message to show what was logged instead.
        assertTrue(captured.toString().contains("listed-type-line"), captured.toString());
        assertFalse(captured.toString().contains("unlisted-type-line"));
    }

    // ---- helpers ----

    private static SimilarCodeTab tab() {
        // Looks up the project's operator each time, so the tab is fetched fresh on every call.
        return AiXcoderWindow.findOperator(host.project).getAvailableSimilarCodeTab();
    }

    /** Types the query into the tab's search bar and presses Enter, as a user does. */
    private static void search(String query) throws Exception {
        // Opening the tool window first makes sure the tab and its search bar exist.
        host.run("toolwindow aiXcoder");
        HostFixture.onEdt(() -> {
            ExtendableTextField bar = searchBar();
            bar.setText(query);
            // A KEY_RELEASED Enter event is passed straight to each listener rather than posted to
            // the event queue, so the search starts synchronously on the EDT and only keyReleased
            // handlers see it.
            KeyEvent enter = new KeyEvent(bar, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
            for (KeyListener listener : bar.getKeyListeners()) {
                listener.keyReleased(enter);
            }
            return null;
        });
    }

    /**
     * Builds an action event whose data context answers the editor and project keys and returns
     * null for every other key, runs the action's update on the EDT, and returns the resulting
     * visibility; a new Presentation is used on each call.
     */
    private static boolean updatedVisible() throws Exception {
        return HostFixture.onEdt(() -> {
            AnAction action = ActionManager.getInstance().getAction("aixcoder.SearchCodeAction");
            AnActionEvent event = new AnActionEvent(null,
                    id -> CommonDataKeys.EDITOR.is(id) ? host.editor : CommonDataKeys.PROJECT.is(id) ? host.project : null,
                    "test", new Presentation());
            action.update(event);
            return event.getPresentation().isVisible();
        });
    }

    private static ExtendableTextField searchBar() throws Exception {
        // Takes the first text field in depth-first order, so the search bar must be the first
        // ExtendableTextField in the panel.
        return find(tab().getContent().getPanel(), ExtendableTextField.class).get(0);
    }

    private static JLabel label(String text) throws Exception {
        // Matches the label text exactly; orElseThrow fails the call when no label has that text.
        return find(tab().getContent().getPanel(), JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst().orElseThrow();
    }

    /** The code of each result card shown in the tab. */
    private static List<String> codes() throws Exception {
        // Not wrapped in onEdt itself; callers run it on the EDT.
        return find(tab().getContent().getPanel(), EditorTextField.class).stream().map(EditorTextField::getText).toList();
    }

    /** The file link (tool tip of the source label) of each result card shown in the tab. */
    private static List<String> shownFiles() throws Exception {
        // Wraps its own traversal in onEdt, so await can call it from the test thread.
        return HostFixture.onEdt(() -> find(tab().getContent().getPanel(), JLabel.class).stream()
                .map(JComponent::getToolTipText).filter(t -> t != null && t.startsWith("file:")).toList());
    }

    /**
     * Depth-first, pre-order search that includes the root itself. For example, a panel holding a
     * label and a sub-panel with a second label returns the outer label first, then the inner one.
     */
    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}
