/*
 * Base activity that takes a store and an action creator from its subclass. It registers itself on
 * the store's dispatcher and the store on the creator's dispatcher. Registration is made in
 * onCreate, dropped in onPause and made again in onResume. A flag keeps repeated calls from
 * registering or unregistering twice.
 */
package com.taltalin.lzeezamoduleflux.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

public abstract class CoreBaseActivity extends AppCompatActivity
{
    protected Store mStore;
    protected ActionsCreator mActionsCreator;
    /**
     * True between register and unregister, so the onCreate then onResume sequence registers only
     * once.
     */
    private boolean isRegistered;
    private int busId = 0;

    protected abstract Store getActivityStore();

    protected abstract ActionsCreator getActivityActionCreator();

    @Subscribe
    public abstract void onViewChangeEvent(Event event);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Filled only while still null, so a store set earlier is kept.
        if (mStore == null)
        {
            mStore = getActivityStore();
        }

        if (mActionsCreator == null)
        {
            mActionsCreator = getActivityActionCreator();
        }

        register();
    }

    @Override
    protected void onResume()
    {
        register();
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        unregister();
        super.onPause();
    }

    private void register()
    {
        if (!isRegistered)
        {
            // A null store or creator is skipped, and the flag is set either way.
            if (mStore != null)
                mStore.getDispatcher().register(this);
            if (mActionsCreator != null)
                mActionsCreator.getDispatcher().register(mStore);
            isRegistered = true;
        }
    }

    private void unregister()
    {
        if (isRegistered)
        {
            if (mStore != null)
                mStore.getDispatcher().unregister(this);
            if (mActionsCreator != null)
                mActionsCreator.getDispatcher().unregister(mStore);
            isRegistered = false;
        }
    }

    /**
     * @return bus ID that controls on data binding and event handling.
     */
    public int getBusId()
    {
        // Computed on first call from the hash of the class name and then cached. Zero marks "not
        // computed", so a name hashing to zero is recomputed on each call.
        if (busId == 0)
            busId = getLocalClassName().hashCode();
        return busId;
    }
}
