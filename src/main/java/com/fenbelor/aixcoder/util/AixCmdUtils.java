package com.fenbelor.aixcoder.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class AixCmdUtils {
    private AixCmdUtils() {
        //no instance
    }

    /**
     * Returns stdout if it holds any non-blank text, else stderr if non-blank, else an empty
     * string. Stdout is read to its end before stderr is touched.
     */
    public static String runCmd(List<String> args) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        Process process = processBuilder.start();
        try (InputStream inputStream = process.getInputStream()) {
            if (inputStream != null) {
                String result = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                if (result != null && result.trim().length() > 0) {
                    return result;
                }
            }
        }
        try (InputStream errorStream = process.getErrorStream()) {
            if (errorStream != null) {
                String error = IOUtils.toString(errorStream, StandardCharsets.UTF_8);
                if (error != null && error.trim().length() > 0) {
                    return error;
                }
            }
        }
        // Only reached when both streams were blank; the earlier returns leave the process as is.
        process.destroy();
        return "";
    }
}
