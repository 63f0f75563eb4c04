package com.taltalin.lzeezamoduleflux.core.actions;

import java.util.HashMap;

/**
 * Typed message from views to stores, carrying key-value data (values may be null).
 */
public class Action {

    private final String type;
    private int id;
    private final HashMap<String, Object> data = new HashMap<>();

    public Action(String type) {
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
