package stubs.host;

import com.fenbelor.aixcoder.completionContributor.online.OnlineCompletionProvider;
import com.fenbelor.aixcoder.completionContributor.online.predict.OnlinePredict;
import com.fenbelor.aixcoder.completionContributor.online.view.InlayType;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.FillElement;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.listener.MyFocusListener;
import com.fenbelor.aixcoder.listener.MyKeyMouseListener;
import com.fenbelor.aixcoder.module.nl2code.GenerateTasks;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;
import com.fenbelor.aixcoder.module.nl2code.PredictionDispatcher;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.RemoteType;
import com.intellij.ide.IdeEventQueue;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.CloudService;

import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 3-5: inline grey-text prediction of the line ("L") and of a block on Enter ("XL") from the cloud predictor,
 * shown as inlays, then accepted (Tab, the accept action) or stepped (Ctrl+Right). The pro gate stays on: the
 * predictors are started directly with their endpoint set to the cloud stand-in.
 */
class InlineCompletionTest {
    static final String LINE_FILE = String.join("\n", "package demo;", "", "public class Totals {", "    private int total;", "",
            "    public void add() {", "        total = total + 1;", "    }", "", "    public void again() {", "        tot", "    }", "}", "");
    static final String BLOCK_FILE = String.join("\n", "package demo;", "", "public class Hits {", "    private int hits;", "",
            "    public void hit() {", "        if (hits > 10) {", "            hits = 0;", "        }", "    }", "",
            "    public void reset() {", "        ", "    }", "}", "");

    static CloudService cloud;
    static String cloudUrl;
    static String fineTune;
    static boolean hintEnable;
    Host host;

    @BeforeAll
    static void startCloud() throws Exception {
        Path dir = Files.createTempDirectory("aixcloud");
        cloud = CloudService.start(0, dir, dir);
        cloudUrl = "http://127.0.0.1:" + cloud.server.getAddress().getPort();
    }

    @AfterAll
    static void stopCloud() {
        cloud.server.stop(0);
    }

    @AfterEach
    void restore() throws Exception {
        if (host == null) {
            return;
        }
        HostFixture.onEdt(() -> {
            Nl2codeHandler.cancelTask(host.editor, GenerateTasks.StopCode.KEY_DOWN);
            RemoteView.clearInlays(host.editor);
            RemoteView.inlayClass = null;
            MyFocusListener.getInstance().focusLost(new FocusEvent(host.editor.getContentComponent(), FocusEvent.FOCUS_LOST));
            return null;
        });
        ConfigState.getInstance().hintEnable = hintEnable;
        setFineTune(fineTune);
    }

    /** Opens the file (created with the text the first time, reset to it otherwise), puts the caret after the marker and focuses the editor. */
    Editor open(String name, String text, String caretAfter) throws Exception {
        host = HostFixture.start();
        fineTune = ConfigState.getInstance().fineTune;
        hintEnable = ConfigState.getInstance().hintEnable;
        Path file = HostFixture.project.resolve("src/demo/" + name);
        if (!Files.exists(file)) {
            Files.writeString(file, text);
        }
        host.run("open src/demo/" + name);
        return HostFixture.onEdt(() -> {
            host.editor.getDocument().setText(text);
            host.editor.getCaretModel().moveToOffset(text.indexOf(caretAfter) + caretAfter.length());
            MyFocusListener.getInstance().focusGained(new FocusEvent(host.editor.getContentComponent(), FocusEvent.FOCUS_GAINED));
            return host.editor;
        });
    }

    static void setFineTune(String value) {
        ConfigState.getInstance().fineTune = value;
        CommonUtil.reloadSuperParameters();
    }

    static String text(Editor editor) throws Exception {
        return HostFixture.onEdt(() -> editor.getDocument().getText());
    }

    static int inlays(Editor editor) throws Exception {
        return HostFixture.onEdt(() -> editor.getInlayModel().getInlineElementsInRange(0, editor.getDocument().getTextLength()).size());
    }

    static String shownFill() {
        RemoteView.InlayClass shown = RemoteView.inlayClass;
        return shown == null ? null : shown.getFillElement().getFill();
    }

    /** Shows a suggestion at the caret as the single-line predictor does ("tot" typed, "al = total + 1;" predicted). */
    static void showSuggestion(Editor editor) throws Exception {
        new RemoteView().show(new FillElement("al = total + 1;", "", List.of(), "tot", 0, "        tot", ""), (EditorImpl) editor);
        HostFixture.await(5000, () -> inlays(editor) == 1);
    }

    // Job 3
    @Test
    void singleLinePredictorShowsTheCloudContinuationOfTheLine() throws Exception {
        Editor editor = open("Totals.java", LINE_FILE, "again() {\n        tot");
        OnlinePredict predictor = new OnlinePredict(new CurrentEditorImpl(editor));
        predictor.setEndpoint(cloudUrl);
        RemotePredictionTracker.track(editor, RemoteType.L);

        OnlinePredict.predict(editor, predictor, false);

        HostFixture.await(10000, () -> shownFill() != null && inlays(editor) == 1);
        assertEquals("al = total + 1;", shownFill().trim());
        assertEquals(InlayType.L, RemoteView.inlayClass.getType());
        assertEquals(LINE_FILE.indexOf("tot\n") + 3, RemoteView.inlayClass.getOffset());
        assertEquals(LINE_FILE, text(editor), "a single-line suggestion only shows, it does not edit");
    }

    // Job 4
    @Test
    void enterBlockPredictionShowsTheCloudBlockBelowTheCaret() throws Exception {
        Editor editor = open("Hits.java", BLOCK_FILE, "reset() {\n        ");
        setFineTune(fineTune + "&community.blockLevelEndpoint=" + cloudUrl + "/xl");

        Nl2codeHandler.doExecute(editor);

        HostFixture.await(15000, () -> RemoteView.inlayClass != null && RemoteView.inlayClass.getType() == InlayType.XL);
        String block = shownFill();
        assertTrue(block.startsWith("if (hits > 10) {\n") && block.contains("hits = 0;") && block.trim().endsWith("}"), block);
        int lines = block.split("\n").length;
        HostFixture.await(5000, () -> inlays(editor) == lines);
        assertEquals(BLOCK_FILE.length() + lines - 1, text(editor).length(), "one line break is reserved per further line");
    }

    // Job 5
    @Test
    void tabAcceptsTheShownSuggestion() throws Exception {
        Editor editor = open("Totals.java", LINE_FILE, "again() {\n        tot");
        showSuggestion(editor);

        host.run("type \\t");

        assertEquals(LINE_FILE.replace("        tot\n", "        total = total + 1;\n"), text(editor));
        assertEquals(0, inlays(editor));
    }

    // Rules the jobs rest on

    @Test
    void withoutProNoInlinePredictionIsRequested() throws Exception {
        Editor editor = open("Totals.java", LINE_FILE, "again() {\n        tot");
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            setFineTune(fineTune + "&community.endpoint=" + url + "&community.blockLevelEndpoint=" + url);
            assertFalse(AixAppServiceConfig.getInstance().isEnterpriseOrPro(editor));
            RemotePredictionTracker tracker = RemotePredictionTracker.track(editor, RemoteType.L);
            Future<?> scheduled = OnlinePredict.getFuture();
            java.awt.Component c = editor.getContentComponent();

            PredictionDispatcher.getInstance().keyTyped(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
            PredictionDispatcher.getInstance().keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            OnlineCompletionProvider.predict(editor, false);

            assertSame(tracker, RemotePredictionTracker.getCurrent(editor), "a prediction was started");
            assertSame(scheduled, OnlinePredict.getFuture(), "a single-line request was scheduled");
            assertNull(MyKeyMouseListener.OnlinePredict_KEY.get(editor));
            assertNull(editor.getUserData(Nl2codeHandler.nl2CodeTaskKey), "a block task was started");
            assertEquals(0, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void ctrlRightAcceptsOneWordAndShowsTheRest() throws Exception {
        Editor editor = open("Totals.java", LINE_FILE, "again() {\n        tot");
        showSuggestion(editor);

        HostFixture.onEdt(() -> IdeEventQueue.getInstance().dispatch(new KeyEvent(editor.getContentComponent(), KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED)));

        assertTrue(text(editor).contains("        total \n"), text(editor));
        HostFixture.await(5000, () -> "= total + 1;".equals(shownFill()) && inlays(editor) == 1);
        assertEquals(text(editor).indexOf("total \n") + 6, (int) HostFixture.onEdt(() -> editor.getCaretModel().getOffset()));
    }

    @Test
    void anotherKeyDropsTheSuggestionSoTabIndentsAgain() throws Exception {
        Editor editor = open("Totals.java", LINE_FILE, "again() {\n        tot");
        showSuggestion(editor);

        host.run("type x\\t");

        assertEquals(LINE_FILE.replace("        tot\n", "        totx    \n"), text(editor));
        assertEquals(0, inlays(editor));
    }

    @Test
    void acceptActionInsertsTheShownSuggestion() throws Exception {
        Editor editor = open("Totals.java", LINE_FILE, "again() {\n        tot");
        showSuggestion(editor);

        host.run("action custom_ack_tips_key");

        assertEquals(LINE_FILE.replace("        tot\n", "        total = total + 1;\n"), text(editor));
    }
}
