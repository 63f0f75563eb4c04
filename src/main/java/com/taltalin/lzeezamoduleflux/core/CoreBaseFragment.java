package com.taltalin.lzeezamoduleflux.core;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.taltalin.lzeezamoduleflux.core.actions.ActionsCreator;
import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.taltalin.lzeezamoduleflux.core.stores.Store;
import com.squareup.otto.Subscribe;

/**
 * Registers with the dispatchers while visible and unregisters when hidden or stopped.
 */
public abstract class CoreBaseFragment extends Fragment
{
    protected Store mStore;
    protected ActionsCreator mActionsCreator;
    protected boolean isVisible = false;
    protected boolean isCreated = false;
    private boolean isRegistered;
    private int busId = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (mStore == null)
        {
            mStore = getFragmentStore();
        }

        if (mActionsCreator == null)
        {
            mActionsCreator = getFragmentActionCreator();
        }

        // Registers straight away once store and creator exist, unless a pager has already
        // marked the fragment as not visible to the user.
        isCreated = true;
        if (getUserVisibleHint())
            visible();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registers again after a stop while the fragment is still the one shown.
        if (getUserVisibleHint())
            visible();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregisters on stop; onStart registers again.
        unregister();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        Log.d("FragmentVisibility", "isVisibleToUser = " + isVisibleToUser);

        // Can be called before onCreate, while store and creator are still null; register then
        // does nothing.
        if (isVisibleToUser)
        {
            isVisible = true;
            visible();
        }
        else
        {
            isVisible = false;
            inVisible();
        }
    }

    protected void visible()
    {
        register();
    }

    protected void inVisible()
    {
        unregister();
    }

    private void register()
    {
        // All three conditions are needed, so a null store or creator leaves the fragment
        // unregistered.
        if (!isRegistered && mStore != null && mActionsCreator != null)
        {
            mStore.getDispatcher().register(this);
            mActionsCreator.getDispatcher().register(mStore);
            isRegistered = true;
        }
    }

    private void unregister()
    {
        if (isRegistered && mStore != null && mActionsCreator != null)
        {
            mStore.getDispatcher().unregister(this);
            mActionsCreator.getDispatcher().unregister(mStore);
            isRegistered = false;
        }
    }

    /**
     * @return bus ID that controls on data binding and event handling.
     */
    public int getBusId()
    {
        // Zero doubles as the not-computed marker; a tag hashing to 0 is hashed again each call.
        if (busId == 0)
            busId = getOwnTag().hashCode();
        return busId;
    }

    /**
     * @return fragment own tag or bus ID.
     */
    public abstract String getOwnTag();

    /**
     * To handle what need to happen on receiving event after event loaded and parsed.
     *
     * @param event
     * Event after response loaded and parsed.
     */
    @Subscribe
    public abstract void onViewChangeEvent(Event event);

    protected abstract Store getFragmentStore();

    protected abstract ActionsCreator getFragmentActionCreator();
}
