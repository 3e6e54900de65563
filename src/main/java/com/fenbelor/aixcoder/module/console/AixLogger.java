/*
 * Provides one logger per LogType, cached by of(), that forwards messages with its type to
 * ConsoleWindow, which decides whether they are written. The overloads that take a LoggerMemoryKey
 * also keep the latest message per key in a per-logger map. pullMemory returns that message once
 * and then removes it, giving null when nothing was stored.
 */
package com.fenbelor.aixcoder.module.console;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class AixLogger {

    /**
     * Filled through computeIfAbsent, so repeated of() calls for the same type return the same
     * instance and its memories.
     */
    private static final Map<LogType, AixLogger> MAP = new HashMap<>();
    private final LogType type;

    private Map<LoggerMemoryKey, String> memories;

    private AixLogger(LogType type) {
        this.type = type;
    }

    public void info(String log) {
        ConsoleWindow.info(log, type);
    }

    /**
     * The message is remembered even when ConsoleWindow decides not to log it.
     */
    public void info(LoggerMemoryKey memoryKey, String log) {
        memory(memoryKey, log);
        info(log);
    }

    public void info(Supplier<String> logSupplier) {
        ConsoleWindow.info(logSupplier, type);
    }


    public void error(String log) {
        ConsoleWindow.error(log, type);
    }
    public void error(Throwable t) {
        ConsoleWindow.error(t, type);
    }
    public void error(Throwable e,String log) {
        ConsoleWindow.error(e,log, type);
    }

    public void error(LoggerMemoryKey memoryKey, String log) {
        memory(memoryKey, log);
        error(log);
    }

    /**
     * Only the text is remembered; the throwable is passed on to the log but not stored.
     */
    public void error(LoggerMemoryKey memoryKey, Throwable e, String log) {
        memory(memoryKey, log);
        ConsoleWindow.error(e, log, type);
    }

    public ConsoleWindow.LogBuilder logBuilder() {
        return ConsoleWindow.logBuilder(type);
    }
    
    public static AixLogger of(LogType type) {
        return MAP.computeIfAbsent(type, k -> new AixLogger(type));
    }

    public static AixLogger untyped() {
        return of(LogType.UNTYPED);
    }

    public boolean shouldWork() {
        return ConsoleWindow.shouldLog(type);
    }

    /**
     * A later message with the same key replaces the earlier one.
     */
    private void memory(LoggerMemoryKey memoryKey, String memory) {
        if (memories == null) {
            memories = new HashMap<>();
        }
        memories.put(memoryKey, memory);
    }

    /**
     * Example: after error(REMOTE_PREDICTION_ERROR, "x"), the first pullMemory returns "x" and a
     * second returns null.
     */
    @Nullable
    public String pullMemory(LoggerMemoryKey key) {
        if (memories == null) {
            return  null;
        }
        String memory = memories.get(key);
        memories.remove(key);
        return memory;
    }

}
