package com.fenbelor.aixcoder.core;

import com.fenbelor.aixcoder.module.DataMaskingGo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.host.HostFixture;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * How DataMasking places the secret finder's findings: lines from 0, columns as the index in the line plus 2, both ends
 * inclusive. The first test runs the bundled finder; the others give the findings of a finder that prints fixed ones.
 */
class DataMaskingTest {
    @BeforeAll
    static void start() throws Exception {
        // The finder is installed in the plugin's folder under the (temporary) user home.
        HostFixture.start();
    }

    @Test
    void multiLineFindingIsMaskedAsOne() throws Exception {
        String key = "-----BEGIN RSA PRIVATE KEY-----\nMIIEowIBAAKCAQEAu1SU1LfVLPHCozMxH2Mo\n-----END RSA PRIVATE KEY-----";
        String code = "import os\nKEY = \"\"\"" + key + "\"\"\"\nprint(KEY)\n";
        assertEquals("import os\nKEY = \"\"\"private-key\"\"\"\nprint(KEY)\n", DataMasking.mask(code, "py"));
    }

    @Test
    void findingInsideAnotherMasksAllOfTheOuterOne() throws Exception {
        // line 0: token = "ghp_abcdefghij0123456789"; the whole value, and inside it a shorter match.
        String code = "token = \"ghp_abcdefghij0123456789\";\nnext();";
        String masked = withFindings("[" + finding(0, 9, 0, 32, "generic-api-key") + "," + finding(0, 13, 0, 22, "github-pat") + "]",
                () -> DataMasking.mask(code, "java"));
        assertEquals("token = \"generic-api-key\";\nnext();", masked);
    }

    @Test
    void goMaskingPlacesEveryFindingOnTheOriginalText() throws Exception {
        String code = "a = \"s3cretvalue1\", b = \"s3cretvalue2\";";
        String twoOnOneLine = "[" + finding(0, 5, 0, 16, "pw") + "," + finding(0, 25, 0, 36, "pw") + "]";
        assertEquals("a = \"pw\", b = \"pw\";", withFindings(twoOnOneLine, () -> DataMaskingGo.getInstance().mask(code)));
        String token = "token = \"ghp_abcdefghij0123456789\";";
        String nested = "[" + finding(0, 9, 0, 32, "generic-api-key") + "," + finding(0, 13, 0, 22, "github-pat") + "]";
        assertEquals("token = \"generic-api-key\";", withFindings(nested, () -> DataMaskingGo.getInstance().mask(token)));
    }

    @Test
    void findingOutsideTheTextIsAnErrorAndLeavesTheTextAsItIs() throws Exception {
        String code = "a = \"secret-value\"\n";
        String beyondLastLine = "[" + finding(3, 2, 3, 5, "x") + "]";
        assertThrows(InvalidPositionException.class, () -> withFindings(beyondLastLine, () -> DataMasking.mask(code, "py")));
        String endBeforeStart = "[" + finding(0, 8, 0, 4, "x") + "]";
        assertThrows(InvalidPositionException.class, () -> withFindings(endBeforeStart, () -> DataMasking.mask(code, "py")));
        assertEquals(code, withFindings(beyondLastLine, () -> DataMasking.mask(code)));
    }

    @Test
    void quotesAroundAWholeLiteralAreKeptForTheLanguage() throws Exception {
        String code = "const k = `abcdefgh`;";
        String whole = "[" + finding(0, 10, 0, 19, "generic-api-key") + "]";
        assertEquals("const k = `generic-api-key`;", withFindings(whole, () -> DataMasking.mask(code, "js")));
        assertEquals("const k = generic-api-key;", withFindings(whole, () -> DataMasking.mask(code, "java")));
    }

    /** A finding as the finder prints it, from the 0-based line and index of its first and last character. */
    private static String finding(int line, int first, int endLine, int last, String rule) {
        return String.format("{\"StartLine\":%d,\"StartColumn\":%d,\"EndLine\":%d,\"EndColumn\":%d,\"RuleID\":\"%s\"}",
                line, first + 2, endLine, last + 2, rule);
    }

    interface Masking {
        String run() throws Exception;
    }

    /** Runs the masking with a finder that reads the code and prints these findings, then puts the bundled one back. */
    private static String withFindings(String json, Masking masking) throws Exception {
        Path dir = Files.createTempDirectory("aixfinder");
        Files.writeString(dir.resolve("findings.json"), json);
        Path finder = dir.resolve("data_masking");
        Files.writeString(finder, "#!/bin/sh\ncat >/dev/null\ncat '" + dir.resolve("findings.json") + "'\n");
        finder.toFile().setExecutable(true);
        Field execPath = DataMaskingGo.class.getDeclaredField("execPath");
        execPath.setAccessible(true);
        Object bundled = execPath.get(DataMaskingGo.getInstance());
        execPath.set(DataMaskingGo.getInstance(), finder);
        try {
            return masking.run();
        } finally {
            execPath.set(DataMaskingGo.getInstance(), bundled);
        }
    }
}
