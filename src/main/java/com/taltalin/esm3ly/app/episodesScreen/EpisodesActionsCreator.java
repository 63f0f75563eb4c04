/*
 * Turns episode requests into dispatcher actions: each episode list is dispatched as
 * ACTION_GET_EPISODES with the list under "episodes", and network failures go out as ACTION_ERROR
 * with the message under "error". Podcast episodes, search, news and favorites go through the
 * ConnectionManager and dispatch from its callbacks. The download lists are read synchronously
 * from the local Episode table and optionally sorted before dispatch. mDispatcher comes from the
 * ActionsCreator base class.
 */
package com.taltalin.esm3ly.app.episodesScreen;

import android.content.Context;
import android.util.Log;

import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.core.callbacks.GetEpisodesCallback;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.esm3ly.core.models.Filter;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EpisodesActionsCreator extends ActionsCreator {
    /**
     * Created once per instance from the constructor's context and shared by every network call
     * below.
     */
    private ConnectionManager connectionManager;

    public EpisodesActionsCreator(Context context, int type) {
        super(context, type);
        connectionManager = ConnectionManagerProvider.getNewConnectionManager(context);
    }

    public void getEpisodes(int page, Podcast mPodcast, Filter filter) {
        // A null podcast makes no request and dispatches nothing, so listeners get neither a
        // result nor an error.
        if (mPodcast != null) {
            connectionManager.getEpisodes(page, mPodcast, filter, new GetEpisodesCallback() {
                @Override
                public void onGetEpisodesDone(List<Episode> episodes) {
                    mDispatcher.dispatch(EpisodesActions.ACTION_GET_EPISODES, "episodes", episodes);
                }

                @Override
                public void onError(String errorMessage) {
                    mDispatcher.dispatch(EpisodesActions.ACTION_ERROR, "error", errorMessage);
                }
            });
        }
    }


    public void search(final int page, String term, String podcastId) {

        // Unlike getEpisodes there is no null guard here; term and podcastId go to the connection
        // manager as given.
        connectionManager.searchEpisodes(page, term, podcastId, new GetEpisodesCallback() {
            @Override
            public void onGetEpisodesDone(List<Episode> episodes) {
                mDispatcher.dispatch(EpisodesActions.ACTION_GET_EPISODES, "episodes", episodes);
            }

            @Override
            public void onError(String errorMessage) {
                mDispatcher.dispatch(EpisodesActions.ACTION_ERROR, "error", errorMessage);
            }
        });
    }

    public void getNews(final int offset, String type) {
        Log.d("getnews", "yes+2");

        connectionManager.getNews(offset, type, new GetEpisodesCallback() {
            @Override
            public void onGetEpisodesDone(List<Episode> episodes) {
                mDispatcher.dispatch(EpisodesActions.ACTION_GET_EPISODES, "episodes", episodes);
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("Nadim", "EpisodesActionsCreator - onError");
                mDispatcher.dispatch(EpisodesActions.ACTION_ERROR, "error", errorMessage);
            }
        });
    }


    public void getMyDownloads() {
        // In SQL, NULL != '' is unknown rather than true, so only rows whose local_url is a
        // non-empty string match; rows with a NULL or empty path are both left out.
        List<Episode> downloadedEpisodes = Episode.find(Episode.class, "local_url != ?", "");

        mDispatcher.dispatch(EpisodesActions.ACTION_GET_EPISODES, "episodes", downloadedEpisodes);
    }

    public void getMyDownloadsDate() {
        List<Episode> downloadedEpisodes = Episode.find(Episode.class, "local_url != ?", "");
        Collections.sort(downloadedEpisodes, new Comparator<Episode>() {
            @Override
            public int compare(Episode lhs, Episode rhs) {
                // Dates are compared as text, newest first only when the date format sorts by time
                // as text; a null date throws during the sort and nothing is dispatched.
                return rhs.getDate().compareTo(lhs.getDate());
            }
        });
        mDispatcher.dispatch(EpisodesActions.ACTION_GET_EPISODES, "episodes", downloadedEpisodes);
    }

    public void getMyDownloadsFav() {
        List<Episode> downloadedEpisodes = Episode.find(Episode.class, "local_url != ?", "");
        // A favorites count that is null or not a plain integer makes parseInt throw during the
        // sort, so nothing is dispatched.
        Collections.sort(downloadedEpisodes, new Comparator<Episode>() {
            @Override
            public int compare(Episode lhs, Episode rhs) {
                // Favorites are compared as numbers, so "10" sorts above "9".
                return Integer.compare(Integer.parseInt(rhs.getFavorites()), Integer.parseInt(lhs.getFavorites()));
            }
        });
        mDispatcher.dispatch(EpisodesActions.ACTION_GET_EPISODES, "episodes", downloadedEpisodes);
    }

    public void getMyDownloadsName() {
        List<Episode> downloadedEpisodes = Episode.find(Episode.class, "local_url != ?", "");
        Collections.sort(downloadedEpisodes, new Comparator<Episode>() {
            @Override
            public int compare(Episode lhs, Episode rhs) {
                // String.compareTo is case-sensitive and puts uppercase before lowercase, so
                // "Zebra" sorts before "apple".
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });
        mDispatcher.dispatch(EpisodesActions.ACTION_GET_EPISODES, "episodes", downloadedEpisodes);
    }

    public void getMyDownloadsListen() {
        List<Episode> downloadedEpisodes = Episode.find(Episode.class, "local_url != ?", "");
        // As with the favorites sort, a null or non-integer listens count throws before any
        // dispatch.
        Collections.sort(downloadedEpisodes, new Comparator<Episode>() {
            @Override
            public int compare(Episode lhs, Episode rhs) {
                // Listens are compared as numbers, like favorites, in descending order.
                return Integer.compare(Integer.parseInt(rhs.getListensCount()), Integer.parseInt(lhs.getListensCount()));
            }
        });
        mDispatcher.dispatch(EpisodesActions.ACTION_GET_EPISODES, "episodes", downloadedEpisodes);
    }


    public void getMyFavorites(int offset, Filter filter) {
        connectionManager.getMyFavorites(offset, filter, new GetEpisodesCallback() {
            @Override
            public void onGetEpisodesDone(List<Episode> episodes) {
                mDispatcher.dispatch(EpisodesActions.ACTION_GET_EPISODES, "episodes", episodes);
            }

            @Override
            public void onError(String errorMessage) {
                mDispatcher.dispatch(EpisodesActions.ACTION_ERROR, "error", errorMessage);
            }
        });
    }

    public void subscribePodcast(Podcast mPodcast) {
        // Passing null as the callback means the subscription's outcome is never dispatched, and a
        // null podcast throws here before any request is made.
        connectionManager.subscribe(mPodcast.getPodcastId(), null);
    }
}
