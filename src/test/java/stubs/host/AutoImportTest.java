package stubs.host;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The auto-import action imports the classes the selected code uses and the file does not import yet. */
class AutoImportTest {
    @Test
    void actionImportsTheClassesOfTheSelection() throws Exception {
        Host host = HostFixture.start();
        String body = String.join("\n", "", "", "public class Imports {", "    void run() {",
                "        List<String> names = new ArrayList<>();", "        Map<String, Integer> counts = new HashMap<>();",
                "        File file = new File(names.get(0));", "    }", "}", "");
        String text = "package demo;\n\nimport java.io.File;" + body;
        Files.writeString(HostFixture.project.resolve("src/demo/Imports.java"), text);
        host.run("open src/demo/Imports.java");
        int from = text.indexOf("        List");
        int to = text.indexOf("    }\n}");
        HostFixture.onEdt(() -> {
            host.editor.getSelectionModel().setSelection(from, to);
            return null;
        });
        try {
            host.run("action aixcoder.TestImportAction");
            // File is imported already; String and Integer need no import.
            String imported = "package demo;\n\nimport java.io.File;\nimport java.util.List;\nimport java.util.ArrayList;\n"
                    + "import java.util.Map;\nimport java.util.HashMap;" + body;
            HostFixture.await(5000, () -> imported.equals(HostFixture.onEdt(() -> host.editor.getDocument().getText())));
        } finally {
            // The action made this editor the plugin's current one; leave it as the IDE would.
            Nl2codeTest.focus(false);
        }
    }
}
