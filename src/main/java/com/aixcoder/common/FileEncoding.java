package com.aixcoder.common;

import java.nio.charset.Charset;

/**
 * A project file and the charset it is stored in.
 */
public class FileEncoding {

    private final String path;
    /**
     * Null is read as UTF-8 by ProjectUtil.generate.
     */
    private final Charset encoding;

    public FileEncoding(String path, Charset encoding) {
        this.path = path;
        this.encoding = encoding;
    }

    public String getPath() {
        return path;
    }

    public Charset getEncoding() {
        return encoding;
    }
}
