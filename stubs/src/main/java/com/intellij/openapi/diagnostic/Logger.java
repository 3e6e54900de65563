// Stand-in for the IntelliJ Platform API: a category logger writing to standard error (debug when -Didea.log.debug=true).
package com.intellij.openapi.diagnostic;

import java.time.LocalTime;

public abstract class Logger {
    private final String category;

    protected Logger(String category) {
        this.category = category;
    }

    public static Logger getInstance(Class<?> cls) {
        return getInstance("#" + cls.getName());
    }

    public static Logger getInstance(String category) {
        return new Logger(category) {
        };
    }

    /**
     * Reads the system property on each call, for every category alike; the platform logger takes
     * its debug level per category from the log configuration.
     */
    public boolean isDebugEnabled() {
        return Boolean.getBoolean("idea.log.debug");
    }

    public void debug(String message) {
        if (isDebugEnabled()) {
            log("DEBUG", message, null);
        }
    }

    public void debug(String message, Object... details) {
        if (isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(String.valueOf(message));
            for (Object detail : details) {
                sb.append(' ').append(detail);
            }
            log("DEBUG", sb.toString(), null);
        }
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void info(String message, Throwable t) {
        log("INFO", message, t);
    }

    public void warn(String message) {
        log("WARN", message, null);
    }

    public void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    public void error(String message) {
        log("ERROR", message, null);
    }

    public void error(String message, Throwable t) {
        log("ERROR", message, t);
    }

    public void error(Throwable t) {
        log("ERROR", String.valueOf(t), t);
    }

    protected void log(String level, String message, Throwable t) {
        synchronized (System.err) {
            System.err.println(LocalTime.now() + " [" + level + "] " + category + " - " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
