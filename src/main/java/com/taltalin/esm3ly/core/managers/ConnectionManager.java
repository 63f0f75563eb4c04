package com.taltalin.esm3ly.core.managers;

import com.taltalin.esm3ly.app.episodesScreen.Episode;
import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.core.callbacks.AddToFavoriteCallback;
import com.taltalin.esm3ly.core.callbacks.CheckEpisodeDownloadableCallback;
import com.taltalin.esm3ly.core.callbacks.GetCategoriesCallback;
import com.taltalin.esm3ly.core.callbacks.GetEpisodesCallback;
import com.taltalin.esm3ly.core.callbacks.GetPodcastInfoCallback;
import com.taltalin.esm3ly.core.callbacks.GetPodcastsCallback;
import com.taltalin.esm3ly.core.callbacks.GetShareUrlCallback;
import com.taltalin.esm3ly.core.callbacks.RemoveFromFavoriteCallback;
import com.taltalin.esm3ly.core.callbacks.SubscribeCallback;
import com.taltalin.esm3ly.core.callbacks.UnSubscribeCallback;
import com.taltalin.esm3ly.core.models.Filter;

/**
 * Interface that contains the methods that will be implemented by the
 * Actual Connection Manager.
 */
public interface ConnectionManager {

    //region Premium Screen

    void sendDownloadFlag (String episodeId);

    /**
     * Reports to the backend that the episode was played.
     */
    void sendListenFlag (String episodeId);

    void sendLogoutFlag (String userId);

    //endregion

    //region Categories Screen

    void getCategories (Filter filter, GetCategoriesCallback getCategoriesCallback);

    /**
     * Overloads taking a userId scope the request to that user; the others leave the user out.
     */
    void getCategories (int userId, Filter filter, GetCategoriesCallback getCategoriesCallback);

    //endregion

    //region Podcasts Screen
    void searchPodcasts (int userId, String name, String keyword, GetPodcastsCallback callback);

    void getPodcasts (String cat, Filter filter, GetPodcastsCallback getPodcastsCallback);

    void getPodcasts (int userId, String cat, Filter filter, GetPodcastsCallback getPodcastsCallback);

    /**
     * Fetches episodes for a category through the episodes callback, not the podcasts one.
     */
    void getNews (int userId, String cat, GetEpisodesCallback getEpisodesCallback);

    void getMyPodcasts (Filter filter, GetPodcastsCallback getPodcastsCallback);

    void getMyPodcasts (int userId, Filter filter, GetPodcastsCallback getPodcastsCallback);

    void getPodcastInfo (String podId, GetPodcastInfoCallback getCategoriesCallback);

    void subscribe (String podcastId, SubscribeCallback subscribeCallback);

    void unSubscribe (String podcastId, UnSubscribeCallback unSubscribeCallback);

    void checkEpisodeDownloadable (String episodeId, CheckEpisodeDownloadableCallback checkEpisodeDownloadableCallback);

    /**
     * Turns notifications for a podcast on or off; there is no callback, so the result is not
     * reported back.
     */
    void changeNotificationSettings (final String podcastId, boolean isOn);

    //endregion

    //region Episodes Screen

    void getEpisodes (Podcast podcast, Filter filter, GetEpisodesCallback getEpisodesCallback);

    void getEpisodes (int userId, Podcast podcast, Filter filter, GetEpisodesCallback getEpisodesCallback);

    /**
     * Saves playback state and position for an episode; the two int time values are passed through
     * as given.
     */
    void saveDuration (String episodeId, int state, int milisVal, int mills);

    void addToFavorite (String episodeId, AddToFavoriteCallback addToFavoriteCallback);

    void removeFromFavorite (String episodeId, RemoveFromFavoriteCallback removeFromFavoriteCallback);

    void getMyFavorites (Filter filter, GetEpisodesCallback getEpisodesCallback);

    void getMyFavorites (int userId, Filter filter, GetEpisodesCallback getEpisodesCallback);

    void searchEpisodes (int userId, String name, String keyword, GetEpisodesCallback getEpisodesCallback);

    /**
     * Requests a share link for the episode; the result arrives through the callback.
     */
    void getEpisodeShareUrl (Episode episode, GetShareUrlCallback getShareUrlCallback);

    //endregion

    void init ();

    /**
     * Lifecycle hooks: init sets the manager up, clearData drops its stored data, syncData pushes
     * or pulls pending data.
     */
    void clearData ();

    void syncData ();


}
