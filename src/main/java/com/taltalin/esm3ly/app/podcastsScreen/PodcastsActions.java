/*
 * Action type names that PodcastsActionsCreator dispatches for podcast list results, removals and
 * errors.
 */
package com.taltalin.esm3ly.app.podcastsScreen;

/**
 * The list of podcasts action
 */
public interface PodcastsActions {

    String ACTION_GET_PODCASTS = "action_get_podcasts";
    String ACTION_DELETE_PODCAST = "action_delete_podcast";
    String ACTION_ERROR = "action_error";
}
