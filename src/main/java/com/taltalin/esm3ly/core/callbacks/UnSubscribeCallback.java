/*
 * Callback invoked when an unsubscribe request finishes, plus inherited ErrorHandlerCallback
 * methods.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.lzeezamoduleflux.core.callbacks.ErrorHandlerCallback;

public interface UnSubscribeCallback extends ErrorHandlerCallback {
    void onUnSubscribeDone();
}
