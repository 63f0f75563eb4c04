/*
 * Wraps key-value pairs into an Action that carries this dispatcher's id, and posts it on an Otto
 * bus that accepts posts from any thread, so view code can reach the stores registered through
 * register. One dispatcher is cached statically. Asking for a different id replaces it, and its
 * bus with it, so stores must register on the instance returned for the id the views dispatch
 * with.
 */
package com.taltalin.lzeezamoduleflux.core.dispatchers;

import android.util.Log;

import com.taltalin.lzeezamoduleflux.core.actions.Action;
import com.squareup.otto.ThreadEnforcer;

/**
 * This class act as bridge between views and stores.
 * Using Actions
 *
 */

public class ActionsDispatcher extends Dispatcher {

    /**
     * Copied onto every Action that dispatch builds; getInstance compares it to decide whether the
     * cached dispatcher can be reused.
     */
    private int id;

    private static ActionsDispatcher instance = null;
    private ActionsDispatcher(int id, ThreadEnforcer enforcer) {
        super(enforcer);
        this.id = id;
    }

    @Override
    public void post(Object object) {
        if (object != null) {
            bus.post(object);
        }
    }

    /**
     * Returns the cached dispatcher when its id matches; otherwise builds a new one with a fresh
     * bus, so subscribers registered on the previous instance stop receiving its actions.
     */
    public static ActionsDispatcher getInstance(int id) {

        if (instance == null) {
            // It's ok, we can call this constructor
            instance = new ActionsDispatcher(id, ThreadEnforcer.ANY);
        }

        if(instance.id != id)
            instance = new ActionsDispatcher(id, ThreadEnforcer.ANY);

        return instance;
    }

    /**
     * This method will create an event referred by 'type' and will fill out the event
     * with 'data', then will dispatch the event to the proper stores
     * @param type of the action
     * @param data will have the object you want to pass to the stores, data must always be in pairs
     *             of key and value, for example:
     *             dispatch(Action.SOME_TYPE, <STRING>, "IS_LOGGED_IN", <BOOLEAN VALUE>)
     */
    public void dispatch(String type, Object ...data) {

        Log.d("dispatch", "dispatch = "+type );

        if (isEmpty(type)) {
            throw new IllegalArgumentException("Type must not be empty");
        }
        // An odd count such as ("A", 1, "B") is rejected before any Action is built; a key that is
        // not a String fails the cast below with ClassCastException.
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException("Data must be a valid list of key,value pairs");
        }
        Action action = new Action(type);
        action.setId(id);
        for (int i = 0; i < data.length; ) {
            String key = (String) data[i++];
            Object value = data[i++];
            action.add(key, value);
        }
        Log.d("Sam", "dispatch = "+ type);
        post(action);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
