/*
 * Callback delivering a share URL string, plus inherited ErrorHandlerCallback methods.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.lzeezamoduleflux.core.callbacks.ErrorHandlerCallback;

public interface GetShareUrlCallback extends ErrorHandlerCallback {
    void onGetShareUrlDone(String shareUrl);
}
