package com.fenbelor.aixcoder.core;

import org.apache.commons.codec.digest.DigestUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The text last sent to the predict service for each file, so that a request carries only what
 * changed: the server keeps the same copy, takes its first "offset" characters, appends the new
 * "text" and checks the whole against "md5". After a "Conflict" reply the file's copy is dropped
 * and the next request sends the whole text from offset 0.
 */
public class CodeStore {
    private static final CodeStore instance = new CodeStore();

    /**
     * Written from more than one thread. ConcurrentHashMap rejects null keys and values, hence the
     * null checks below.
     */
    private final Map<String, String> lastSent = new ConcurrentHashMap<>();

    protected CodeStore() {
    }

    public static CodeStore getInstance() {
        return instance;
    }

    /**
     * Length of the part that text shares from its start with the text last sent for the file
     * (0 when nothing was sent). Never splits a surrogate pair.
     */
    public int getDiffPosition(String fileid, String text) {
        // A null file id gives 0, so the whole text is sent.
        String last = fileid == null ? null : lastSent.get(fileid);
        if (last == null || text == null) {
            return 0;
        }
        int max = Math.min(last.length(), text.length());
        int i = 0;
        while (i < max && last.charAt(i) == text.charAt(i)) {
            i++;
        }
        if (i > 0 && i < text.length() && Character.isHighSurrogate(text.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public String getMD5(String text) {
        // Null hashes like the empty string.
        return DigestUtils.md5Hex(text == null ? "" : text);
    }

    /**
     * Forgets the file's copy. Copies are kept by file id alone (the id is the file's path), so the
     * project only names where the file belongs.
     */
    public void invalidateFile(String project, String fileid) {
        if (fileid != null) {
            lastSent.remove(fileid);
        }
    }

    public void saveLastSent(String project, String fileid, String text) {
        if (fileid != null && text != null) {
            // Replaces the earlier copy; a null text keeps the earlier copy.
            lastSent.put(fileid, text);
        }
    }
}
