package com.fenbelor.aixcoder.core;

/**
 * The same bookkeeping as CodeStore for the typo-fix "/changed" requests, kept apart because that
 * endpoint holds its own copy of each file.
 */
public class CodeChangedStore extends CodeStore {
    /**
     * An instance of its own, so its copies are kept and invalidated apart from CodeStore's.
     */
    private static final CodeChangedStore instance = new CodeChangedStore();

    private CodeChangedStore() {
    }

    public static CodeChangedStore getInstance() {
        return instance;
    }
}
