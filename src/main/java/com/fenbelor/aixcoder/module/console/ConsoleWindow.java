/*
 * Tool window factory with an empty content method; the class mainly serves as a static gate in
 * front of the IDE Logger, adding a fixed prefix to each message. When the "aix-console" fine-tune
 * setting is "true", every message is written. Otherwise a typed message passes only if one of its
 * LogTypes appears in LOG_TYPES, which afterConfigApplied rebuilds from a comma-separated setting.
 * The consoleLog overloads check only that flag. logBuilder returns a recording builder for an
 * enabled type and a do-nothing one otherwise, so appends to a disabled type are dropped.
 */
package com.fenbelor.aixcoder.module.console;

import com.alibaba.fastjson.JSON;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.fenbelor.aixcoder.lib.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class ConsoleWindow implements ToolWindowFactory {

    public static final Key<ConsoleViewImpl> ConsoleViewImplKEY = new Key<>("ConsoleViewImpl");

    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss S");

    private static final Logger logger = Logger.getInstance(ConsoleWindow.class);

    /**
     * Holds upper-cased names that are compared with LogType.getMyName; it stays empty until
     * afterConfigApplied runs.
     */
    private static final List<String> LOG_TYPES = new ArrayList<>();

    public static void afterConfigApplied() {
        // The list is cleared first, so if the setting is removed, no type stays enabled.
        LOG_TYPES.clear();
        String logTypes = CommonUtil.getFineTune("aix-console-log-types");
        if (logTypes == null) {
            return;
        }
        // Example: "error,sc" yields ERROR and SC, which match LogType.ERROR and SYNC_CODE;
        // entries are not trimmed, so "error, sc" yields " SC", which matches nothing.
        String[] split = logTypes.split(",");
        for (String s : split) {
            LOG_TYPES.add(s.toUpperCase());
        }
    }

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {

    }

    /**
     * Sends the line to the INFO overload below, so it is written only when the aix-console flag
     * is on.
     */
    public static void consoleLog(Project project, ConsoleViewContentType consoleViewContentType,String line){
        consoleLog(project, LogLevel.INFO, line);
    }

    public static void consoleLog(Project project,String... line){
        // Example: consoleLog(p, "a", "b") logs "a b" followed by a newline.
        consoleLog(project,ConsoleViewContentType.SYSTEM_OUTPUT,String.join(" ",line)+"\n");
    }

    public static void consoleLog(LogLevel logLevel,Object... line){
        consoleLog(null, logLevel, line);
    }

    /**
     * Passes when ERROR or UNTYPED is enabled. Strings are appended as they are and other objects
     * as JSON, with no separator, so ("id=", 5) becomes "id=5".
     */
    public static void error(Project project, Throwable e,Object... line){
        if (!shouldLog(LogType.ERROR, LogType.UNTYPED)) {
            return;
        }
        
        StringBuilder sb = new StringBuilder("开发日志:aix-console:\n");
        for (Object o : line) {
            if (o instanceof String) {
                sb.append((String) o);
            } else {
                sb.append(JSON.toJSONString(o));
            }
        }
        logger.error(sb.toString(), e);
    }
    public static void error(Throwable e,Object... line){
        error(null, e, line);
    }

    public static void info(String log){
        if (!shouldLog(LogType.UNTYPED)) {
            return;
        }
        logger.info("开发日志:aix-console:\n" + log);
    }

    public static void info(String log, LogType type) {
        if (!shouldLog(type)) {
            return;
        }
        logger.info("开发日志:aix-console type:" + type + ":\n" + log);
    }

    public static void info(Supplier<String> logSupplier, LogType type) {
        if (!shouldLog(type)) {
            return;
        }
        logger.info("开发日志:aix-console type:" + type + ":\n" + logSupplier.get());
    }

    public static void error(String error) {
        if (!shouldLog(LogType.ERROR, LogType.UNTYPED)) {
            return;
        }
        logger.error("开发日志:aix-console:\n" + error);
    }
    /**
     * Passes when either ERROR or the given type is enabled, so enabling ERROR shows errors of
     * every type.
     */
    public static void error(Throwable t,LogType logType) {
        if (!shouldLog(LogType.ERROR, logType)) {
            return;
        }
        logger.error("开发日志:aix-console:\n", t);
    }

    public static void error(String error, LogType logType) {
        if (!shouldLog(LogType.ERROR, logType)) {
            return;
        }
        logger.error("开发日志:aix-console:\n" + error);
    }

    /**
     * Gated only by the aix-console flag, not by LOG_TYPES; a null logLevel matches neither
     * branch, so nothing is logged.
     */
    public static void consoleLog(Project project,LogLevel logLevel,Object... line){
       if (!isOpenLog()){
           return;
       }
        StringBuilder sb = new StringBuilder("开发日志:aix-console:\n");

        for (Object o : line) {
            if (o instanceof String) {
                sb.append((String) o);
            } else {
                sb.append(JSON.toJSONString(o));
            }
        }
        if (LogLevel.INFO == logLevel) {
            logger.info(sb.toString());
        } else if (LogLevel.ERROR == logLevel) {
            logger.error(sb.toString());
        }
    }

    public enum LogLevel{
        INFO,ERROR
    }

    public static boolean isOpenLog() {
        Map<String, String> fineTune = CommonUtil.getFineTunes();
        // Reads the settings again on each call, so a change takes effect on the next message.
        return "true".equals(fineTune.get("aix-console"));
    }

    /**
     * Example: with the flag off and LOG_TYPES holding "HTTP", shouldLog(ERROR, HTTP) is true and
     * shouldLog(ERROR) is false.
     */
    static boolean shouldLog(LogType... type) {
        Map<String, String> fineTune = CommonUtil.getFineTunes();

        if ("true".equals(fineTune.get("aix-console"))) {
            return true;
        }

        for (LogType t : type) {
            if (LOG_TYPES.contains(t.getMyName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every default does nothing and returns this, which is all DUMMY relies on, so a chain of
     * calls on it stays harmless.
     */
    public interface LogBuilder {
        default LogBuilder append(Supplier<String> supplier) {
            return this;
        }
        default LogBuilder append(String s) {
            return this;
        }
        default LogBuilder append(double d) {
            return this;
        }
        default void logInfo() {}
    }

    private static final LogBuilder DUMMY = new LogBuilder() {
        @Override
        public String toString() {
            return "";
        }
    };

    public static LogBuilder logBuilder(LogType logType) {
        if (shouldLog(logType)) {
            return new LogBuilderImpl(logType);
        }
        return DUMMY;
    }
    public static LogBuilder logBuilder(String  prefix, LogType logType) {
        if (shouldLog(logType)) {
            return new LogBuilderImpl(prefix, logType);
        }
        return DUMMY;
    }

    /**
     * Created only when its type was enabled, but logInfo checks again through info(String,
     * LogType), so a type disabled in the meantime logs nothing.
     */
    public static class LogBuilderImpl implements LogBuilder {
        private final StringBuffer builder;

        private final LogType type;

        private LogBuilderImpl(String prefix, LogType type) {
            builder = new StringBuffer(prefix);
            this.type = type;
        }
        private LogBuilderImpl(LogType type) {
            builder = new StringBuffer();
            this.type = type;
        }

        @Override
        public LogBuilder append(Supplier<String> supplier) {
            // The supplier is evaluated only here; DUMMY never calls it, so costly text is built
            // only for enabled types.
            return append(supplier.get());
        }


        @Override
        public LogBuilder append(String s) {
            builder.append(s);
            return this;
        }

        @Override
        public LogBuilder append(double d) {
            builder.append(d);
            return this;
        }

        @Override
        public void logInfo() {
            info(builder.toString(), type);
        }

        @Override
        public String toString() {
            return builder.toString();
        }
    }
}
