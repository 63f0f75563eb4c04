/*
 * Base for stores: holds a context and an EventsDispatcher chosen by type, and declares onAction,
 * where subclasses turn received actions into events sent on that dispatcher.
 */
package com.taltalin.lzeezamoduleflux.core.stores;

import android.content.Context;

import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.taltalin.lzeezamoduleflux.core.dispatchers.EventsDispatcher;
import com.squareup.otto.Subscribe;

public abstract class Store {

    protected Context mContext;
    protected EventsDispatcher mDispatcher;


    protected Store(Context context) {
        mContext = context;
        // Without a type, dispatcher instance 0 is used.
        mDispatcher = EventsDispatcher.getInstance(0);
    }

    protected Store(Context context,int type) {
        mContext = context;
        mDispatcher = EventsDispatcher.getInstance(type);
    }

    public EventsDispatcher getDispatcher() {
        return mDispatcher;
    }

    @Subscribe
    abstract public void onAction(Action action);
}
