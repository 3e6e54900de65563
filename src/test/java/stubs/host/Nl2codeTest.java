package stubs.host;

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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.CloudService;

import javax.swing.JComponent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 6: the nl2code intention on a doc comment asks the nl2code service (the cloud stand-in, reached through the
 * functionLevelEndpoint fine-tune) to generate, polls /task until the body is done, or cancels it.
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

    /** Opens a new file holding a class with the doc comment, focused as the IDE does, caret inside the comment. */
    static String open(String name, String comment) throws Exception {
        String text = String.join("\n", "package demo;", "", "public class " + name + " {", "    /**",
                "     * " + comment, "     */", "}", "");
        Files.writeString(HostFixture.project.resolve("src/demo/" + name + ".java"), text);
        host.run("open src/demo/" + name + ".java");
        focus(true);
        host.run("caret " + text.indexOf(comment.substring(comment.length() / 2)));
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

    @Test
    void intentionOnDocCommentGeneratesTheBodyAfterTheComment() throws Exception {
        String text = open("Gen", "read the file, count words and print them");
        IntentionAction nl2code = host.intentions.stream().filter(i -> i instanceof Nl2codeAction).findFirst().orElseThrow();
        PsiFile file = HostFixture.onEdt(() -> PsiDocumentManager.getInstance(host.project).getPsiFile(host.editor.getDocument()));
        assertTrue(HostFixture.onEdt(() -> nl2code.isAvailable(host.project, host.editor, file)));
        host.run("intention run");

        int end = text.indexOf("*/") + 2;
        Editor editor = host.editor;
        HostFixture.await(10000, () -> {
            Cache<String, RemoteResult> cache = editor.getUserData(Nl2codeHandler.nl2CodeEditorCacheKey);
            return cache != null && cache.containsKey(text.substring(0, end));
        });
        String body = editor.getUserData(Nl2codeHandler.nl2CodeEditorCacheKey).get(text.substring(0, end)).getText();
        assertEquals(String.join("\n", "public void readFileCountWordsPrintThem() {", "         // read the file",
                "         // count words", "         // print them", "     }"), body);
        // The comment stays whole: a blank line and the body's other lines are reserved after it, for the inlays.
        HostFixture.await(5000, () -> text().equals(text.substring(0, end) + "\n\t\n\n\n\n" + text.substring(end)));
        assertEquals(end + 2, (int) HostFixture.onEdt(() -> editor.getCaretModel().getOffset()));
        HostFixture.await(5000, () -> editor.getUserData(Nl2codeHandler.nl2CodeTaskKey) == null);
        // Leaving the editor drops the suggestion and what it reserved.
        focus(false);
        assertEquals(text, text());

        // Off a doc comment the intention is not offered.
        host.run("caret " + text.indexOf("public class"));
        assertFalse(HostFixture.onEdt(() -> nl2code.isAvailable(host.project, host.editor, file)));
    }

    @Test
    void cancelStopsTheTaskAtTheServiceAndRestoresTheText() throws Exception {
        StringBuilder steps = new StringBuilder("step0");
        for (int i = 1; i < 40; i++) {
            steps.append(", step").append(i);
        }
        String text = open("Gen2", steps.toString());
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
