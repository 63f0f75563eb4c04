/*
 * Turns podcast detail requests into dispatcher actions. getPodcastInfo asks the connection
 * manager and dispatches either the podcast or an error message from its callback. deleteFromList
 * dispatches a delete action carrying the podcast id.
 */
package com.taltalin.esm3ly.app.podcastInfoScreen;

import android.content.Context;

import com.taltalin.esm3ly.app.podcastsScreen.Podcast;
import com.taltalin.esm3ly.core.callbacks.GetPodcastInfoCallback;
import com.taltalin.esm3ly.core.managers.ConnectionManager;
import com.taltalin.esm3ly.core.managers.ConnectionManagerProvider;
import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;

public class PodcastInfoActionsCreator extends ActionsCreator {

    /**
     * Created once per creator, from the context passed to the constructor.
     */
    private  ConnectionManager connectionManager;
    protected PodcastInfoActionsCreator(Context context, int componentId) {
        super(context, componentId);
        connectionManager= ConnectionManagerProvider.getNewConnectionManager(context);
    }

    public void getPodcastInfo(String podcastId)
    {
        // Asynchronous: the method returns at once and the result is dispatched later from the
        // callback.
        connectionManager.getPodcastInfo(podcastId, new GetPodcastInfoCallback() {
            @Override
            public void onGetPodcastInfoDone(Podcast podcast) {

                // The store reads the "podcast" key; the podcast is passed on as received, null
                // included.
                mDispatcher.dispatch(PodcastActions.ACTION_GET_PODCAST, "podcast",podcast);
            }

            @Override
            public void onError(String error) {
                mDispatcher.dispatch( PodcastActions.ACTION_ERROR, "error",error);
            }
        });

    }

    public void deleteFromList(String podcastId)
    {

        // Dispatched directly, with no server call; the id travels under the "id" key.
        mDispatcher.dispatch( PodcastActions.ACTION_DELETE_PODCAST, "id",podcastId);
    }



}
