package com.taltalin.lzeezamoduleflux.core.events;

import com.taltalin.lzeezamoduleflux.core.FluxMessage;

/**
 * Typed message from stores to views.
 */
public class Event extends FluxMessage {

    public Event(String type) {
        super(type);
    }
}
