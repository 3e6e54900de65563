package com.fenbelor.common.evnet;

/**
 * Text the user typed, for the coder log under path.
 */
public class CoderLogMessageEvent {
    private final String message;
    private final String path;

    /**
     * Both values are stored as given. Nothing checks for null or empty text.
     */
    public CoderLogMessageEvent(String message, String path) {
        this.message = message;
        this.path = path;
    }

    public String getMessage() {
        return message;
    }

    public String getPath() {
        return path;
    }
}
