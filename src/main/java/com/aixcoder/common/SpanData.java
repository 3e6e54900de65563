/*
 * Built once by ProjectUtil.generate and only read afterwards: every field is final, and both
 * lists are kept as passed in, so getSuperNames returns the caller's own list.
 */
package com.aixcoder.common;

import java.util.List;

/**
 * The method being edited and the spans of project code around it: for each related class (a super
 * class, or a type named in the method body) its file and its outline.
 */
public class SpanData {

    private final String filePath;
    private final String className;
    private final String methodName;
    private final String paraTypes;
    /**
     * Super class names as given; ProjectUtil.generate searched these before the capitalised names
     * from the method body.
     */
    private final List<String> superNames;
    /**
     * One entry per related class whose file was found and read, in search order.
     */
    private final List<Span> spans;

    public SpanData(String filePath, String className, String methodName, String paraTypes, List<String> superNames, List<Span> spans) {
        this.filePath = filePath;
        this.className = className;
        this.methodName = methodName;
        this.paraTypes = paraTypes;
        this.superNames = superNames;
        this.spans = spans;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getParaTypes() {
        return paraTypes;
    }

    public List<String> getSuperNames() {
        return superNames;
    }

    public List<Span> getSpans() {
        return spans;
    }

    /**
     * text is ProjectUtil.outline of the file, and className is the name that matched the file's
     * base name.
     */
    public static class Span {
        private final String path;
        private final String className;
        private final String text;

        public Span(String path, String className, String text) {
            this.path = path;
            this.className = className;
            this.text = text;
        }

        public String getPath() {
            return path;
        }

        public String getClassName() {
            return className;
        }

        public String getText() {
            return text;
        }
    }
}
