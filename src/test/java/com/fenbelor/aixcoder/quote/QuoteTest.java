package com.fenbelor.aixcoder.quote;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import stubs.host.HostFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the current document can name without a new import, which local Java completion keeps class items by. */
class QuoteTest {
    @AfterAll
    static void restore() {
        // The maps are the plugin's own: give it back the shared project's scan.
        if (HostFixture.project != null) {
            Quote.scanProject(HostFixture.project.toString());
        }
        Quote.document("");
    }

    private static void write(Path root, String path, String text) throws Exception {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), text);
    }

    @Test
    void importsStarImportsAndTheOwnPackageWithItsProjectClasses() throws Exception {
        Path root = Files.createTempDirectory("aixquote");
        write(root, "src/a/b/Own.java", "package a.b;\nclass Own {}");
        write(root, "test/a/b/OwnTest.java", "/* tests */\npackage a.b;\nclass OwnTest {}");
        write(root, "src/c/Lib.java", "package c;\npublic class Lib {}");
        write(root, ".idea/x/Hidden.java", "package x;\nclass Hidden {}");
        write(root, "web/node_modules/y/Mod.java", "package y;\nclass Mod {}");
        Quote.scanProject(root.toString());

        Quote.document(String.join("\n", "package a.b;", "", "import java.util.List;", "  import java.io.*;",
                "import static java.util.Map.Entry;", "// import z.Z;", "", "class Own {", "  List<String> names;", "}"));
        assertEquals(Map.of("java.util.List", "List", "java.util.Map.Entry", "Entry"), Quote.getDocumentImportsMap());
        assertEquals(Map.of("java.io", "java.io"), Quote.getDocumentStarImportsMap());
        assertEquals(Map.of("a.b", "a.b", "a.b.Own", "Own", "a.b.OwnTest", "OwnTest"), Quote.getDocumentUserPackagesMap());
        assertTrue(Quote.isPackage("c"));
        assertFalse(Quote.isPackage("x"));
        assertFalse(Quote.isPackage("y"));

        // The next document replaces all of it.
        Quote.document("class Plain {}");
        assertEquals(Map.of(), Quote.getDocumentImportsMap());
        assertEquals(Map.of(), Quote.getDocumentStarImportsMap());
        assertEquals(Map.of("", ""), Quote.getDocumentUserPackagesMap());
    }
}
