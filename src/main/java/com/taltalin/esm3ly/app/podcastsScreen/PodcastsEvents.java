package com.taltalin.esm3ly.app.podcastsScreen;

/**
 * The list of podcasts events
 */
public interface PodcastsEvents {

    /**
     * Names of the events raised after podcast actions are handled.
     */
    String PODCASTS_UPDATED = "podcasts_updated";
    String ERROR = "error";
    String NO_CHANGES = "no_changes";
}
