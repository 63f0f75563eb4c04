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
     * Overloads taking a page ask for that page; the others ask for the first one.
     */
    void getCategories (int page, Filter filter, GetCategoriesCallback getCategoriesCallback);

    //endregion

    //region Podcasts Screen
    void searchPodcasts (int page, String query, String categoryId, GetPodcastsCallback callback);

    void getPodcasts (String cat, Filter filter, GetPodcastsCallback getPodcastsCallback);

    void getPodcasts (int page, String cat, Filter filter, GetPodcastsCallback getPodcastsCallback);

    /**
     * Fetches episodes of a news type through the episodes callback, not the podcasts one.
     */
    void getNews (int page, String type, GetEpisodesCallback getEpisodesCallback);

    void getMyPodcasts (Filter filter, GetPodcastsCallback getPodcastsCallback);

    void getMyPodcasts (int page, Filter filter, GetPodcastsCallback getPodcastsCallback);

    void getPodcastInfo (String podId, GetPodcastInfoCallback getPodcastInfoCallback);

    void subscribe (String podcastId, SubscribeCallback subscribeCallback);

    void unSubscribe (String podcastId, UnSubscribeCallback unSubscribeCallback);

    void checkEpisodeDownloadable (String episodeId, CheckEpisodeDownloadableCallback checkEpisodeDownloadableCallback);

    /**
     * Turns notifications for a user on or off; there is no callback, so the result is not
     * reported back.
     */
    void changeNotificationSettings (final String userId, boolean turnItOn);

    //endregion

    //region Episodes Screen

    void getEpisodes (Podcast podcast, Filter filter, GetEpisodesCallback getEpisodesCallback);

    void getEpisodes (int page, Podcast podcast, Filter filter, GetEpisodesCallback getEpisodesCallback);

    /**
     * Saves playback duration, furthest position and position for an episode; the three int time
     * values are passed through as given.
     */
    void saveDuration (String episodeId, int duration, int max, int playProgress);

    void addToFavorite (String episodeId, AddToFavoriteCallback addToFavoriteCallback);

    void removeFromFavorite (String episodeId, RemoveFromFavoriteCallback removeFromFavoriteCallback);

    void getMyFavorites (Filter filter, GetEpisodesCallback getEpisodesCallback);

    void getMyFavorites (int page, Filter filter, GetEpisodesCallback getEpisodesCallback);

    void searchEpisodes (int page, String query, String podcastId, GetEpisodesCallback getEpisodesCallback);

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
