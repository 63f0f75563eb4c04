package com.taltalin.lzeezamoduleflux.core;

import java.util.HashMap;

/**
 * A typed message carrying key-value data (values may be null): the shared part of Action and
 * Event, which are not subtypes of each other, so Otto never hands one to the other's subscribers.
 */
public abstract class FluxMessage {

    private final String type;
    private int id;
    private final HashMap<String, Object> data = new HashMap<>();

    protected FluxMessage(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void add(String key, Object value) {
        data.put(key, value);
    }

    public HashMap<String, Object> getData() {
        return data;
    }
}
