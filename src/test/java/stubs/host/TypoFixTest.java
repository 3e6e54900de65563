/*
 * Drives the typo-fix feature through the host. Each test writes a fresh Java file, opens and
 * focuses it, and puts the caret on the empty line in run(). It then types or injects corrections
 * and checks the document text, the ModelChanged correction lists and the annotators' marks.
 * BeforeAll waits up to 60 s until the local service answers 200 on its root, and AfterEach calls
 * Nl2codeTest.focus(false), so every test starts from an unfocused editor.
 */
package stubs.host;

import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.changed.ModelChanged;
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.Annotator;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Typo fix: typing in a Java file sends the text to the local service's /changed; a correction it finds is marked
 * ("字符改错") and applied by the AixApplyFix action, or applied at once when the service says autoFix.
 */
class TypoFixTest {
    /**
     * Shared host whose editor, project and annotators the tests use.
     */
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = HostFixture.start();
        HostFixture.await(60000, () -> {
            try {
                // Any exception, such as a refused connection while the service is still starting,
                // counts as "not ready" and the polling goes on.
                return ((HttpURLConnection) new URL("http://127.0.0.1:" + HostFixture.localPort + "/").openConnection()).getResponseCode() == 200;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterEach
    void leave() throws Exception {
        Nl2codeTest.focus(false);
    }

    /** A new focused file whose empty line in run() has the caret. */
    static String open(String name) throws Exception {
        // The tenth line consists of eight spaces only; that line is where the caret and all typed
        // text go.
        String text = String.join("\n", "package demo;", "", "public class " + name + " {", "    private int counter;",
                "    private String greeting;", "", "    void run() {", "        counter = counter + 1;",
                "        System.out.println(greeting);", "        ", "    }", "}", "");
        Files.writeString(HostFixture.project.resolve("src/demo/" + name + ".java"), text);
        host.run("open src/demo/" + name + ".java");
        Nl2codeTest.focus(true);
        // indexOf finds the start of the eight-space line, and +8 moves past the spaces to the end
        // of the line, so typed text follows the indentation.
        host.run("caret " + (text.indexOf("        \n    }\n}") + 8));
        return text;
    }

    static String text() throws Exception {
        return HostFixture.onEdt(() -> host.editor.getDocument().getText());
    }

    /** What the host's "annotate" command shows: the annotations of each element of the open file. */
    static List<Annotation> annotations() throws Exception {
        return HostFixture.onEdt(() -> {
            PsiFile file = PsiDocumentManager.getInstance(host.project).getPsiFile(host.editor.getDocument());
            List<Annotation> all = new ArrayList<>();
            // Walks the leaf elements. The offset jumps to the end of each leaf, or by at least
            // one character, so a zero-length element cannot stall the loop. For example, a leaf
            // covering 10 to 15 moves the offset from 10 to 15.
            for (int offset = 0; offset < file.getTextLength(); ) {
                PsiElement element = file.findElementAt(offset);
                for (Annotator annotator : host.annotators) {
                    // A new holder for each element and annotator keeps marks apart before they
                    // are merged into one list.
                    AnnotationHolderImpl holder = new AnnotationHolderImpl();
                    annotator.annotate(element, holder);
                    all.addAll(holder);
                }
                offset = Math.max(offset + 1, element.getTextRange().getEndOffset());
            }
            return all;
        });
    }

    @Test
    void suggestedFixIsMarkedAndAppliedByTheAction() throws Exception {
        String text = open("Typo");
        // Same caret offset that open used, so the expected texts can be built by splicing at it.
        int at = text.indexOf("        \n    }\n}") + 8;
        host.run("type greting;");
        // "greeting" is used twice: a suggestion, not applied yet.
        HostFixture.await(10000, () -> ModelChanged.getInstance().getFixCorrections().stream()
                .anyMatch(c -> "greting".equals(c.getString("original")) && "greeting".equals(c.getString("replacement"))));
        // Until the action runs, the document must hold the text exactly as typed, with "greting;"
        // inserted at the caret.
        String typed = text.substring(0, at) + "greting;" + text.substring(at);
        assertEquals(typed, text());
        List<Annotation> marks = annotations();
        assertFalse(marks.isEmpty());
        // Each mark must carry the marker message and cover exactly the misspelled word.
        for (Annotation mark : marks) {
            assertEquals("字符改错", mark.getMessage());
            assertEquals("greting", typed.substring(mark.getStartOffset(), mark.getEndOffset()));
        }

        host.run("action aixcoder.AixApplyFix");
        String fixed = text.substring(0, at) + "greeting;" + text.substring(at);
        assertEquals(fixed, text());
        // Applying the fix empties the pending list, so running the action again must leave the
        // text unchanged.
        assertTrue(ModelChanged.getInstance().getFixCorrections().isEmpty());
        host.run("action aixcoder.AixApplyFix");
        assertEquals(fixed, text());
    }

    @Test
    void autoFixIsAppliedAtOnceAndUndoneByTheAction() throws Exception {
        String text = open("Typo2");
        int at = text.indexOf("        \n    }\n}") + 8;
        host.run("type countr;");
        // "counter" is used three times: the service asks for the fix to be applied at once.
        String fixed = text.substring(0, at) + "counter;" + text.substring(at);
        // No action is run here: the corrected text has to appear by itself within 10 s.
        HostFixture.await(10000, () -> fixed.equals(text()));
        // An automatic fix leaves an entry behind so that it can be undone.
        assertFalse(ModelChanged.getInstance().getRecoveryCorrections().isEmpty());

        host.run("action aixcoder.AixApplyRecovery");
        // Undoing puts back exactly what was typed, and the recovery list is empty afterwards.
        assertEquals(text.substring(0, at) + "countr;" + text.substring(at), text());
        assertTrue(ModelChanged.getInstance().getRecoveryCorrections().isEmpty());
    }

    @Test
    void undoRevertsEveryAutoFixOfABatch() throws Exception {
        // The template text already contains the correct words, so it plays the fixed state; both
        // indexOf calls land in the field declarations.
        String fixed = open("Typo3");
        int counter = fixed.indexOf("counter;");
        int greeting = fixed.indexOf("greeting;");
        // A batch as the service sends it, on the text before the fix: each length change shifts the later entries.
        ModelChanged.getInstance().getRecoveryCorrections().addAll(List.of(
                new JSONObject().fluentPut("original", "countr").fluentPut("replacement", "counter").fluentPut("from", counter).fluentPut("to", counter + 6),
                new JSONObject().fluentPut("original", "greting").fluentPut("replacement", "greeting").fluentPut("from", greeting - 1).fluentPut("to", greeting + 6)));
        host.run("action aixcoder.AixApplyRecovery");
        // Both corrections of the batch must be reverted, each at its own place.
        assertEquals(fixed.replace("counter;", "countr;").replace("greeting;", "greting;"), text());
    }
}
