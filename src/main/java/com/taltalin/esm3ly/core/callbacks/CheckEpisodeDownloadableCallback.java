/*
 * Callback reporting whether an episode can be downloaded, as one boolean.
 */
package com.taltalin.esm3ly.core.callbacks;

public interface CheckEpisodeDownloadableCallback {
    void onCheckEpisodeDownloadableDone(boolean isDownloadable);
}
