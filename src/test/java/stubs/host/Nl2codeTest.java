package stubs.host;

import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.nl2code.GenerateTasks;
import com.fenbelor.aixcoder.module.nl2code.Nl2code;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeAction;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeTask;
import com.fenbelor.aixcoder.module.nl2code.RemoteResult;
import com.fenbelor.aixcoder.util.cache.Cache;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.popup.AbstractPopup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.CloudService;

import javax.swing.JComponent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * nl2code: the intention "代码生成" on a doc comment asks the nl2code service (the cloud stand-in, reached through the
 * functionLevelEndpoint fine-tune) to generate a method from the comment's words, polls /task until it is done and shows
 * the method after the comment, where an accept puts it; a second run on the same comment shows the cached method.
 */
class Nl2codeTest {
    static CloudService cloud;
    static String fineTune;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = HostFixture.start();
        cloud = CloudService.start(0, Files.createTempDirectory("aixsearch"), Files.createTempDirectory("aixcloud"));
        fineTune = ConfigState.getInstance().fineTune;
        ConfigState.getInstance().fineTune = (fineTune == null || fineTune.isEmpty() ? "" : fineTune + "&")
                + "functionLevelEndpoint=http://127.0.0.1:" + cloud.server.getAddress().getPort() + "/nl2code";
        CommonUtil.reloadSuperParameters();
    }

    @AfterAll
    static void stop() {
        ConfigState.getInstance().fineTune = fineTune == null ? "" : fineTune;
        CommonUtil.reloadSuperParameters();
        cloud.server.stop(0);
    }

    /** Opens a new file holding a class with the given members, focused as the IDE does. */
    static String open(String name, String... members) throws Exception {
        String text = "package demo;\n\npublic class " + name + " {\n" + String.join("\n", members) + "\n}\n";
        Files.writeString(HostFixture.project.resolve("src/demo/" + name + ".java"), text);
        host.run("open src/demo/" + name + ".java");
        focus(true);
        return text;
    }

    /** Gives the open editor the focus, or takes it away, as the IDE tells the editor's focus listeners. */
    static void focus(boolean gained) throws Exception {
        HostFixture.onEdt(() -> {
            JComponent c = HostFixture.host.editor.getContentComponent();
            FocusEvent e = new FocusEvent(c, gained ? FocusEvent.FOCUS_GAINED : FocusEvent.FOCUS_LOST);
            for (FocusListener l : c.getFocusListeners()) {
                if (gained) l.focusGained(e); else l.focusLost(e);
            }
            return null;
        });
    }

    static String text() throws Exception {
        return HostFixture.onEdt(() -> host.editor.getDocument().getText());
    }

    /** Clicks "insert code" in the help popup shown with the generated method. */
    static void clickHelp() throws Exception {
        HostFixture.onEdt(() -> {
            JComponent label = (JComponent) ((JComponent) ((AbstractPopup) host.editor.getUserData(Nl2codeHandler.nl2CodeHelpKey))
                    .getComponent().getComponent(0)).getComponent(0);
            for (MouseListener l : label.getMouseListeners()) {
                l.mouseClicked(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
            }
            return null;
        });
    }

    @Test
    void intentionOnDocCommentInsertsTheMethodAfterTheComment() throws Exception {
        String field = "read the file, count words and print them", last = "add two numbers then print the sum";
        open("Gen", "    /**", "     * " + field, "     */", "    int count;", "    /**", "     * " + last, "     */");
        IntentionAction nl2code = host.intentions.stream().filter(i -> i instanceof Nl2codeAction).findFirst().orElseThrow();
        PsiFile file = HostFixture.onEdt(() -> PsiDocumentManager.getInstance(host.project).getPsiFile(host.editor.getDocument()));
        Editor editor = host.editor;
        // Each comment twice, the second time from the cache, each time accepted another way: Tab, the accept
        // actions, the help popup's "insert code" (the empty command).
        Iterator<String> accepts = List.of("type \\t", "action custom_ack_tips_key", "action aixcoder.MyInlineElementInstall", "").iterator();
        for (String comment : List.of(last, last, field, field)) {
            String before = text();
            int end = before.indexOf("*/", before.indexOf(comment)) + 2;
            host.run("caret " + (before.indexOf(comment) + 3));
            assertTrue(HostFixture.onEdt(() -> nl2code.isAvailable(host.project, host.editor, file)));
            host.run("intention run");
            HostFixture.await(10000, () -> HostFixture.onEdt(() -> editor.getUserData(Nl2codeHandler.nl2CodeHelpKey) != null
                    && editor.getUserData(Nl2codeHandler.nl2CodeTaskBlankKey) != null && RemoteView.inlayClass != null));
            String body = RemoteView.inlayClass.getFillElement().getFill();
            assertTrue(body.startsWith("public void ") && body.endsWith("}"), body);
            String accept = accepts.next();
            HostFixture.await(10000, () -> { // the insert action takes a word at a time
                host.run(accept);
                if (accept.isEmpty()) clickHelp();
                return HostFixture.onEdt(RemoteView.inlayClassList::isEmpty);
            });
            // The method goes on the line reserved after the comment, before what followed it, and is cached.
            assertEquals(before.substring(0, end) + "\n\t" + body + before.substring(end), text());
            assertTrue(editor.getUserData(Nl2codeHandler.nl2CodeEditorCacheKey).containsKey(before.substring(0, end)));
        }

        // Leaving the editor drops a shown method and the line reserved for it.
        String before = text();
        host.run("caret " + (before.indexOf(field) + 3));
        host.run("intention run");
        HostFixture.await(10000, () -> editor.getUserData(Nl2codeHandler.nl2CodeTaskBlankKey) != null);
        focus(false);
        assertEquals(before, text());

        // Off a doc comment the intention is not offered.
        host.run("caret " + before.indexOf("public class"));
        assertFalse(HostFixture.onEdt(() -> nl2code.isAvailable(host.project, host.editor, file)));
    }

    @Test
    void cancelStopsTheTaskAtTheServiceAndRestoresTheText() throws Exception {
        StringBuilder steps = new StringBuilder("step0");
        for (int i = 1; i < 40; i++) {
            steps.append(", step").append(i);
        }
        String text = open("Gen2", "    /**", "     * " + steps, "     */");
        host.run("caret " + text.indexOf("step2"));
        Editor editor = host.editor;
        AtomicReference<Object> task = new AtomicReference<>();
        host.run("intention run");
        HostFixture.await(5000, () -> {
            task.set(editor.getUserData(Nl2codeHandler.nl2CodeTaskKey));
            return task.get() != null && text().length() > text.length() + 4;
        });
        Field qid = Nl2codeTask.class.getDeclaredField("qid");
        qid.setAccessible(true);
        Map<String, String> poll = new HashMap<>(Map.of("qid", (String) qid.get(task.get())));

        // What a key press, a click or leaving the editor does to a running task.
        HostFixture.onEdt(() -> {
            Nl2codeHandler.cancelTask(editor, GenerateTasks.StopCode.KEY_DOWN);
            return null;
        });
        HostFixture.await(5000, () -> text().equals(text));
        HostFixture.await(5000, () -> {
            try {
                Nl2code.task(poll, Nl2code.getFunctionLevelEndpoint() + "/task");
                return false;
            } catch (Exception e) {
                return e.getMessage().contains("cancelled");
            }
        });
        assertNull(editor.getUserData(Nl2codeHandler.nl2CodeTaskKey));
        Cache<String, RemoteResult> cache = editor.getUserData(Nl2codeHandler.nl2CodeEditorCacheKey);
        assertTrue(cache == null || !cache.containsKey(text.substring(0, text.indexOf("*/") + 2)));
        // Nothing of the cancelled task is left for the next key press to clear.
        focus(true);
        host.run("caret 0");
        host.run("type x");
        assertEquals("x" + text, text());
        focus(false);
    }
}
