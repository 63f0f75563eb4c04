/*
 * Receives an episode download's start, progress percent, completion and error, each keyed by its
 * URL.
 */
package com.taltalin.esm3ly.core.managers.downloadManager;

public interface DownloadProgressCallback {
    void onDownloadProgressUpdate (String episodeUrl, int progress);
    void onDownloadCompleted (String episodeUrl);
    void onDownloadError (String episodeUrl, String errorMessage);
    void onDownloadStarted (String episodeUrl);
}
