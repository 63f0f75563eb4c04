/*
 * Action type names for loading, deleting and reporting errors on a podcast.
 */
package com.taltalin.esm3ly.app.podcastInfoScreen;

public interface PodcastActions {
    String ACTION_GET_PODCAST = "action_get_podcast";
    String ACTION_DELETE_PODCAST = "action_delete_podcast";
    String ACTION_ERROR = "action_error";
}
