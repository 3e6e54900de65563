package com.fenbelor.aixcoder.module.download.models;

/**
 * Answer of the model check: whether a model has to be downloaded, and the service's JSON that
 * lists its files.
 */
public class DownloadTrain {

    private final boolean download;
    private final String json;

    public DownloadTrain(boolean download) {
        this(download, null);
    }

    public DownloadTrain(boolean download, String json) {
        this.download = download;
        this.json = json;
    }

    public boolean isDownload() {
        return download;
    }

    public String getJson() {
        return json;
    }
}
