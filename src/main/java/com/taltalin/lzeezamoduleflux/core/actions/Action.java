package com.taltalin.lzeezamoduleflux.core.actions;

import com.taltalin.lzeezamoduleflux.core.FluxMessage;

/**
 * Typed message from views to stores.
 */
public class Action extends FluxMessage {

    public Action(String type) {
        super(type);
    }
}
