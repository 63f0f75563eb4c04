/*
 * Callbacks the episodes adapter uses to request permissions and list reloads from its host.
 */
package com.taltalin.esm3ly.app.episodesScreen;

public interface ListUpdater {

    void requestPermission(final String [] permissions);
    void updateList();
    void refreshList();
}
