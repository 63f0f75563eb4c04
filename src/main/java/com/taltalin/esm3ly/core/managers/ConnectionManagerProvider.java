package com.taltalin.esm3ly.core.managers;

import android.content.Context;

/**
 * Class responsible for initiating a ConnectionManager.
 */
public class ConnectionManagerProvider {

    /**
     * Returns a fresh OwnConnectionManager on each call; nothing is cached or shared between
     * callers.
     */
    public static ConnectionManager getNewConnectionManager (Context pContext) {
        return new OwnConnectionManager(pContext);
    }

}
