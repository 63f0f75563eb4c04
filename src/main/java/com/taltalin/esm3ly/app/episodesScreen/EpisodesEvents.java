/*
 * Event names for episode screens: list updated, error, or nothing changed.
 */
package com.taltalin.esm3ly.app.episodesScreen;

public interface EpisodesEvents {
    String EPISODES_UPDATED = "episodes_updated";
    String ERROR = "error";
    String NO_CHANGES = "no_changes";
}
