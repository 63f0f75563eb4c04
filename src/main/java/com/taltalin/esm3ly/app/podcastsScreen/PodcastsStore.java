/*
 * Keeps the podcast list for the podcasts screen and updates it from actions that Otto delivers to
 * onAction. A get-podcasts action appends a page, an error action is passed on as an "error"
 * event, and a delete action removes one position. Each change dispatches "podcasts_updated",
 * while a null or empty page dispatches "no_changes". getPodcasts returns the live list, which is
 * created empty on first access.
 */
package com.taltalin.esm3ly.app.podcastsScreen;

import android.content.Context;

import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PodcastsStore extends Store {

    private List<Podcast> mPodcasts = null;

    protected PodcastsStore(Context context, int id) {
        super(context, id);
    }

    @Override
    @Subscribe
    public void onAction(Action action) {
        switch (action.getType()) {
            case "action_get_podcasts":
                // New pages are appended, not replaced, so successive loads pile up until
                // clearPodcasts empties the list.
                addPodcasts((List<Podcast>) action.getData().get("podcasts"));
                break;

            case "action_error":
                mDispatcher.dispatch("error", "error", action.getData().get("error"));
                break;

            case "action_delete_podcast":
                deletePodcast((int) action.getData().get("position"));
                break;
        }
    }

    private void addPodcasts(List<Podcast> podcasts) {
        // A null or empty page leaves the list as it is, even still null if nothing has loaded
        // yet, and reports "no_changes".
        if (podcasts != null && podcasts.size() != 0) {
            if (mPodcasts == null) {
                mPodcasts = new ArrayList<>();
            }
            mPodcasts.addAll(podcasts);
            mDispatcher.dispatch("podcasts_updated");
        } else {
            mDispatcher.dispatch("no_changes");
        }
    }

    public List<Podcast> getPodcasts() {
        if (mPodcasts == null)
            mPodcasts = new ArrayList<>();
        return mPodcasts;
    }

    private void deletePodcast(int position) {
        // Negative positions are ignored without dispatching anything.
        if (mPodcasts != null && position >= 0) {
            mPodcasts.remove(position);
            mDispatcher.dispatch("podcasts_updated");
        }
    }

    /**
     * Reloads the same rows by their database ids so local edits, such as the subscribe flag,
     * become visible. Either way an update is dispatched, so the screen shows the rows.
     */
    public void refreshFromDatabase() {
        if (mPodcasts != null) {
            String[] ids = new String[mPodcasts.size()];
            for (int i = 0; i < mPodcasts.size(); i++)
                ids[i] = String.valueOf(mPodcasts.get(i).getId());
            if (ids.length == 0)
                mDispatcher.dispatch("podcasts_updated");
            else {
                // The field now points to the list returned by the lookup, so callers holding the
                // old list from getPodcasts no longer see later changes.
                mPodcasts = Episode.findById(Podcast.class, ids);
                mDispatcher.dispatch("podcasts_updated");
            }
        }
    }

    /**
     * Clears in place and dispatches nothing, so any list obtained earlier from getPodcasts
     * becomes empty too.
     */
    public void clearPodcasts() {
        if (mPodcasts != null)
            mPodcasts.clear();
    }
}
