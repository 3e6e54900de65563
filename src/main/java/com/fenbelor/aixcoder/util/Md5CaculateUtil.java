package com.fenbelor.aixcoder.util;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class Md5CaculateUtil {

    private Md5CaculateUtil() {
        //utility class
    }

    /**
     * Lower-case hex MD5 of the file's bytes, or null when the file is missing or unreadable.
     */
    public static String getMD5(File file) {
        // A missing file or a directory gives null without opening anything.
        if (file == null || !file.isFile()) {
            return null;
        }
        // try-with-resources closes the stream. An IOException partway through the read gives
        // null.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.md5Hex(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the rest of the stream (left open), or null for a null or failing stream.
     */
    public static String getMD5(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            // Reads to the end of the stream. The caller keeps ownership and closes it.
            return DigestUtils.md5Hex(in);
        } catch (IOException e) {
            return null;
        }
    }
}
