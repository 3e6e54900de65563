package stubs.host;

import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.predict.local.java.JavaLocalParameter;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Data masking: before code goes to a model, the bundled data_masking helper (run by DataMaskingGo) finds its secrets and each
 * is replaced by its rule id, here in the request the local Java predictor builds.
 */
class SecretMaskingTest {
    @Test
    void secretsInTheCodeSentToTheModelAreReplacedByTheirRuleIds() throws Exception {
        Host host = HostFixture.start();
        String text = String.join("\n", "package demo;", "", "public class Secret {",
                "    String password = \"hunter2hunter2\";", "    String key = \"AKIAIOSFODNN7EXAMPLE\";",
                "    void run() {", "        ", "    }", "}", "");
        Files.writeString(HostFixture.project.resolve("src/demo/Secret.java"), text);
        host.run("open src/demo/Secret.java");
        int caret = text.indexOf("        \n") + 8;
        host.run("caret " + caret);
        Nl2codeTest.focus(true);
        try {
            Map<String, String> request = HostFixture.onEdt(() -> new JavaLocalParameter().parameters(new CurrentEditorImpl(host.editor)));
            assertEquals("0", request.get("offset"));
            assertEquals(text.substring(0, caret).replace("hunter2hunter2", "password").replace("AKIAIOSFODNN7EXAMPLE", "aws-access-token"),
                    request.get("text"));
        } finally {
            Nl2codeTest.focus(false);
        }
    }
}
