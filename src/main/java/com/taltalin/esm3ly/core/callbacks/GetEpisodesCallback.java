/*
 * Callback that receives the loaded list of Episode items once an episodes request completes, plus
 * the inherited ErrorHandlerCallback methods.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.lzeezamoduleflux.core.callbacks.ErrorHandlerCallback;

import java.util.List;

public interface GetEpisodesCallback extends ErrorHandlerCallback {
    void onGetEpisodesDone(List<Episode> episodeList);
}
