/*
 * Callback that receives the loaded list of Podcast items once a podcasts request completes, plus
 * the inherited ErrorHandlerCallback methods.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.lzeezamoduleflux.core.callbacks.ErrorHandlerCallback;

import java.util.List;

public interface GetPodcastsCallback extends ErrorHandlerCallback {
    void onGetPodcastsDone(List<Podcast> podcastList);
}
