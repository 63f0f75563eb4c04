/*
 * Callback invoked when a subscribe request finishes, plus inherited ErrorHandlerCallback methods.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.lzeezamoduleflux.core.callbacks.ErrorHandlerCallback;

public interface SubscribeCallback extends ErrorHandlerCallback {
    void onSubscribeDone();
}
