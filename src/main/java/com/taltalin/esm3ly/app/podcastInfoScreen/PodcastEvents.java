/*
 * Event type names that PodcastInfoStore posts to PodcastInfoFragment.
 */
package com.taltalin.esm3ly.app.podcastInfoScreen;

public interface PodcastEvents {
    String PODCAST_RECEIVED = "podcast_received";
    String ERROR = "error";

}
