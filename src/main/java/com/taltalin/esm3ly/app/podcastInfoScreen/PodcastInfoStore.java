/*
 * Relays podcast actions to the fragment as events. A fetched podcast is re-dispatched as
 * PODCAST_RECEIVED under the same "podcast" key, and an error message as ERROR. The store keeps no
 * state of its own, so each event carries everything the fragment binds.
 */
package com.taltalin.esm3ly.app.podcastInfoScreen;

import android.content.Context;

import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

public class PodcastInfoStore extends Store {

    protected PodcastInfoStore(Context context, int componentId) {
        super(context, componentId);
    }

    @Override
    @Subscribe
    public void onAction(Action action) {
        switch (action.getType()) {
            case PodcastActions.ACTION_GET_PODCAST:
                sendPodcastInfo( (Podcast) action.getData().get("podcast"));
                break;

            case PodcastActions.ACTION_ERROR:
                mDispatcher.dispatch(PodcastEvents.ERROR, "error", action.getData().get("error"));
                break;
        }

    }


    /**
     * Passes the podcast on unchanged, null included, so the fragment's null check in bindPodcast
     * decides what is shown.
     */
    private void sendPodcastInfo(Podcast podcast)
    {
        mDispatcher.dispatch(PodcastEvents.PODCAST_RECEIVED, "podcast",podcast);
    }
}
