package com.fenbelor.aixcoder.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The copies of the last text sent per file, from which a request sends only the changed tail with its offset and the
 * MD5 of the whole (predict through CodeStore, typo fix through CodeChangedStore).
 */
class CodeStoreTest {
    private static final String FILE = "/tmp/codestore-test/" + System.nanoTime() + "/A.java";

    @Test
    void diffPositionIsTheLengthSharedWithTheLastTextSentForTheFile() {
        CodeStore store = CodeStore.getInstance();
        assertEquals(0, store.getDiffPosition(FILE, "int a = 1;"));
        store.saveLastSent("p", FILE, "int a = 1;\nint b");
        assertEquals(15, store.getDiffPosition(FILE, "int a = 1;\nint c = 2;"));
        assertEquals(10, store.getDiffPosition(FILE, "int a = 1;"));
        // A surrogate pair is never cut: the tail starts with the whole character.
        store.saveLastSent("p", FILE, "s = \"\uD83D\uDE00\"");
        assertEquals(5, store.getDiffPosition(FILE, "s = \"\uD83D\uDE01\""));
        store.invalidateFile("p", FILE);
        assertEquals(0, store.getDiffPosition(FILE, "s = \"\uD83D\uDE01\""));
    }

    @Test
    void typoFixCopiesAreKeptApartFromPredictCopies() {
        String file = FILE + ".changed";
        CodeChangedStore.getInstance().saveLastSent("p", file, "class A {}");
        assertEquals(6, CodeChangedStore.getInstance().getDiffPosition(file, "class B {}"));
        assertEquals(0, CodeStore.getInstance().getDiffPosition(file, "class B {}"));
        CodeStore.getInstance().saveLastSent("p", file, "class B {}");
        assertEquals(6, CodeChangedStore.getInstance().getDiffPosition(file, "class B {}"));
    }
}
