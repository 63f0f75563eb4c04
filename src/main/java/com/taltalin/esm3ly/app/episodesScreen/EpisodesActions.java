/*
 * Action type names that the episodes action creator dispatches with results or errors.
 */
package com.taltalin.esm3ly.app.episodesScreen;

public interface EpisodesActions {

    String ACTION_GET_EPISODES = "action_get_episodes";
    String ACTION_ERROR = "action_error"; }
