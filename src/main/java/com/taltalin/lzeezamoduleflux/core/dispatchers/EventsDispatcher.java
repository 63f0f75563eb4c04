/*
 * Builds an Event from key-value pairs, stamps it with this dispatcher's id and posts it on an
 * Otto bus restricted to the main thread, so API results can reach the stores from background
 * threads. A post from any other thread is queued onto the main looper first. As with the action
 * dispatcher, one instance is cached, and asking for another id replaces it with a new bus,
 * dropping earlier registrations.
 */
package com.taltalin.lzeezamoduleflux.core.dispatchers;

import android.os.Handler;
import android.os.Looper;

import com.taltalin.lzeezamoduleflux.core.events.Event;
import com.squareup.otto.ThreadEnforcer;

/**
 * This class is the bridge between APIs and stores.
 * Using Events
 *
 */

public class EventsDispatcher extends Dispatcher {

    private int id;

    private static EventsDispatcher instance = null;
    /**
     * Bound to the main looper so queued posts run on the thread that the MAIN enforcer requires.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private EventsDispatcher(int id, ThreadEnforcer enforcer) {
        super(enforcer);
        this.id = id;
    }

    @Override
    public void post(final Object object) {
        if (object != null) {
            // On the main thread the post is delivered synchronously; from any other thread it is
            // queued, so dispatch returns before any subscriber runs.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                bus.post(object);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bus.post(object);
                    }
                });
            }
        }
    }

    /**
     * Because the bus uses ThreadEnforcer.MAIN, register and unregister on this dispatcher must
     * also be called from the main thread, or Otto throws.
     */
    public static EventsDispatcher getInstance(int id) {

        if (instance == null) {
            // It's ok, we can call this constructor
            instance = new EventsDispatcher(id, ThreadEnforcer.MAIN);
        }

        if(instance.id != id)
            instance = new EventsDispatcher(id, ThreadEnforcer.MAIN);

        return instance;
    }

    /**
     * This method will create an event referred by 'type' and will fill out the event
     * with 'data', then will dispatch the event to the proper stores
     * @param type
     * @param data will have the object you want to pass to the stores, data must always be in pairs
     *             of key and value, for example:
     *             dispatch(Event.SOME_TYPE, <STRING>, "IS_LOGGED_IN", <BOOLEAN VALUE>)
     */
    public void dispatch(String type, Object ... data){
        if (isEmpty(type)) {
            throw new IllegalArgumentException("Type must not be empty");
        }
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException("Data must be a valid list of key,value pairs");
        }
        Event event = new Event(type);
        event.setId(id);
        for (int i = 0; i < data.length; ) {
            String key = (String) data[i++];
            Object value = data[i++];
            event.add(key, value);
        }
        post(event);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
