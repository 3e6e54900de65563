/*
 * Runs an external command and returns its text output, preferring stdout over stderr. Stderr is
 * read on a daemon thread while the calling thread reads stdout to its end, so neither pipe can
 * fill up and stall the child process. The reader thread hands back its text or its failure
 * through one-element arrays, and the caller joins that thread only when stdout turned out blank.
 */
package com.fenbelor.aixcoder.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class AixCmdUtils {
    private AixCmdUtils() {
        //no instance
    }

    /**
     * Returns stdout if it holds any non-blank text, else stderr if non-blank, else an empty
     * string. Stderr is drained on a separate thread while stdout is read.
     */
    public static String runCmd(List<String> args) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        Process process = processBuilder.start();
        // One-element arrays let the lambda hand back a result, since locals captured by a lambda
        // must be effectively final.
        final String[] errorHolder = new String[1];
        final IOException[] errorFailure = new IOException[1];
        Thread errorReader = new Thread(() -> {
            try (InputStream errorStream = process.getErrorStream()) {
                if (errorStream != null) {
                    errorHolder[0] = IOUtils.toString(errorStream, StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                errorFailure[0] = e;
            }
        });
        // Daemon, so a reader still blocked on stderr after an early stdout return does not keep
        // the JVM alive.
        errorReader.setDaemon(true);
        errorReader.start();
        try (InputStream inputStream = process.getInputStream()) {
            if (inputStream != null) {
                String result = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                if (result != null && result.trim().length() > 0) {
                    return result;
                }
            }
        }
        try {
            // Joining waits for the full stderr text and also makes the reader thread's writes to
            // the arrays visible to this thread.
            errorReader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while reading stderr");
        }
        if (errorFailure[0] != null) {
            throw errorFailure[0];
        }
        String error = errorHolder[0];
        if (error != null && error.trim().length() > 0) {
            return error;
        }
        process.destroy();
        return "";
    }
}
