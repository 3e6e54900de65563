/*
 * Carries the data for one statistics update: whether aiXcoder is on, the user and plugin
 * identifiers, the IDE type, the log path and the clean flag.
 */
package com.fenbelor.common.evnet;

/**
 * Asks the statistics subscriber to flush its logs under path; a clean update also runs the
 * analysis with the user and plugin data.
 */
public class StatisticsUpdateMessageEvent {
    private final boolean openAix;
    private final String uuid;
    private final String userName;
    private final String pluginVersion;
    private final String path;
    private final boolean clean;
    private final String ideType;
    /**
     * The only mutable field: the constructor does not set it, so it stays null until setUpdateUrl
     * is called, and from then on the event is no longer read-only.
     */
    private String updateUrl;

    public StatisticsUpdateMessageEvent(boolean openAix, String uuid, String userName, String pluginVersion, String path,
                                        boolean clean, String ideType) {
        this.openAix = openAix;
        this.uuid = uuid;
        this.userName = userName;
        this.pluginVersion = pluginVersion;
        this.path = path;
        this.clean = clean;
        this.ideType = ideType;
    }

    public boolean isOpenAix() {
        return openAix;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUserName() {
        return userName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getPath() {
        return path;
    }

    public boolean isClean() {
        return clean;
    }

    public String getIdeType() {
        return ideType;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    /**
     * Can be called any number of times; the last value wins, with no check for null or format.
     */
    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }
}
