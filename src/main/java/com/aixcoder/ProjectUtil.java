package com.aixcoder;

import com.aixcoder.common.FileEncoding;
import com.aixcoder.common.SpanData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gathers the project code that matters to the method being edited.
 */
public class ProjectUtil {

    /**
     * Matches any capitalised word, so constants and words in strings or comments are caught too;
     * only names with a project file named after them are kept.
     */
    private static final Pattern TYPE_NAME = Pattern.compile("\\b[A-Z][A-Za-z0-9_]*\\b");

    /**
     * The related classes are the super classes and the capitalised names used in the method body
     * that match a project file "Name.java" (other than the current file and class). Each is read in
     * its own encoding and sent as an outline. Unreadable files are left out.
     */
    public static SpanData generate(List<FileEncoding> fileEncodings, String filePath, String methodName, String methodBody,
                                    List<String> superNames, String className, String paraTypes) {
        Map<String, FileEncoding> byClass = new HashMap<>();
        for (FileEncoding fileEncoding : fileEncodings) {
            String fileName = Paths.get(fileEncoding.getPath()).getFileName().toString();
            if (fileName.endsWith(".java")) {
                // Keyed by the file name without ".java"; when two files share a name, the first
                // in the list wins.
                byClass.putIfAbsent(fileName.substring(0, fileName.length() - 5), fileEncoding);
            }
        }
        // Super classes come first, then body names in order of first use; a name seen twice is
        // read once.
        Set<String> names = new LinkedHashSet<>(superNames);
        Matcher matcher = TYPE_NAME.matcher(methodBody == null ? "" : methodBody);
        while (matcher.find()) {
            names.add(matcher.group());
        }
        // The current file is skipped even if its path is written differently, since both sides
        // are normalized.
        names.remove(className);
        List<SpanData.Span> spans = new ArrayList<>();
        for (String name : names) {
            FileEncoding fileEncoding = byClass.get(name);
            if (fileEncoding == null || Paths.get(fileEncoding.getPath()).normalize().equals(Paths.get(filePath).normalize())) {
                continue;
            }
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(fileEncoding.getPath()));
                // A null encoding is read as UTF-8.
                String text = new String(bytes, fileEncoding.getEncoding() == null ? StandardCharsets.UTF_8 : fileEncoding.getEncoding());
                spans.add(new SpanData.Span(fileEncoding.getPath(), name, outline(text)));
            } catch (IOException ignored) {
            }
        }
        return new SpanData(filePath, className, methodName, paraTypes, superNames, spans);
    }

    /**
     * The source with every block nested two or more braces deep (method bodies, initialisers,
     * member class bodies) cut down to "{ }", so declarations and signatures remain.
     */
    static String outline(String text) {
        // Braces inside string literals and comments are counted like any other. Example: "class A
        // { int f() { return 1; } }" becomes "class A { int f() { } }".
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (char c : text.toCharArray()) {
            if (c == '{') {
                depth++;
                if (depth == 2) {
                    sb.append("{ }");
                }
                if (depth >= 2) {
                    continue;
                }
            } else if (c == '}') {
                depth--;
                // The closing brace of a depth-2 block is dropped because "{ }" already closed it;
                // only the one that brings depth back to 0 is kept.
                if (depth >= 1) {
                    continue;
                }
            } else if (depth >= 2) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
