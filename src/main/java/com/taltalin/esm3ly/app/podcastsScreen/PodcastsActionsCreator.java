/*
 * Turns podcasts-screen requests into dispatched actions. Each network method hands a callback to
 * the ConnectionManager created with this object. On success the callback dispatches
 * ACTION_GET_PODCASTS with the list under the key "podcasts", and on failure it dispatches
 * ACTION_ERROR with the message under "error". deleteFromList dispatches at once, with no network
 * call.
 */
package com.taltalin.esm3ly.app.podcastsScreen;

import android.content.Context;

import com.taltalin.esm3ly.core.callbacks.GetPodcastsCallback;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;

import java.util.List;

/**
 * The podcasts fragment action creator
 */
public class PodcastsActionsCreator extends ActionsCreator {

    /**
     * A fresh manager is obtained for each creator instance and shared by all three requests.
     */
    private ConnectionManager connectionManager;

    protected PodcastsActionsCreator(Context context, int id) {
        super(context, id);
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(context);
    }

    public void getPodcasts(String categoryId, int page, Filter filter) {
        // With a null categoryId nothing is requested or dispatched, so listeners receive neither
        // a result nor an error.
        if (categoryId != null) {
            connectionManager.getPodcasts(page, categoryId, filter, new GetPodcastsCallback() {
                @Override
                public void onGetPodcastsDone(List<Podcast> podcasts) {
                    mDispatcher.dispatch(PodcastsActions.ACTION_GET_PODCASTS, "podcasts", podcasts);
                }

                @Override
                public void onError(String error) {
                    mDispatcher.dispatch(PodcastsActions.ACTION_ERROR, "error", error);
                }
            });
        }
    }

    /**
     * Unlike getPodcasts, this method has no null check, so a null categoryId is passed through to
     * the manager.
     */
    public void search(String categoryId, int page, String searchText) {
        connectionManager.searchPodcasts(page, searchText, categoryId, new GetPodcastsCallback() {
            @Override
            public void onGetPodcastsDone(List<Podcast> podcasts) {
                mDispatcher.dispatch(PodcastsActions.ACTION_GET_PODCASTS, "podcasts", podcasts);
            }

            @Override
            public void onError(String error) {
                mDispatcher.dispatch(PodcastsActions.ACTION_ERROR, "error", error);
            }
        });
    }

    /**
     * Needs no category, since the results are the user's own podcasts.
     */
    public void getMyPodcasts(int page, Filter filter) {
        connectionManager.getMyPodcasts(page, filter, new GetPodcastsCallback() {
            @Override
            public void onGetPodcastsDone(List<Podcast> podcasts) {
                mDispatcher.dispatch(PodcastsActions.ACTION_GET_PODCASTS, "podcasts", podcasts);
            }

            @Override
            public void onError(String error) {
                mDispatcher.dispatch(PodcastsActions.ACTION_ERROR, "error", error);
            }
        });
    }

    /**
     * Dispatches only the list position under the key "position"; no stored row is removed here.
     */
    public void deleteFromList(int position) {
        mDispatcher.dispatch(PodcastsActions.ACTION_DELETE_PODCAST, "position", position);
    }
}
