/*
 * Holds the episodes delivered by action_get_episodes in one growing list and reports changes
 * through the dispatcher. It sends episodes_updated after a non-empty batch and no_changes for a
 * null or empty one, and it forwards action_error as an error event. Batches are appended, never
 * replaced, so clearEpisodes is needed before loading a fresh set.
 */
package com.taltalin.esm3ly.app.episodesScreen;

import android.content.Context;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class EpisodesStore extends Store {

    private List<Episode> mEpisodes = null;

    public EpisodesStore(Context context, int id) {
        super(context, id);
    }

    @Override
    @Subscribe
    public void onAction(Action action) {

        Log.d("getnews", "yes+3");
        switch (action.getType()) {
            case "action_get_episodes": {

                // The action must carry a list of Episode under the "episodes" key.
                List<Episode> episodes = (List<Episode>) action.getData().get("episodes");
                addEpisodes(episodes);
                break;
            }

            case "action_error": {

                Log.e("Tracer", "EpisodesStore - ACTION_ERROR");
                // Forwards the action's error payload under the "error" type and key.
                mDispatcher.dispatch("error", "error", action.getData().get("error"));
                break;
            }
        }
    }

    private void addEpisodes(List<Episode> episodes) {

        if (episodes == null || episodes.size() == 0) {

            mDispatcher.dispatch("no_changes");
            return;
        }

        if (mEpisodes == null)
            mEpisodes = new ArrayList<>();

        mEpisodes.addAll(episodes);

        mDispatcher.dispatch("episodes_updated");
    }

    public List<Episode> getEpisodes() {

        if (mEpisodes == null)
            mEpisodes = new ArrayList<>();

        return mEpisodes;
    }

    /**
     * Replaces the list with a fresh lookup of the same ids. An event is dispatched only when the
     * list is empty, and nothing happens while it is still null.
     */
    public void refreshFromDatabase() {


        if (mEpisodes != null) {
            String episodesIds[] = new String[mEpisodes.size()];
            for (int i = 0; i < mEpisodes.size(); i++) {
                episodesIds[i] = String.valueOf(mEpisodes.get(i).getId());
            }

            if (episodesIds.length == 0) {
                mDispatcher.dispatch("episodes_updated");
            } else {
                mEpisodes = Episode.findById(Episode.class, episodesIds);
            }
        }
    }

    public void clearEpisodes() {

        if (mEpisodes != null)
            mEpisodes.clear();
    }
}
