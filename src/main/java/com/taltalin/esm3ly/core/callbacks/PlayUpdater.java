/*
 * Listener for playback events. Each state change (preparing, started, paused, stopped, error,
 * buffering with a percentage) is reported along with the Episode concerned, while time updates
 * carry only the total and elapsed milliseconds.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.esm3ly.app.episodesScreen.Episode;

public interface PlayUpdater {
    void onSoundStarted(Episode episode);
    void onSoundPaused(Episode episode);
    void onSoundStopped(Episode episode);
    void onSoundPreparing(Episode episode);
    void onSoundError(Episode episode);
    void onBuffering(Episode episode, int percentProgress);
    void onSoundStoppedLastEpisodeForPanel(Episode episode);
    /**
     * Both values are in milliseconds: full length and elapsed position.
     */
    void onSoundTimeUpdated(int totalTimeInMillis, int currentTimeInMillis);
}
