/*
 * Callback that receives a single Podcast once a podcast-info request completes, plus inherited
 * ErrorHandlerCallback methods.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.lzeezamoduleflux.core.callbacks.ErrorHandlerCallback;

public interface GetPodcastInfoCallback extends ErrorHandlerCallback {
    void onGetPodcastInfoDone(Podcast podcast);
}
