package com.taltalin.esm3ly.app.episodesScreen;

import com.orm.SugarRecord;

/**
 * One mid-roll audio ad, stored as a Sugar ORM row per ad URL. The file is cached in the ads
 * directory on external storage; localUrl is empty until its download completes.
 */
public class Ad extends SugarRecord {

    private String url;
    private String localUrl;
    private boolean downloaded;
    private boolean downloading;
    private int downloadedPercent;
    /**
     * The DownloadManager id of a running download, 0 when there is none.
     */
    private long downloadId;
    /**
     * When the cached file was last played, in epoch milliseconds.
     */
    private long lastPlayingTime;

    public Ad() {}

    public Ad(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setDownloadedPercent(int downloadedPercent) {
        this.downloadedPercent = downloadedPercent;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public long getLastPlayingTime() {
        return lastPlayingTime;
    }

    public void setLastPlayingTime(long lastPlayingTime) {
        this.lastPlayingTime = lastPlayingTime;
    }
}
