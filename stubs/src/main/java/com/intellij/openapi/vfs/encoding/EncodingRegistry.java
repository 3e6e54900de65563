// Stand-in for the IntelliJ Platform API: the charset of a file (its byte-order mark, else the default UTF-8).
package com.intellij.openapi.vfs.encoding;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class EncodingRegistry {
    public Charset getDefaultCharset() {
        return StandardCharsets.UTF_8;
    }

    /** The charset the file's BOM names; otherwise the default when useParentDefaults, else null. */
    public Charset getEncoding(VirtualFile file, boolean useParentDefaults) {
        // The platform returns the encoding configured for the file instead of reading a BOM.
        if (file != null && !file.isDirectory() && file.exists()) {
            byte[] head = new byte[3];
            int n;
            try (InputStream in = file.getInputStream()) {
                n = in.readNBytes(head, 0, 3);
            } catch (IOException e) {
                n = 0;
            }
            if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
                return StandardCharsets.UTF_8;
            }
            if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
                return StandardCharsets.UTF_16BE;
            }
            if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
                return StandardCharsets.UTF_16LE;
            }
        }
        return useParentDefaults ? getDefaultCharset() : null;
    }
}
