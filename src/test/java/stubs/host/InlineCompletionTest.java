/*
 * Drives a host editor through typed commands to check inline cloud predictions: line suggestions
 * while typing, block suggestions after Enter, and accepting them with Tab, Ctrl+Right or the
 * accept action. A local cloud service starts once for the class, and each test opens a fresh
 * editor whose predictor endpoints point at it through temporary fine-tune settings. The license
 * state is set by reflection, and an inlay is only expected when it says pro. Test helpers read
 * editor state on the event thread and wait on conditions with timeouts. Cleanup closes the
 * settings and resets the license state for the next test.
 */
package stubs.host;

import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.completionContributor.online.view.InlayType;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.module.nl2code.GenerateTasks;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;
import com.fenbelor.aixcoder.module.stat.RemotePredictionState;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.toolWindow.view.CommunityHome;
import com.intellij.openapi.editor.Editor;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.CloudService;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Inline grey-text prediction of the line ("L") and of a block on Enter ("XL") from the cloud predictor, shown as
 * inlays and accepted with Tab, Ctrl+Right or the accept action; driven through the host's commands as a user does,
 * with the cloud predictors set to the stand-in by the fine-tune settings.
 */
class InlineCompletionTest {
    /**
     * Text of the opened file. The empty withdraw body holds eight spaces of indentation so that
     * typed text lands on an indented line.
     */
    static final String FILE = String.join("\n", "package demo;", "", "public class Account {", "    private int balance;", "",
            "    public void deposit(int amount) {", "        balance = balance + amount;", "    }", "",
            "    public void reset() {", "        if (balance > 10) {", "            balance = 0;", "        }", "    }", "",
            "    public void withdraw(int amount) {", "        ", "    }", "}", "");
    /**
     * Offset just after the eight spaces in the withdraw body, where the caret is placed; after
     * "bal" is typed the suggestion sits at BODY + 3.
     */
    static final int BODY = FILE.indexOf("withdraw(int amount) {\n        ") + "withdraw(int amount) {\n        ".length();

    static CloudService cloud;
    static String cloudUrl;
    Host host;
    /**
     * Undoes the fine-tune settings from open; it is closed after each test.
     */
    AutoCloseable fineTune;

    @BeforeAll
    static void startCloud() throws Exception {
        Path dir = Files.createTempDirectory("aixcloud");
        // Port 0 lets the system pick a free port, which is read back to build cloudUrl.
        cloud = CloudService.start(0, dir, dir);
        cloudUrl = "http://127.0.0.1:" + cloud.server.getAddress().getPort();
    }

    @AfterAll
    static void stopCloud() {
        cloud.server.stop(0);
    }

    @AfterEach
    void restore() throws Exception {
        // Pauses before cancelling any generation task and clearing inlays on the event thread.
        Thread.sleep(500);
        HostFixture.onEdt(() -> {
            Nl2codeHandler.cancelTask(host.editor, GenerateTasks.StopCode.KEY_DOWN);
            RemoteView.clearInlays(host.editor);
            return null;
        });
        // Closes the settings first, then resets the static license fields so the next test starts
        // refused.
        fineTune.close();
        signedInPro(false);
    }

    /** Opens the file with its text reset, the caret in the empty method body; the predictors point at url. */
    Editor open(String url) throws Exception {
        host = HostFixture.start();
        // Both the line and the block endpoints use the same base; block requests go to its "/xl"
        // path.
        fineTune = PluginSettings.fineTune("community.endpoint=" + url + "&community.blockLevelEndpoint=" + url + "/xl");
        Path file = HostFixture.project.resolve("src/demo/Account.java");
        Files.writeString(file, FILE);
        host.run("open src/demo/Account.java");
        HostFixture.onEdt(() -> {
            // Also resets the open document, since writing the file alone may leave the editor's
            // earlier text in place.
            host.editor.getDocument().setText(FILE);
            return null;
        });
        host.run("caret " + BODY);
        return host.editor;
    }

    /** Sets the state a passed license check leaves (pro, the signed-in user and token), or a refused one. */
    static void signedInPro(boolean pro) throws Exception {
        // Waits for any pending check first, so the values written below are not replaced by a
        // check that finishes later.
        Future<?> check = (Future<?>) field(AixAppServiceConfig.class, "checkTrailFuture").get(null);
        if (check != null) {
            check.get();
        }
        field(AixAppServiceConfig.class, "proFlag").set(AixAppServiceConfig.getInstance(), 0);
        field(AixAppServiceConfig.class, "proBoo").set(AixAppServiceConfig.getInstance(), pro);
        // A trail of 2 goes with pro and 0 with refused; the login JSON holds the user name and
        // token only for pro.
        field(CommunityHome.class, "trail").set(null, pro ? 2 : 0);
        field(CommunityHome.class, "login").set(null, new JSONObject(pro ? Map.of("pro_username", "user1", "pro_token", "token1") : Map.of()));
        field(CommunityHome.class, "loginTime").set(null, System.currentTimeMillis());
    }

    /**
     * Makes a private field readable and writable; static fields are then read and set with a null
     * instance.
     */
    static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static String text(Editor editor) throws Exception {
        return HostFixture.onEdt(() -> editor.getDocument().getText());
    }

    static int inlays(Editor editor) throws Exception {
        // Counts the inline inlays over the whole document, so one line suggestion gives 1 and
        // accepting it gives 0.
        return HostFixture.onEdt(() -> editor.getInlayModel().getInlineElementsInRange(0, editor.getDocument().getTextLength()).size());
    }

    static String shownFill() {
        RemoteView.InlayClass shown = RemoteView.inlayClass;
        // Null when no suggestion is shown.
        return shown == null ? null : shown.getFillElement().getFill();
    }

    /** Types "bal" in the method body, the last key after the answers to the others, and waits for the line suggestion. */
    String typeAndAwaitLine(Editor editor) throws Exception {
        // Predictions are only requested for pro, so it is set before typing.
        signedInPro(true);
        host.run("type ba");
        Thread.sleep(500);
        host.run("type l");
        // Waits up to ten seconds for a single inlay placed after "bal", at BODY + 3.
        HostFixture.await(10000, () -> RemoteView.inlayClass != null && RemoteView.inlayClass.getOffset() == BODY + 3 && inlays(editor) == 1);
        // The suggestion goes on polling after its first answer; a user's next key comes once all has returned.
        HostFixture.await(5000, () -> field(RemotePredictionTracker.class, "state").get(RemotePredictionTracker.getCurrent(editor)) == RemotePredictionState.ALL_RETURNED);
        return shownFill();
    }

    // single-line prediction ("L")
    @Test
    void typingShowsTheCloudContinuationOfTheLine() throws Exception {
        Editor editor = open(cloudUrl);

        String fill = typeAndAwaitLine(editor);

        // The continuation repeats the deposit line, so trimming it gives "ance = balance +
        // amount;".
        assertEquals("ance = balance + amount;", fill.trim());
        assertEquals(InlayType.L, RemoteView.inlayClass.getType());
        assertEquals(BODY + 3, RemoteView.inlayClass.getOffset());
        // Only the typed "bal" is in the document; the suggestion lives in an inlay.
        assertEquals(FILE.substring(0, BODY) + "bal" + FILE.substring(BODY), text(editor), "a single-line suggestion only shows");
    }

    // block prediction on Enter ("XL")
    @Test
    void enterShowsTheCloudBlockBelowTheCaret() throws Exception {
        Editor editor = open(cloudUrl);
        signedInPro(true);

        // The backslash is doubled so the command receives "\n" and the host types Enter.
        host.run("type \\n");

        HostFixture.await(15000, () -> RemoteView.inlayClass != null && RemoteView.inlayClass.getType() == InlayType.XL);
        String block = shownFill();
        // The block's first line has to appear somewhere in FILE.
        assertTrue(FILE.contains(block.split("\n")[0].trim()), block);
        int lines = block.split("\n").length;
        // Each line of the block gets its own inlay, so a three-line block needs three inlays.
        HostFixture.await(5000, () -> inlays(editor) == lines);
    }

    // Tab acceptance
    @Test
    void tabInsertsTheShownSuggestion() throws Exception {
        Editor editor = open(cloudUrl);
        String fill = typeAndAwaitLine(editor);

        host.run("type \\t");

        // Tab inserts the whole fill right after "bal", and no inlay remains.
        assertEquals(FILE.substring(0, BODY) + "bal" + fill + FILE.substring(BODY), text(editor));
        assertEquals(0, inlays(editor));
    }

    @Test
    void multiLinesTabInsertsTheShownSuggestion() throws Exception {
        Editor editor = open(cloudUrl);
        try (AutoCloseable multiLines = PluginSettings.fineTune("multi-lines=true")) {
            // The shown suggestion is a static field, so it is cleared here; otherwise the wait
            // could match an earlier inlay.
            RemoteView.inlayClass = null;
            String fill = typeAndAwaitLine(editor);

            host.run("type \\t");

            assertEquals(FILE.substring(0, BODY) + "bal" + fill + FILE.substring(BODY), text(editor));
            assertEquals(0, inlays(editor));
        }
    }

    @Test
    void ctrlRightInsertsOneWordAndShowsTheRest() throws Exception {
        Editor editor = open(cloudUrl);
        typeAndAwaitLine(editor);

        host.run("key ctrl RIGHT");

        // Ctrl+Right accepts only "ance " and turns "bal" into "balance ", leaving "= balance +
        // amount;" shown.
        assertEquals(FILE.substring(0, BODY) + "balance " + FILE.substring(BODY), text(editor));
        HostFixture.await(5000, () -> "= balance + amount;".equals(shownFill()) && inlays(editor) == 1);
    }

    @Test
    void acceptActionInsertsTheShownSuggestion() throws Exception {
        Editor editor = open(cloudUrl);
        String fill = typeAndAwaitLine(editor);

        host.run("action custom_ack_tips_key");

        assertEquals(FILE.substring(0, BODY) + "bal" + fill + FILE.substring(BODY), text(editor));
    }

    @Test
    void withoutProNoInlinePredictionIsRequested() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Answers every request with status 500 and no body (length -1) while counting it.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            Editor editor = open("http://127.0.0.1:" + server.getAddress().getPort());
            signedInPro(false);

            host.run("type bal\\n");
            // Gives a request time to arrive; a pro editor would have sent one in this time.
            Thread.sleep(1500);

            assertEquals(0, requests.get());
            assertEquals(0, inlays(editor));
        } finally {
            server.stop(0);
        }
    }
}
