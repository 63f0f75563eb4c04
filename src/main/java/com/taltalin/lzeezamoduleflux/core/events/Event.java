package com.taltalin.lzeezamoduleflux.core.events;

import java.util.HashMap;

/**
 * Typed message from stores to views, carrying key-value data (values may be null).
 */
public class Event {

    private final String type;
    private int id;
    private final HashMap<String, Object> data = new HashMap<>();

    public Event(String type) {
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
