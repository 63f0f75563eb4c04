/*
 * Holds the Otto bus that both dispatcher kinds use and passes subscriber registration through to
 * it, ignoring null; each subclass picks the bus's thread enforcer and decides how post reaches
 * it.
 */
package com.taltalin.lzeezamoduleflux.core.dispatchers;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * This class is responsible of connecting between InputDevices and Stores
 * so the Stores will get updated with the corresponding data.
 *
 */

public abstract class Dispatcher {

    /**
     * Package-private so subclasses in this package post to it directly; created once per
     * dispatcher in the constructor.
     */
    Bus bus;

    private Dispatcher() {}

    Dispatcher(ThreadEnforcer enforcer) {
        this.bus = new Bus(enforcer);
    }

    public abstract void post(Object object);

    /**
     * You can register any object to this bus as long as that object has members
     * marked with Subscribe decorated with Events, this way the InputDevice
     * will be able to send events directly to the store, the events must have the types and
     * data filled out.
     *
     * @param subscriber the object that has members marked with Subscribe decorated with the
     *                   signature of the action or event it will listen to.
     */

    public void register(Object subscriber) {
        if (subscriber != null) {
            bus.register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        if (subscriber != null) {
            bus.unregister(subscriber);
        }
    }

    /**
     * Used by both dispatch methods; treats null and zero-length type names alike.
     */
    boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
