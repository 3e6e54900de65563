package com.fenbelor.aixcoder.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, as the JSON readers return it.
 */
public class OptionalResult<T> {
    /**
     * One shared empty instance serves every T because it holds no value.
     */
    private static final OptionalResult<?> EMPTY = new OptionalResult<>(null);

    private final T value;

    private OptionalResult(T value) {
        this.value = value;
    }

    /**
     * Empty for a null value.
     */
    @SuppressWarnings("unchecked")
    public static <T> OptionalResult<T> ofNullable(T value) {
        // Every empty result is this same instance.
        return value == null ? (OptionalResult<T>) EMPTY : new OptionalResult<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * Throws when empty. isPresent or orElse avoid the exception.
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * other may itself be null.
     */
    public T orElse(T other) {
        return value != null ? value : other;
    }
}
