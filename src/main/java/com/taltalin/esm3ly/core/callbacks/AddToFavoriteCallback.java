/*
 * Callback invoked when an add-to-favorite request finishes, also inheriting
 * ErrorHandlerCallback's methods.
 */
package com.taltalin.esm3ly.core.callbacks;

import com.taltalin.lzeezamoduleflux.core.callbacks.ErrorHandlerCallback;

public interface AddToFavoriteCallback extends ErrorHandlerCallback {
    void onAddToFavoriteDone();
}
